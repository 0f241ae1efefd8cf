/*
 * Shows the track playing on the phone, with title, artist, cover art, play times, a seek bar and
 * previous, play and next buttons. onCreate binds to JL_MediaPlayerService; once the service hands
 * back a player, the screen copies its play state and registers for play and pause events. onPlay
 * and onMusicStop set the shared flag bIsPlaying, the rotating cover and the play button look, and
 * both refresh text and background from the current track. While bIsPlaying is true, a runnable
 * polls the player once a second for progress and times. onDestroy stops polling, unbinds from the
 * service and releases the metadata reader.
 */
package com.jieli.bluetooth.box;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.framework.JL_TimeTransform;
import com.jieli.bluetooth.box.widgets.JL_CircleImageView;
import com.jieli.bluetooth.box.widgets.JL_CustomSeekBar;

import java.io.IOException;

/**
 * 音乐详情界面
 */
public class JL_PhoneMusicDetailActivity extends JL_BluetoothBoxActivity {

    private Button mMusicPrev;
    private Button mMusicPlay;
    private Button mMusicNext;

    RelativeLayout mRelativeLayout;
    ImageView      mMusicBackView;
    TextView       mMusicDetailsMusicName;
    TextView       mMusicDetailsMusicerName;
    JL_CircleImageView mCircleImageView;
    private MediaMetadataRetriever mMediaMetadataRetriever;

    TextView mPlayTimeTextView;
    TextView mTotalTimeTextView;

    private String tag = getClass().getSimpleName();
    /**
     * Set by onPlay and cleared by onMusicStop; the runnable checks it on each run, so clearing it
     * ends the one-second loop at the next tick.
     */
    boolean bIsPlaying = false;

    JL_CustomSeekBar mMusicProgressSeekBar;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The runnable posts itself again only while playing with a bound player, so a pause
            // ends the loop and onPlay must post it anew.
            if (bIsPlaying && jl_mediaPlayer != null) {

                // The player's progress goes straight to the seek bar, and a user drag goes
                // straight back through setPlayProgress, so both sides use the same scale.
                int rate = jl_mediaPlayer.getPlayingProgress();
                mMusicProgressSeekBar.setProgress(rate);

                int playTime = jl_mediaPlayer.getCurrentPosition();
                // Positions and durations are in milliseconds and are formatted by
                // JL_TimeTransform.
                mPlayTimeTextView.setText(JL_TimeTransform.formatMilliseconds(playTime));

                int totalTime = jl_mediaPlayer.getDuration();
                mTotalTimeTextView.setText(JL_TimeTransform.formatMilliseconds(totalTime));

                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    JL_MediaPlayer jl_mediaPlayer;
    private JL_MediaServiceConnection mMediaServiceConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);

