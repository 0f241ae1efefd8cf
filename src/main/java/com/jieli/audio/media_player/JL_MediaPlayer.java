/*
 * Wraps one Android MediaPlayer as a music player over the device's audio library. It queries
 * MediaStore for music tracks, keeps library, history, loved and random-pick lists, and steps
 * through them under a play mode. Each track change goes through play(Music), which resets the
 * player and prepares it on the calling thread; onPrepared then starts it, records history and
 * notifies every registered callback, and onCompletion picks the next track by mode. A
 * MediaSessionCompat and an audio-focus listener send media buttons and focus changes to play,
 * pause, playNext and playPrev. A static instance is shared, either built directly or taken from a
 * bound JL_MediaPlayerService.
 */
package com.jieli.audio.media_player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JL_MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    private static final String TAG = JL_MediaPlayer.class.getSimpleName();
    /**
     * Static, so it is shared by all instances and reassigned by each constructor call.
     */
    private static AudioManager mAudioManager;
    private Context mContext;
    private MediaSessionCompat session;
    /**
     * Null until a track is chosen; play(String) stores a Music with id 0 and only a url, so title
     * and artist getters then return null rather than "".
     */
    private Music mCurrentPlayMusic;
    private MediaPlayer mMediaPlayer;
    private ContentResolver mContentResolver;
    private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private PLAY_MODE playMode = PLAY_MODE.ALL_LOOP;
    private List<Music> mAllMusics = new ArrayList<>();
    /**
     * Gets one entry each time a track finishes preparing, so replaying a track adds it again.
     */
    private List<Music> mHistoryMusics = new ArrayList<>();
    private List<Music> mLovedMusics = new ArrayList<>();
    /**
     * Stack of random picks made in ALL_RANDOM; playPrev pops it to step back through earlier
     * picks.
     */
    private List<Music> mRandomMusics = new ArrayList<>();
    /**
     * False from the start of play(...) until onPrepared runs; onCompletion does not advance while
     * it is false.
     */
    private boolean mPrepareDone = false;
    /**
     * Holds the mode in force before the last setPlayMode call; setNextPlayMode does not update
     * it.
     */
    private PLAY_MODE lastMode = PLAY_MODE.ALL_LOOP;
    /**
     * Once removeMusic has run, getPhoneMusicList stops querying MediaStore even when the library
     * has become empty.
     */
    private boolean isRemove = false;
    private int mFailedPlays = 0;
    /**
     * Shared by the media session and by ActionBroadcastReceiver, so both route play, pause, next
     * and previous to the same methods.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            play();
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playPrev();
        }
    };
    /**
     * A full gain resumes playback, a transient or full loss pauses it, and transient gain and
     * ducking are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e(TAG, "gain focus");
                    play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    Log.e(TAG, "loss focus");
                    setMediaButtonEvent(mContext);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                default:
                    break;
            }
        }
    };
    private List<JL_MediaPlayerCallback> musicPlayerCallbackList = new ArrayList<>();
    /**
     * The order matters: getPhoneMusicList reads columns by index 0 to 7 in this order, and index
     * 7 (IS_MUSIC) filters rows.
     */
    private String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_MUSIC
    };

    /**
     * The listeners must be set on the player before any play call, since onPrepared starts
     * playback and onCompletion advances the list.
     */
    public JL_MediaPlayer(Context context) {
        this.mContentResolver = context.getContentResolver();
        this.mContext = context;
        this.mMediaPlayer = new MediaPlayer();
        this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mMediaPlayer.setOnPreparedListener(this);
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // the OnCompletionListener, which moves on under the current mode.
                return false;
            }
        });
        this.mCurrentPlayMusic = null;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Builds the media session right away so media buttons reach this player before anything
        // plays.
        setMediaButtonEvent(context.getApplicationContext());
        ActionBroadcastReceiver.setCallback(sessionCallback);
    }

    public PLAY_MODE getLastMode() {
        return lastMode;
    }

    /**
     * Returns the position as a whole percent of the duration; for example 45000 ms of 180000 ms
     * gives 25. The zero check avoids dividing by zero when nothing is loaded.
     */
    public int getPlayingProgress() {
        if (mMediaPlayer.getDuration() == 0) {
            return 0;
        }
        return mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
    }

    /**
     * The result is ignored by onPrepared, so playback starts whether or not focus was granted.
     */
    private boolean requestAudioFocus() {
        return mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Releases focus, player and session; the instance should not be used afterwards.
     */
    public void release() {
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        mMediaPlayer.release();
        session.release();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public String getCurrentMusicName() {
        if (mCurrentPlayMusic == null) {
            return "";
        }
        return mCurrentPlayMusic.getMusicTitle();
    }

    public String getCurrentMusicArtist() {
        if (mCurrentPlayMusic == null) {
            return "";
        }
        return mCurrentPlayMusic.getMusicArtist();
    }

    public String getCurrentMusicUrl() {
        if (mCurrentPlayMusic == null) {
            return "";
        }
        return mCurrentPlayMusic.getMusicUrl();
    }

    /**
     * Turns a percent into milliseconds before seeking; for example 25 on a 180000 ms track seeks
     * to 45000 ms.
     */
    public void setPlayProgress(int progress) {
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * progress / 100);
    }

    /**
     * Music does not override equals, so indexOf matches the same object only; a Music built by
     * play(String) gives -1.
     */
    public int getCurrentMusicIndex() {
        if (mCurrentPlayMusic == null) {
            return -1;
        }
        return mAllMusics.indexOf(mCurrentPlayMusic);
    }

    public PLAY_MODE getCurrentPlayMode() {
        return playMode;
    }

    public Music getCurrentPlayMusic() {
        return mCurrentPlayMusic;
    }

    public void setCurrentPlayMusic(Music music) {
        mCurrentPlayMusic = music;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Focus is given up before the player check, so any completion releases focus.
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        if (!mMediaPlayer.equals(mp)) {
            return;
        }
        // Callbacks hear of the completion even when the player is not advanced below.
        callbackOnCompletion();
        // Stops here if the finished track never reached onPrepared, and in NONE mode, so only a
        // fully prepared track advances the list.
        if (!mPrepareDone) {
            return;
        }
        if (PLAY_MODE.NONE == playMode) {
            return;
        }
        handlerPlayCompletion();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only reacts to this class's own player.
        if (!mMediaPlayer.equals(mp)) {
            return;
        }
        // Listeners learn of the new track before start and before onMusicPlay.
        callbackOnMusicChanged(mCurrentPlayMusic);
        try {
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPrepareDone = true;
        callbackOnPlay();
        requestAudioFocus();
        // Recorded after start, and every callback gets the whole history list.
        mHistoryMusics.add(mCurrentPlayMusic);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicHistoryListUpdated(mHistoryMusics);
        }
    }

    public List<Music> getHistoryMusics() {
        return mHistoryMusics;
    }

    public List<Music> getLovedMusics() {
        return mLovedMusics;
    }

    public boolean setCurrentMusicToLoved() {
        // Returns false when no track is chosen or the current track is already loved, so it is
        // never added twice.
        if (mCurrentPlayMusic == null || mLovedMusics.contains(mCurrentPlayMusic)) {
            return false;
        }
        mLovedMusics.add(mCurrentPlayMusic);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        return true;
    }

    /**
     * Unlike setCurrentMusicToLoved, it makes no duplicate check and fires no callback. After an
     * add the list is re-sorted by ascending id; for example ids 7 and 3, then adding 5, gives 3,
     * 5, 7.
     */
    public boolean addLoveMusic(Music music) {
        boolean isAdd = mLovedMusics.add(music);
        if (isAdd) {
            Collections.sort(mLovedMusics, new Comparator<Music>() {
                @Override
                public int compare(Music o1, Music o2) {
                    if (o1.getId() == o2.getId()) {
                        return 0;
                    }
                    if (o1.getId() < o2.getId()) {
                        return -1;
                    }
                    return 1;
                }
            });
        }
        return isAdd;
    }

    /**
     * Keeps the caller's list itself and sorts it in place by ascending id, so later changes to
     * the loved list also change the caller's list.
     */
    public void setLoveMusic(List<Music> lovedMusics) {
        mLovedMusics = lovedMusics;
        Collections.sort(mLovedMusics, new Comparator<Music>() {
            @Override
            public int compare(Music o1, Music o2) {
                if (o1.getId() == o2.getId()) {
                    return 0;
                }
                if (o1.getId() < o2.getId()) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Matching uses Music's equals, so only the same object is removed.
     */
    public boolean removeLoveMusic(Music music) {
        if (!mLovedMusics.contains(music)) {
            return false;
        }
        return mLovedMusics.remove(music);
    }

    /**
     * Prepares on the calling thread, so this blocks until the source is ready or fails.
     */
    public boolean play(Music music) {
        if (music == null) {
            return false;
        }
        try {
            // Cleared before reset so that a completion arriving during the switch is not taken as
            // the end of the new track.
            mPrepareDone = false;
            mMediaPlayer.reset();
            // The current track is set before setDataSource, so a failing track still becomes
            // current and playNext steps on from it.
            mCurrentPlayMusic = music;
            mMediaPlayer.setDataSource(music.getMusicUrl());
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in reset, setDataSource or prepare falls through to the next track under
            // the current play mode. playNext can come back here for another failing track, so the
            // recursion ends when a track prepares or when as many tracks as the list holds have
            // failed in a row.
            if (++mFailedPlays < mAllMusics.size()) {
                playNext();//当前歌曲无法播放，播放下一首
            }
            mFailedPlays = 0;
            return false;
        }
        return true;
    }

    /**
     * Plays a bare url without the skip-on-failure step of play(Music).
     */
    public boolean play(String url) {
        if (url == null) {
            return false;
        }
        try {
            mPrepareDone = false;
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            // Set after setDataSource, so if the url cannot be opened the previous track stays
            // current.
            mCurrentPlayMusic = new Music(0, null, null, 0, 0, null, url);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Resumes the loaded track, or with none chosen prepares the first library track first.
     * onMusicPlay is fired whether the player was already running or just started.
     */
    public boolean play() {
        if (mCurrentPlayMusic == null) {
            if (mAllMusics == null || mAllMusics.size() <= 0) {
                return false;
            }
            mCurrentPlayMusic = mAllMusics.get(0);
            play(mCurrentPlayMusic);
        }
        if (mMediaPlayer.isPlaying()) {
            callbackOnPlay();
        } else {
            try {
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            callbackOnPlay();
        }
        return true;
    }

    /**
     * Expects a current track. If it is loved, playback resumes; otherwise the mode becomes LOVE
     * and playNext moves to a track in the loved list.
     */
    public void playLoveMusic() {
        if (mCurrentPlayMusic.isLove()) {
            if (!isPlaying()) {
                play();
            }
        } else {
            if (playMode != PLAY_MODE.LOVE) {
                playMode = PLAY_MODE.LOVE;
            }
            playNext();
        }
    }

    /**
     * Callbacks hear onMusicPause even if the player was not playing.
     */
    public boolean pause() {
        if (!mMediaPlayer.isPlaying()) {
            callbackOnPause();
        } else {
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            callbackOnPause();
        }
        return true;
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public boolean playOrPause() {
        if (!mMediaPlayer.isPlaying()) {
            return play();
        } else {
            return pause();
        }
    }

    /**
     * Picks the track after a natural end, which differs from playNext: LOVE and SEQUENCE stop at
     * the end of their list, ONE_LOOP replays the same track, and ALL_LOOP wraps to the start.
     */
    private void handlerPlayCompletion() {
        // LOVE walks the loved list, so it is not stopped by an empty library.
        if (playMode != PLAY_MODE.LOVE && mAllMusics.size() <= 0) {
            return;
        }
        switch (playMode) {
            case LOVE:
                int current = 0;
                int index = getIndexOfLoveMusic(mCurrentPlayMusic);
                // For example, with three loved tracks and the current at index 1, index 2 plays
                // next; at index 2 playback stops. A track not in the list starts the loved list
                // from index 0.
                if (index < 0) {
                    current = 0;
                } else if (mLovedMusics.size() - 1 <= index) {
                    return;
                } else {
                    current = index + 1;
                }
                if (mLovedMusics.size() > current) {
                    play(mLovedMusics.get(current));
                } else {
                    // Reached only when the loved list is empty; setNextPlayMode maps LOVE to
                    // ALL_LOOP, so playNext then walks the whole library.
                    setNextPlayMode();
                    playNext();
                }
                break;
            case ONE_LOOP:
                play(mCurrentPlayMusic);
                break;
            case SEQUENCE:
            case ALL_LOOP:
                // For example, with four tracks and the current at index 3, SEQUENCE stops while
                // ALL_LOOP plays index 0; a current track missing from the library also restarts
                // at 0.
                int next_index = getIndexOfMusic(mCurrentPlayMusic);
                if (-1 != next_index) {
                    if (mAllMusics.size() - 1 <= next_index) {
                        if (PLAY_MODE.SEQUENCE == playMode) {
                            return;
                        }
                        next_index = 0;
                    } else {
                        next_index++;
                    }
                } else {
                    next_index = 0;
                }
                play(mAllMusics.get(next_index));
                break;
            case ALL_RANDOM:
                int random_index;
                // Draws indices until one differs from the current track's index. With one track
                // the size check ends the loop at once; an empty list returned above.
                do {
                    // Math.random is in [0, 1), so the product truncates to 0 up to size - 1.
                    random_index = ((int) (Math.random() * mAllMusics.size())) % mAllMusics.size();
                } while (mAllMusics.indexOf(mCurrentPlayMusic) == random_index
                        && mAllMusics.size() != 1);
                Music music = mAllMusics.get(random_index);
                // Pushed so playPrev can return to it.
                mRandomMusics.add(music);
                play(music);
                break;
            default:
                break;
        }
        // A failed play() has already moved on with playNext() from its catch block, so a failure
        // is not advanced again here.
    }

    /**
     * Each call builds a session whose media-button PendingIntent targets ActionBroadcastReceiver,
     * and sets sessionCallback to handle its commands.
     */
    public void setMediaButtonEvent(Context context) {
        ComponentName mediaButtonReceiver = new ComponentName(context.getApplicationContext().getPackageName(),
                ActionBroadcastReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(context.getApplicationContext(), ActionBroadcastReceiver.class);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0x1234578, mediaButtonIntent, 1);
        // Builds a new session on each call and releases the one before it. The focus-loss handler
        // calls this again so media buttons can still reach this player after another app takes
        // focus.
        if (session != null) {
            session.release();
        }
        session = new MediaSessionCompat(context.getApplicationContext(), "JL_Mdiaplayer", mediaButtonReceiver, mediaButtonPendingIntent);
        // Six transport actions are offered. The state is fixed at STATE_PLAYING here, and this
        // class sets the playback state nowhere else.
        PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                )
                .setState(PlaybackStateCompat.STATE_PLAYING, 10, 10, SystemClock.elapsedRealtime())
                .build();
        session.setPlaybackState(playbackstate);
        // Asks for both media-button and transport-control commands to be delivered to the
        // callback.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        session.setCallback(sessionCallback);
        session.setActive(true);
    }

    /**
     * Manual skip forward. It wraps to the start in every mode, so ONE_LOOP and SEQUENCE move on
     * like ALL_LOOP instead of repeating or stopping.
     */
    public boolean playNext() {
        if (playMode != PLAY_MODE.LOVE && mAllMusics.size() <= 0) {
            return false;
        }
        boolean isPlay;
        switch (playMode) {
            case LOVE:
                int current = 0;
                // For example, with three loved tracks and the current at index 2, index 0 plays
                // next.
                int index = getIndexOfLoveMusic(mCurrentPlayMusic);
                if (index < 0) {
                    current = 0;
                } else if (mLovedMusics.size() - 1 <= index) {
                    current = 0;
                } else {
                    current = index + 1;
                }
                if (mLovedMusics.size() > current) {
                    isPlay = play(mLovedMusics.get(current));
                } else {
                    // Only an empty loved list gets here: the mode becomes ALL_LOOP and the
                    // library is walked, but this call still returns false.
                    setNextPlayMode();
                    playNext();
                    return false;
                }
                break;
            case SEQUENCE:
            case ONE_LOOP:
            case ALL_LOOP:
                int next_index = getIndexOfMusic(mCurrentPlayMusic);
                if (-1 == next_index) {
                    next_index = 0;
                } else if (mAllMusics.size() - 1 <= next_index) {
                    next_index = 0;
                } else {
                    next_index++;
                }
                // For example, with five tracks and the current at index 4, index 0 plays; one not
                // in the library starts at 0.
                isPlay = play(mAllMusics.get(next_index));
                break;
            case ALL_RANDOM:
                int random_index;
                do {
                    random_index = ((int) (Math.random() * mAllMusics.size())) % mAllMusics.size();
                } while (mAllMusics.indexOf(mCurrentPlayMusic) == random_index
                        && mAllMusics.size() != 1);
                Music music = mAllMusics.get(random_index);
                mRandomMusics.add(music);
                isPlay = play(music);
                break;
            default:
                isPlay = false;
                break;
        }
        return isPlay;
    }

    /**
     * Manual skip back; it mirrors playNext and wraps from the first track to the last.
     */
    public boolean playPrev() {
        if (playMode != PLAY_MODE.LOVE && mAllMusics.size() <= 0) {
            return false;
        }
        boolean isPlay;
        switch (playMode) {
            case LOVE:
                int current = 0;
                int index = getIndexOfLoveMusic(mCurrentPlayMusic);
                if (index < 0) {
                    current = 0;
                } else if (index == 0) {
                    // For example, with three loved tracks and the current at index 0, index 2
                    // plays.
                    current = mLovedMusics.size() - 1;
                } else {
                    current = index - 1;
                }
                if (mLovedMusics.size() > current) {
                    isPlay = play(mLovedMusics.get(current));
                } else {
                    setNextPlayMode();
                    playPrev();
                    return false;
                }
                break;
            case SEQUENCE:
            case ONE_LOOP:
            case ALL_LOOP:
                int prev_index = getIndexOfMusic(mCurrentPlayMusic);
                if (-1 == prev_index) {
                    prev_index = 0;
                } else if (prev_index == 0) {
                    // For example, with five tracks and the current at index 0, index 4 plays.
                    prev_index = mAllMusics.size() - 1;
                } else {
                    prev_index--;
                }
                isPlay = play(mAllMusics.get(prev_index));
                break;
            case ALL_RANDOM:
                // The top of the stack is the track now playing, so it is dropped and the one
                // under it replayed. For example, with A, B, C picked and C playing, B plays and
                // the stack is A, B; the next call plays A.
                if (mRandomMusics.size() > 0) {
                    mRandomMusics.remove(mRandomMusics.size() - 1);
                }
                Music music;
                int last_index = mRandomMusics.size() - 1;
                // With no earlier random pick left, a fresh random track is used instead.
                if (-1 >= last_index) {
                    int random_index;
                    do {
                        random_index = ((int) (Math.random() * mAllMusics.size())) % mAllMusics.size();
                    } while (mAllMusics.indexOf(mCurrentPlayMusic) == random_index
                            && mAllMusics.size() != 1);
                    music = mAllMusics.get(random_index);
                } else {
                    music = mRandomMusics.get(last_index);
                }
                isPlay = play(music);
                break;
            default:
                isPlay = false;
                break;
        }
        return isPlay;
    }

    /**
     * Same as getCurrentPosition, except an exception from the player gives 0.
     */
    @Deprecated
    public int getPlayedTime() {
        int num = 0;
        try {
            num = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Matches by id. Returns -1 when no track is chosen or the track is not in the library.
     */
    private int getIndexOfMusic(Music music) {
        if (music == null) {
            return -1;
        }
        for (int i = 0; i < mAllMusics.size(); i++) {
            if (mAllMusics.get(i).getId() == music.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by id. Returns -1 when no track is chosen or the track is not in the loved list.
     */
    private int getIndexOfLoveMusic(Music music) {
        if (music == null) {
            return -1;
        }
        for (int i = 0; i < mLovedMusics.size(); i++) {
            if (mLovedMusics.get(i).getId() == music.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike setNextPlayMode, it fires no onMusicPlayMode callback.
     */
    public void setPlayMode(PLAY_MODE mode) {
        lastMode = playMode;
        playMode = mode;
    }

    /**
     * Returns a label prefixed with "mode is -->"; NONE and LOVE fall to "none".
     */
    public String modeToString(PLAY_MODE mode) {
        String string = "none";
        switch (mode) {
            case ONE_LOOP:
                string = "单曲循环";
                break;
            case SEQUENCE:
                string = "顺序播放";
                break;
            case ALL_LOOP:
                string = "循环播放";
                break;
            case ALL_RANDOM:
                string = "随机播放";
                break;
        }
        return "mode is -->" + string;
    }

    /**
     * Same percent-to-milliseconds seek as setPlayProgress.
     */
    @Deprecated
    public void setPlayPosition(int progress) {
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * progress / 100);
    }

    /**
     * Cycles ONE_LOOP, SEQUENCE, ALL_LOOP, ALL_RANDOM and back to ONE_LOOP; NONE and LOVE go to
     * ALL_LOOP. Every callback is told the new mode.
     */
    public void setNextPlayMode() {
        switch (playMode) {
            case ONE_LOOP:
                playMode = PLAY_MODE.SEQUENCE;
                break;
            case SEQUENCE:
                playMode = PLAY_MODE.ALL_LOOP;
                break;
            case ALL_LOOP:
                playMode = PLAY_MODE.ALL_RANDOM;
                break;
            case ALL_RANDOM:
                playMode = PLAY_MODE.ONE_LOOP;
                break;
            default:
                playMode = PLAY_MODE.ALL_LOOP;
                break;
        }
        callbackOnMusicPlayMode(playMode);
    }

    private void callbackOnPlay() {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPlay();
        }
    }

    private void callbackOnPause() {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPause();
        }
    }

    private void callbackOnCompletion() {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicCompletion();
        }
    }

    /**
     * A null track skips both the flag update and the callbacks.
     */
    private void callbackOnMusicChanged(Music music) {
        if (music == null) {
            return;
        }
        // Marks the track as selected and clears the flag on the other tracks of the library.
        for (Music other : mAllMusics) {
            other.setSelected(false);
        }
        music.setSelected(true);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicChanged(music);
        }
    }

    private void callbackOnMusicPlayMode(PLAY_MODE mode) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPlayMode(mode);
        }
    }

    private void callbackOnMusicAllListUpdated(List<Music> musics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicAllListUpdated(musics);
        }
    }

    private void callbackOnMusicLovedListUpdated(List<Music> musics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicLovedListUpdated(musics);
        }
    }

    private void callbackOnMusicHistoryListUpdated(List<Music> musics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicHistoryListUpdated(musics);
        }
    }

    /**
     * A callback already registered is refused. Otherwise the full state is replayed: library,
     * loved and history lists, current track, mode and play or pause. Each registered callback
     * receives it, not only the new one.
     */
    public boolean registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        if (musicPlayerCallbackList.contains(callback)) {
            return false;
        }
        musicPlayerCallbackList.add(callback);
        callbackOnMusicAllListUpdated(mAllMusics);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        callbackOnMusicHistoryListUpdated(mHistoryMusics);
        callbackOnMusicChanged(mCurrentPlayMusic);
        callbackOnMusicPlayMode(playMode);
        if (mMediaPlayer.isPlaying()) {
            callbackOnPlay();
        } else {
            callbackOnPause();
        }
        return true;
    }

    public boolean unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        // The callback must be non-null, since toString is called before the check.
        Log.e(TAG, callback.toString());
        if (!musicPlayerCallbackList.contains(callback)) {
            return false;
        }
        musicPlayerCallbackList.remove(callback);
        return true;
    }

    public List<Music> getPhoneMusicList() {
        return getPhoneMusicList("");
    }

    /**
     * Each list loses the first entry equal to the track, so a track in history twice keeps one
     * entry. Playback and the current track are not changed, and the current track is marked
     * selected again.
     */
    public void removeMusic(Music music) {
        isRemove = true;
        mAllMusics.remove(music);
        mHistoryMusics.remove(music);
        mLovedMusics.remove(music);
        mRandomMusics.remove(music);
        callbackOnMusicAllListUpdated(mAllMusics);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        callbackOnMusicHistoryListUpdated(mHistoryMusics);
        callbackOnMusicChanged(mCurrentPlayMusic);
    }

    /**
     * Once the library holds tracks, or after a removal, the cached list is returned and
     * keyCollection is not applied. Otherwise a new list is built and replaces the old one.
     */
    public List<Music> getPhoneMusicList(String keyCollection) {
        if (mAllMusics.size() != 0) {
            return mAllMusics;
        } else if (isRemove) {
            return mAllMusics;
        }
        mAllMusics = new ArrayList<>();
        String selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
        // The key is wrapped in % on both sides, so any title containing it matches.
        String[] selectionArgs = {"%" + keyCollection + "%"};
        String order = MediaStore.Audio.Media._ID + " COLLATE LOCALIZED ";

        Cursor cursor = mContentResolver.query(contentUri, projection,
                selection, selectionArgs, order);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                Music music = new Music(
                        cursor.getLong(cursor.getColumnIndex(projection[0])),
                        cursor.getString(cursor.getColumnIndex(projection[1])),
                        cursor.getString(cursor.getColumnIndex(projection[2])),
                        cursor.getInt(cursor.getColumnIndex(projection[3])),
                        cursor.getLong(cursor.getColumnIndex(projection[4])),
                        cursor.getString(cursor.getColumnIndex(projection[5])),
                        cursor.getString(cursor.getColumnIndex(projection[6]))
                );
                // Keeps the selection flag on the current track when the list is rebuilt, matching
                // by id.
                if (mCurrentPlayMusic != null && mCurrentPlayMusic.getId() == music.getId()) {
                    music.setSelected(true);
                }
                // Rows whose IS_MUSIC column is 0 are left out of the library.
                if (cursor.getInt(cursor.getColumnIndex(projection[7])) != 0) {
                    mAllMusics.add(music);
                }
            } while (cursor.moveToNext());
            // The cursor is closed on both branches; a null or empty cursor leaves an empty
            // library.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // Listeners are notified even when the query found nothing.
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicAllListUpdated(mAllMusics);
        }
        return mAllMusics;
    }

    /**
     * NONE stops onCompletion from advancing; LOVE makes navigation walk the loved list instead of
     * the library.
     */
    public enum PLAY_MODE {
        NONE,
        ONE_LOOP, //单曲循环
        ALL_LOOP, //全部循环
        ALL_RANDOM, //随机播放
        SEQUENCE, //顺序播放
        LOVE,     //喜爱歌曲列表
    }

    /**
     * A non-static inner class, so each Music holds a reference to this player. It does not
     * override equals, so list lookups by object match the same instance only, while the index
     * helpers match by id.
     */
    public class Music {
        private long id;
        private String title;
        private String album;
        private int duration;
        private long size;
        private String artist;
        private String url;
        /**
         * Set by callbackOnMusicChanged and getPhoneMusicList so the current track can be shown as
         * chosen.
         */
        private boolean selected;
        private boolean love;

        public void setLove(boolean love) {
            this.love = love;
        }

        public boolean isLove() {
            return love;
        }

        public Music(long id, String title, String album, int duration, long size,
                     String artist, String url) {
            this.id = id;
            this.title = title;
            this.album = album;
            this.duration = duration;
            this.size = size;
            this.artist = artist;
            this.url = url;
        }

        public void setSelected(boolean isSelected) {
            this.selected = isSelected;
        }

        public boolean isSelected() {
            return selected;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getMusicTitle() {
            return title;
        }

        public String getMusicAlbum() {
            return album;
        }

        public int getMusicDuration() {
            return duration;
        }

        public long getMusicSize() {
            return size;
        }

        public String getMusicUrl() {
            return url;
        }

        public String getMusicArtist() {
            return artist;
        }
    }

    /*--------------创建一个monitor，防止资源的多次生成-----------*/
    private static JL_MediaPlayer mJLMusicPlayer;
    /**
     * Listeners waiting for the service binding; they are told of the instance and cleared in
     * onServiceConnected.
     */
    private static List<OnMusicPlayerInstListener> mMusicPlayerInstListeners
            = new ArrayList<OnMusicPlayerInstListener>();

    /**
     * Lazily builds the shared instance directly; later calls return it and ignore the context
     * given.
     */
    public static synchronized JL_MediaPlayer instantiate(Context context) {
        if (mJLMusicPlayer != null) {
            return mJLMusicPlayer;
        }
        mJLMusicPlayer = new JL_MediaPlayer(context);
        return mJLMusicPlayer;
    }

    /**
     * With an instance present, the listener is told at once. Otherwise the service is started and
     * bound, and the listener waits until the connection delivers the instance. It returns 0 on
     * both paths.
     */
    public static synchronized int instantiate(Context context, OnMusicPlayerInstListener listener) {

        if (mJLMusicPlayer != null) {
            listener.onInstantiated(mJLMusicPlayer);
            return 0;
        }
        Intent intent = new Intent(context, JL_MediaPlayerService.class);
        context.startService(intent);
        // A failed bind is only logged; the listener is still queued.
        boolean connected = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!connected) {
            Log.e(TAG, "onCreate: " + connected + " = bindService");
        }
        mMusicPlayerInstListeners.add(listener);
        return 0;
    }

    /**
     * On connect the shared instance becomes the one held by the service, and every queued
     * listener receives it. A disconnect leaves the instance in place.
     */
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mJLMusicPlayer = ((JL_MediaPlayerService.LocalBinder) service).getService();
            for (OnMusicPlayerInstListener listener : mMusicPlayerInstListeners) {
                listener.onInstantiated(mJLMusicPlayer);
            }
            mMusicPlayerInstListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Receives the shared player once it exists, either at once or after the service connects.
     */
    public interface OnMusicPlayerInstListener {
        void onInstantiated(JL_MediaPlayer musicPlayer);
    }
}
