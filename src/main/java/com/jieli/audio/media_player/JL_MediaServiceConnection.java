/*
 * Adapts Android's ServiceConnection callbacks to a two-method listener. On connect it casts the
 * binder to JL_MediaPlayerService.LocalBinder and passes the player out. On disconnect it calls
 * unbind and then drops the listener. After clear() or a disconnect, later callbacks reach no
 * listener, so a screen can let go of the connection without leaks through this object.
 */
package com.jieli.audio.media_player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound JL_MediaPlayerService's player to the listener; clear() lets the screen go.
 */
public class JL_MediaServiceConnection implements ServiceConnection {
    private ConnectionListener mListener;

    public JL_MediaServiceConnection(ConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (mListener != null) {
            // The cast holds only for a binder from JL_MediaPlayerService in the same process; any
            // other IBinder throws ClassCastException.
            JL_MediaPlayerService.LocalBinder binder = (JL_MediaPlayerService.LocalBinder) service;
            mListener.bind(binder.getService());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mListener != null) {
            mListener.unbind();
        }
        clear();
    }

    public void clear() {
        mListener = null;
    }

    public interface ConnectionListener {
        void bind(JL_MediaPlayer mediaPlayer);

        void unbind();
    }
}