        Intent intent = new Intent(this, JL_MediaPlayerService.class);
        mMediaServiceConnection = new JL_MediaServiceConnection(new JL_MediaServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer jl_mediaPlayer) {
                // The player comes from the bound service; until bind runs, jl_mediaPlayer is null
                // and the button handlers below do nothing.
                JL_PhoneMusicDetailActivity.this.jl_mediaPlayer = jl_mediaPlayer;

                // Starts the screen in the player's present state rather than the default look,
                // then subscribes for later play and pause changes.
                if (JL_PhoneMusicDetailActivity.this.jl_mediaPlayer != null) {
                    if (JL_PhoneMusicDetailActivity.this.jl_mediaPlayer.isPlaying()) {
                        onPlay();
                    } else {
                        onMusicStop();
                    }

                    JL_PhoneMusicDetailActivity.this.jl_mediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                }
            }
            @Override
            public void unbind() {

            }
        });
        // A false return means the service could not be bound; the screen still opens, but no
        // player arrives and the buttons stay inactive.
        if (!bindService(intent, mMediaServiceConnection, BIND_AUTO_CREATE)) {
            JL_MessageBox.showConfirmation(getCurrentFocus(), "Failed to start music service.");
        }

        // One retriever is reused on every track refresh in updateBackground and released in
        // onDestroy.
        mMediaMetadataRetriever = new MediaMetadataRetriever();

        mRelativeLayout          = (RelativeLayout) findViewById(R.id.music_details_layout);
        mMusicDetailsMusicName   = (TextView) findViewById(R.id.music_details_music_name);
        mMusicDetailsMusicerName = (TextView) findViewById(R.id.music_details_musicer_name);
        mMusicBackView           = (ImageView) findViewById(R.id.music_details_left_icon);
        mMusicBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMusicPrev = (Button) findViewById(R.id.music_details_previous);
        mMusicPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false return from playPrev shows the no-more-music toast; playNext below works
                // the same way.
                if (null != jl_mediaPlayer && !jl_mediaPlayer.playPrev()) {
                    JL_MessageBox.showToastShort(R.string.msg_no_more_music);
                }
            }
        });
         mMusicPlay= (Button) findViewById(R.id.music_details_play_stop);
        mMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != jl_mediaPlayer) jl_mediaPlayer.playOrPause();
            }
        });
        mMusicNext = (Button) findViewById(R.id.music_details_next);
        mMusicNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != jl_mediaPlayer && !jl_mediaPlayer.playNext()) {
                    JL_MessageBox.showToastShort(R.string.msg_no_more_music);
                }
            }
        });
        mCircleImageView = (JL_CircleImageView)findViewById(R.id.musice_details_img);
        mMusicProgressSeekBar = (JL_CustomSeekBar) findViewById(R.id.music_playing_seekbar);


        mPlayTimeTextView = (TextView) findViewById(R.id.music_start_time);
        mTotalTimeTextView = (TextView) findViewById(R.id.music_end_time);

        mMusicProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by the polling runnable also reaches this listener, with fromUser
                // false, so only real drags seek the player.
                if (fromUser && null != jl_mediaPlayer) {
                    //拖动中保存进度
                    jl_mediaPlayer.setPlayProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clearing the flag and removing the handler's pending posts stops the polling loop.
        onMusicStop();
        mHandler.removeCallbacksAndMessages(null);

        unbindService(mMediaServiceConnection);
        // Removing the callback and dropping the reference keeps later play and pause events from
        // touching this finished screen.
        if (null != jl_mediaPlayer) {
            jl_mediaPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
            jl_mediaPlayer = null;
        }

        if (mMediaServiceConnection != null) {
            mMediaServiceConnection.clear();
        }
        try {
            mMediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    };
    void onPlay() {
        bIsPlaying = true;
        mHandler.post(runnable);
        mCircleImageView.startRotation();
        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
        updateBackground();
    }
    /**
     * Leaves the runnable in place; it ends on its own because it checks bIsPlaying.
     */
    void onMusicStop() {
        bIsPlaying = false;
        mCircleImageView.stopRotation();
        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
        updateBackground();

    }

    /**
     * Keeps the screen in step when playback changes from outside, e.g. from another screen or the
     * notification.
     */
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {

        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            onPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            onMusicStop();
        }
    };

    /**
     * Fills in title and artist, then reads the cover from the track URL. If the source can't be
     * set, or the track has no embedded picture, it returns and the previous cover and background
     * stay.
     */
    private void updateBackground() {
        if (jl_mediaPlayer == null) {
            return;
        }

        mMusicDetailsMusicName.setText(jl_mediaPlayer.getCurrentMusicName());
        mMusicDetailsMusicerName.setText(jl_mediaPlayer.getCurrentMusicArtist());
        try {
            mMediaMetadataRetriever.setDataSource(jl_mediaPlayer.getCurrentMusicUrl());

        } catch (Exception e) {
            return;
        }
        byte[] cover = mMediaMetadataRetriever.getEmbeddedPicture();
        if ( cover != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(cover, 0,cover.length);
            if (bitmap != null) {
                mCircleImageView.setImageDrawable(new BitmapDrawable(getResources(),bitmap));
                // setBackground exists only from API 16, so API 15 and below use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap ));
                } else  {
                    mRelativeLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
                // The blur needs the laid-out size and the drawn background, so it waits for the
                // next pre-draw; the listener removes itself so it runs once for each cover.
                mRelativeLayout.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                mRelativeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                                mRelativeLayout.buildDrawingCache();
                                Bitmap bitmap = mRelativeLayout.getDrawingCache();
                                blur(bitmap, mRelativeLayout);
                                return true;
                            }
                        });
            }

        }

    }
    private void blur(Bitmap bkg, View view) {
        // A factor of 20 shrinks the view, e.g. 1080x1920 becomes 54x96, so a radius 5 blur on the
        // small bitmap looks strong when stretched back over the view.
        float scaleFactor = 20;
        float radius = 5;
        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // Offsets and scales the canvas so the drawing cache lands at the overlay's origin at one
        // twentieth size.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        canvas.drawBitmap(bkg, 0, 0, null);

        RenderScript rs = RenderScript.create(this);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);

        // The blur writes into the same allocation it reads, and copyTo then brings the result
        // back into the overlay bitmap.
        blur.forEach(overlayAlloc);

        overlayAlloc.copyTo(overlay);
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
        } else {
            view.setBackground(new BitmapDrawable(getResources(), overlay));
        }

        // Each call creates its own RenderScript context, so it is destroyed here once the blurred
        // bitmap is set.
        rs.destroy();


    }
}
