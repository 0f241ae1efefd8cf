/*
 * Shows the speaker's current track with its playback controls. The track name comes from the RCSP
 * state info, the play state from the launching intent's "isPlay" extra, and the times from a
 * request sent on create. After that a second callback keeps the name, times and progress current.
 * It also sets the play state when the speaker reports a play-control command for the device music
 * mode. The play button flips the shown state only after the speaker answers with status 0.
 */
package com.jieli.bluetooth.box;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.box.framework.JL_FormatHelper;
import com.jieli.bluetooth.box.widgets.JL_CircleImageView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

/**
 * The device-music counterpart of JL_PhoneMusicDetailActivity: the speaker's current file, its
 * play and total time (in seconds), previous, play/pause and next, kept current by the RCSP
 * callbacks.
 */
public class JL_DeviceMusicDetailActivity extends JL_BluetoothBoxActivity {

    private Button mMusicPlay;
    private TextView mMusicName;
    private TextView mPlayTimeTextView;
    private TextView mTotalTimeTextView;
    private SeekBar mMusicProgressSeekBar;
    private JL_CircleImageView mCircleImageView;
    /**
     * Total length in seconds from the last total-time callback; it stays 0 until then, which
     * leaves the progress bar untouched.
     */
    private int mTotalTime;
    /**
     * Shown play state; the play button sends the opposite command.
     */
    private boolean bIsPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);
        mMusicName = (TextView) findViewById(R.id.music_details_music_name);
        mMusicName.setText(mJLBluetoothRcsp.getStateInfos().fileName);
        ((TextView) findViewById(R.id.music_details_musicer_name)).setText("");
        mPlayTimeTextView = (TextView) findViewById(R.id.music_start_time);
        mTotalTimeTextView = (TextView) findViewById(R.id.music_end_time);
        mCircleImageView = (JL_CircleImageView) findViewById(R.id.musice_details_img);
        // The speaker takes no seek command, so the bar only shows the progress.
        mMusicProgressSeekBar = (SeekBar) findViewById(R.id.music_playing_seekbar);
        mMusicProgressSeekBar.setEnabled(false);

        findViewById(R.id.music_details_left_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.music_details_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null responder the screen learns of the new track only through the
                // callbacks below.
                mJLBluetoothRcsp.deviceMusicPlayPrev(null);
            }
        });
        findViewById(R.id.music_details_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mJLBluetoothRcsp.deviceMusicPlayNext(null);
            }
        });
        mMusicPlay = (Button) findViewById(R.id.music_details_play_stop);
        mMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target state is fixed at click time, so a late reply applies what was asked
                // even if bIsPlaying changed in between.
                final boolean play = !bIsPlaying;
                JL_BluetoothRcspRespond respond = new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int value) {
                        // Any non-zero status leaves the button and the rotation as they were.
                        if (status == 0) {
                            setPlaying(play);
                        }
                    }
                };
                if (play) {
                    mJLBluetoothRcsp.deviceMusicPlay(respond);
                } else {
                    mJLBluetoothRcsp.deviceMusicPause(respond);
                }
            }
        });
        // A missing extra counts as paused.
        setPlaying(getIntent().getBooleanExtra("isPlay", false));
        // This callback is registered in addition to the base class's one and is removed again in
        // onDestroy.
        mJLBluetoothRcsp.registerBluetoothCallback(mCallback);
        // The speaker reports the times when they change; the screen asks for the current ones.
        mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_TOTAL_TIME, JL_BluetoothRcsp.ATTR_CURRENT_TIME},
                mJLBluetoothRcsp.getCurrentDeviceMode(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mCallback);
        mCircleImageView.stopRotation();
    }

    private void setPlaying(boolean playing) {
        bIsPlaying = playing;
        if (playing) {
            mCircleImageView.startRotation();
            mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
        } else {
            mCircleImageView.stopRotation();
            mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
        }
    }

    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceMusicPlayFileNameCallback(String name) {
            mMusicName.setText(name);
        }

        @Override
        public void onDeviceMusicTotalTimeCallback(int time) {
            mTotalTime = time;
            mTotalTimeTextView.setText(JL_FormatHelper.formatDurationDeviceMusic(time));
        }

        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int time) {
            mPlayTimeTextView.setText(JL_FormatHelper.formatDurationDeviceMusic(time));
            if (mTotalTime > 0) {
                // Progress is a percentage: 45 seconds into a 180-second track gives 45 * 100 /
                // 180 = 25; the guard avoids dividing by zero before the total is known.
                mMusicProgressSeekBar.setProgress(time * 100 / mTotalTime);
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] contents) {
            // {1, device music mode, 3, state}: state 0 is playing, 1 is paused.
            if (command.length > 3 && 1 == command[0] && mJLBluetoothRcsp.getDeviceMusicModeIndex() == command[1]
                    && JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY_CONTROL == command[2]) {
                // State values other than play and pause leave the display unchanged.
                if (JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY == command[3]) {
                    setPlaying(true);
                } else if (JL_BluetoothRcsp.JL_MUSIC_COMMAND_PAUSE == command[3]) {
                    setPlaying(false);
                }
            }
            return false;
        }
    };
}
