/*
 * Plays a list of tracks from JL_MusicLoader on one reused Android MediaPlayer, picks the next
 * track by play mode and reports events to registered callbacks. play(index) resets the player,
 * loads the track's URL and prepares it. The prepared listener then starts playback, starts a
 * one-second progress tick on mHandler, and reports play, index and total time. On completion the
 * player moves one step forward through playMusic, unless a play() is still pending (bPrePlay),
 * and reports stop when no next track can be loaded. The getters and callbacks read the list at
 * mCurrentMusicIndex, so that index has to be valid for the current list.
 */
package com.jieli.bluetooth.box.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.jieli.bluetooth.box.framework.JL_MusicLoader;

import java.util.ArrayList;
import java.util.List;

public class JL_MusicPlayer {
    private static final String TAG = JL_MusicPlayer.class.getSimpleName();

    /**
     * Mode values; setNextPlayMode steps through 0..3 and wraps, and MODE_MAX is the count used as
     * the modulus, not a mode.
     */
    public static final int MODE_ONE_LOOP = 0;
    public static final int MODE_ALL_LOOP = 1;
    public static final int MODE_RANDOM = 2;
    public static final int MODE_SEQUENCE = 3;
    public static final int MODE_MAX = 4;

    private List<JL_MusicLoader.MusicInfo> mMusicList = new ArrayList<>();
    /**
     * Stays -1 until play() succeeds, setMusicList finds the current URL, or setCurrentMusicIndex
     * sets it.
     */
    private int mCurrentMusicIndex = -1;
    private int mCurrentPlayMode = MODE_SEQUENCE;
    /**
     * Set true at the start of play() and cleared in onPrepared; while it is true, onCompletion
     * returns without advancing.
     */
    private boolean bPrePlay = false;
    /**
     * URL of the last track handed to setDataSource; setMusicList uses it to find the same track
     * again in a new list.
     */
    private String mCurrentMusic;

    /**
     * Indices picked while going forward in random mode, used as a stack when going back; cleared
     * each time the mode cycles into MODE_RANDOM.
     */
    private List<Integer> mRandomRecords = new ArrayList<>();
    private Handler mHandler = new Handler();


