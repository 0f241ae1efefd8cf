/*
 * Creates one JL_MediaPlayer when the service is created and hands that same player to every
 * client that binds. Clients in this process cast the returned IBinder to LocalBinder and call
 * getService() to reach the player.
 */
package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the phone-music player so that it outlives the screens that bind to it.
 */
public class JL_MediaPlayerService extends Service {

    private final LocalBinder mBinder = new LocalBinder();
    private JL_MediaPlayer mMediaPlayer;

    public class LocalBinder extends Binder {
        public JL_MediaPlayer getService() {
            return mMediaPlayer;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = JL_MediaPlayer.instantiate(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
