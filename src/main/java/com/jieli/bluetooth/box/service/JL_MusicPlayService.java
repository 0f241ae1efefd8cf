/*
 * Creates one player in onCreate and releases it in onDestroy; bound clients reach it through
 * LocalBinder.getService, which returns the player, not the service.
 */
package com.jieli.bluetooth.box.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps one JL_MusicPlayer alive for the screens bound to it; its binder hands the player out.
 */
public class JL_MusicPlayService extends Service {
    private JL_MusicPlayer mMusicPlayer;
    private final LocalBinder mBinder = new LocalBinder();

    /**
     * An inner class, so it reads the player field of the running service.
     */
    public class LocalBinder extends Binder {
        public JL_MusicPlayer getService() {
            return mMusicPlayer;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicPlayer = new JL_MusicPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A playing track is paused before the player is released.
        if (mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
        }
        mMusicPlayer.release();
    }
}