    /**
     * Sends the position in ms and the percent to every callback, then posts itself again only
     * while playing, so the tick ends on pause or completion until startGetCurrentPositionTask
     * runs again.
     */
    private Runnable mGetCurrentPositionTask = new Runnable() {
        @Override
        public void run() {
            if(mMediaPlayer != null) {
                for(JL_MusicPlayerCallback callback: mMusicPlayerCallback) {
                    callback.onPlayTime(mMediaPlayer.getCurrentPosition());
                    callback.onPlayProgress(getPlayingProgress());
                }
            }
            if(mMediaPlayer.isPlaying()) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void startGetCurrentPositionTask() {
        // Removing first keeps at most one pending tick, even when both onPrepared and playOrPause
        // start it.
        mHandler.removeCallbacks(mGetCurrentPositionTask);
        mHandler.postDelayed(mGetCurrentPositionTask, 1000);
    }

    /**
     * onStop is sent both on pause and when auto-advance finds no track to load.
     */
    public interface JL_MusicPlayerCallback {
        void onPlay();

        void onStop();

        void onPlayMusicIndex(int index);

        void onPlayProgress(int progress);

        void onPlayTime(int time);

        void onTotalTime(int time);

        void onPlayMode(int mode);
    }

    private List<JL_MusicPlayerCallback> mMusicPlayerCallback = new ArrayList<>();

    private MediaPlayer mMediaPlayer = new MediaPlayer();

    public JL_MusicPlayer() {
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //准备开始播放，调用mediaPlayer.start()
                if (!mMediaPlayer.equals(mp)) {
                    // Events from any other MediaPlayer instance are ignored.
                    return;
                }
                Log.e(TAG, "onPrepared: ");
                try {
                    mMediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If start throws, no callbacks are sent and bPrePlay stays true.
                    return;
                }
                startGetCurrentPositionTask();
                for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
                    callback.onPlay();
                    callback.onPlayMusicIndex(mCurrentMusicIndex);
                    // Total time comes from the list entry's duration, not from the MediaPlayer.
                    callback.onTotalTime(mMusicList.get(mCurrentMusicIndex).getDuration());
                }
                // From here on, completion events can trigger auto-advance again.
                bPrePlay = false;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!mMediaPlayer.equals(mp)) {
                    return;
                }
                Log.e(TAG, "onCompletion: ");
                if (bPrePlay) {
                    return;
                }
                // Steps forward by the current mode: MODE_ONE_LOOP replays the same index, and
                // MODE_SEQUENCE fails past the last track, which sends onStop.
                if (!playMusic(1)) {
                    for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
                        callback.onStop();
                    }
                }
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }




    /**
     * Stores the given list itself and re-finds the current track by URL so the index follows it;
     * if the URL is absent the old index is kept, and if several entries match, the last match
     * wins and each match fires onPlayMusicIndex.
     */
    public void setMusicList(List<JL_MusicLoader.MusicInfo> list) {
        mMusicList = list;
        if(mCurrentMusic!=null&&!mCurrentMusic.isEmpty()) {
            for(int i = 0; i < mMusicList.size();i++) {
                if(mCurrentMusic.equals(mMusicList.get(i).getUrl())) {
                    mCurrentMusicIndex= i;
                    for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
                        callback.onPlayMusicIndex(mCurrentMusicIndex);
                    }
                }
            }
        }

    }

    public void setPlayProgress(int position) {
        // position is a percent; for a 240000 ms track, 25 seeks to 240000 * 25 / 100 = 60000 ms.
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * position / 100);
    }

    public void setCurrentMusicIndex(int index) {
        // Not range-checked; the getters below use it directly.
        mCurrentMusicIndex = index;
    }

    public int getCurrentMusicIndex() {
        return mCurrentMusicIndex;
    }

    public String getCurrentMusic() {
        // An empty list gives ""; otherwise mCurrentMusicIndex must be a valid index, for example
        // not -1.
        if (mMusicList.size() == 0) {
            return "";
        }
        return mMusicList.get(mCurrentMusicIndex).getUrl();
    }

    public String getCurrentMusicName() {
        if (mMusicList.size() == 0) {
            return "";
        }
        return mMusicList.get(mCurrentMusicIndex).getTitle();
    }

    public String getCurrentMusicArtist() {
        if (mMusicList.size() == 0) {
            return "";
        }
        return mMusicList.get(mCurrentMusicIndex).getArtist();
    }

    public int setNextPlayMode() {
        // Cycles SEQUENCE(3) to ONE_LOOP(0) to ALL_LOOP(1) to RANDOM(2) and back to SEQUENCE.
        mCurrentPlayMode = (mCurrentPlayMode + 1) % MODE_MAX;
        if (MODE_RANDOM == mCurrentPlayMode) {
            mRandomRecords.clear();
        }

        for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
            callback.onPlayMode(mCurrentPlayMode);
        }

        return mCurrentPlayMode;
    }

    public int getCurrentPlayMode() {
        return mCurrentPlayMode;
    }

    public int getPlayingProgress() {
        if(mMediaPlayer.getDuration()==0){
            return 0;
        }
        // Integer percent; 90000 ms played of 240000 ms gives 9000000 / 240000 = 37.
        return mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * step is +1 or -1 in every call shown; returns false when no track could be loaded.
     */
    private boolean playMusic(int step) {
        boolean isPlay = false;
        int playIndex = 0;
        switch (mCurrentPlayMode) {
            case MODE_ONE_LOOP:
                /**
                 * 单曲循环
                 */
                isPlay = play(mCurrentMusicIndex);
                break;
            case MODE_ALL_LOOP:
                /**
                 * 列表循环
                 */
                playIndex = mCurrentMusicIndex + step;
                // Wraps at both ends; with 5 tracks, index 4 and step +1 give 5, which becomes 0,
                // and index 0 with step -1 gives -1, which becomes 4.
                if (playIndex < 0) {
                    playIndex = mMusicList.size() - 1;
                } else if (playIndex > mMusicList.size() - 1) {
                    playIndex = 0;
                }
                isPlay = play(playIndex);
                break;
            case MODE_RANDOM:
                /**
                 * 随机播放
                 */
                if (mMusicList.size() == 0) {
                    // An empty list leaves isPlay false.
                    break;
                }
                do {
                    // Going back pops the random history, or picks at random when the history is
                    // empty. Going forward picks at random and records the pick. The loop rejects
                    // a pick equal to the current index, unless the list holds one track.
                    if (-1 == step) {
                        if (mRandomRecords.size() != 0) {
                            playIndex = mRandomRecords.get(mRandomRecords.size() - 1);
                            mRandomRecords.remove(mRandomRecords.size() - 1);
                        } else {
                            // Math.random() is in [0, 1), so the product truncates to 0..size-1.
                            playIndex = (int) (Math.random() * mMusicList.size()) % mMusicList.size();
                        }
                    } else {
                        playIndex = (int) (Math.random() * mMusicList.size()) % mMusicList.size();
                        mRandomRecords.add(playIndex); //记录随机歌曲位置
                    }
                } while (playIndex == mCurrentMusicIndex && mMusicList.size() != 1);
                isPlay = play(playIndex);
                break;
            case MODE_SEQUENCE:
                /**
                 * 顺序播放
                 */
                playIndex = mCurrentMusicIndex + step;
                isPlay = play(playIndex);
                break;
            default:
                break;
        }
        return isPlay;
    }

    public boolean playPrev() {
        boolean ret;
        // In single-loop mode, prev and next still move by one without wrapping, instead of
        // replaying the current track.
        if (mCurrentPlayMode != MODE_ONE_LOOP) {
            ret = playMusic(-1);
        } else {
            ret = play(mCurrentMusicIndex - 1);
        }
        return ret;
    }

    public boolean playNext() {
        boolean ret;
        if (mCurrentPlayMode != MODE_ONE_LOOP) {
            ret = playMusic(1);
        } else {
            ret = play(mCurrentMusicIndex + 1);
        }
        return ret;
    }

    /**
     * Returns false for an out-of-range index before touching the player. The flag is raised
     * before stop/reset so completion events during the change do not auto-advance. mCurrentMusic
     * is set before prepare, but the index is set only after prepare succeeds, so a failed prepare
     * keeps the old index with the new URL.
     */
    public boolean play(int index) {
        if(index<0||index>mMusicList.size()-1) {
            return false;
        }
        bPrePlay =true;
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        Log.e(TAG, "play: "+ index);
        try {
            mMediaPlayer.setDataSource(mMusicList.get(index).getUrl());
            mCurrentMusic = mMusicList.get(index).getUrl();
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        setCurrentMusicIndex(index);
        return true;
    }

    public boolean playOrPause() {
        // Returns the new playing state. The tick is restarted on resume because run() stops
        // posting itself once playback stops.
        if (mMediaPlayer.isPlaying()) {
            pause();
            return false;
        } else {
            start();
            startGetCurrentPositionTask();
            return true;
        }
    }
    private boolean start() {
        // Resumes the already prepared track without reloading it.
        mMediaPlayer.start();

        for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
            callback.onPlay();
        }
        return true;
    }

    public boolean pause() {
        mMediaPlayer.pause();

        for (JL_MusicPlayerCallback callback : mMusicPlayerCallback) {
            callback.onStop();
        }

        return true;
    }

    public void registerMusicPlayerCallback(JL_MusicPlayerCallback callback) {
        // Duplicates are ignored, as checked with equals.
        if (mMusicPlayerCallback.contains(callback)) {
            return;
        }
        mMusicPlayerCallback.add(callback);
    }

    public void unregisterMusicPlayerCallback(JL_MusicPlayerCallback callback) {
        if (!mMusicPlayerCallback.contains(callback)) {
            return;
        }
        mMusicPlayerCallback.remove(callback);
    }

    /**
     * Stops the ticks and frees the MediaPlayer; the player can't be used afterwards.
     */
    public void release() {
        mHandler.removeCallbacks(mGetCurrentPositionTask);
        mMediaPlayer.release();
    }

}
