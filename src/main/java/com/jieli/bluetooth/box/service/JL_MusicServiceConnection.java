/*
 * Connects an Android service binding to a listener that is held only through a weak reference, so
 * the connection does not keep the listener alive. On connect it casts the binder to
 * JL_MusicPlayService.LocalBinder and passes the JL_MusicPlayer from getService() to the
 * listener's bind(). Disconnecting or calling clear() drops the reference, and any later connect
 * is then ignored.
 */
package com.jieli.bluetooth.box.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public class JL_MusicServiceConnection implements ServiceConnection {
    private WeakReference<ConnectionListener> weakReference;

    public JL_MusicServiceConnection(ConnectionListener listener) {
        weakReference = new WeakReference<>(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (weakReference != null && weakReference.get() != null) {
            // The cast throws ClassCastException unless the binder is that LocalBinder type.
            JL_MusicPlayService.LocalBinder binder = (JL_MusicPlayService.LocalBinder) service;
            JL_MusicPlayer musicPlayer = binder.getService();
            weakReference.get().bind(musicPlayer);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        clear();
    }

    public void clear() {
        if (weakReference != null) {
            weakReference.clear();
            weakReference = null;
        }
    }

    public interface ConnectionListener {
        void bind(JL_MusicPlayer musicPlayer);

        void unbind();
    }
}
