package com.jieli.audio.media_player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

/**
 * Hands the bound JL_MediaPlayerService's player to a listener held weakly, so the connection does
 * not keep the screen alive.
 */
public class JL_MediaServiceConnection implements ServiceConnection {
    private WeakReference<ConnectionListener> weakReference;

    public JL_MediaServiceConnection(ConnectionListener listener) {
        weakReference = new WeakReference<>(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (weakReference != null && weakReference.get() != null) {
            JL_MediaPlayerService.LocalBinder binder = (JL_MediaPlayerService.LocalBinder) service;
            weakReference.get().bind(binder.getService());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (weakReference != null && weakReference.get() != null) {
            weakReference.get().unbind();
        }
        clear();
    }

    public void clear() {
        if (weakReference != null) {
            weakReference.clear();
            weakReference = null;
        }
    }

    public interface ConnectionListener {
        void bind(JL_MediaPlayer mediaPlayer);

        void unbind();
    }
}
