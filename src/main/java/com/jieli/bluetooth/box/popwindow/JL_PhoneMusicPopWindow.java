/*
 * Shows a full-screen popup for music played by the phone through a JL_MediaPlayer, while its
 * volume bar still sets the connected device's volume over JL_BluetoothRcsp. The play-mode button
 * steps the player to its next mode and relabels itself at once from the player's current mode,
 * with no device round trip. Volume reports come through jlBluetoothRcspCallback, which is
 * registered in the constructor and on each showAtLocation and removed in onPopWindowsDismiss.
 * mFromUser keeps those reports from moving the bar during a drag and for 1500 ms after it.
 */
package com.jieli.bluetooth.box.popwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.box.JL_EqualizerActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_PhoneMusicPopWindow extends JL_PopWindow {
    private static final String TAG = JL_PhoneMusicPopWindow.class.getSimpleName();
    private SeekBar mSeekBar;
    /**
     * Supplied by the caller; the popup only reads and advances its play mode.
     */
    private JL_MediaPlayer mMediaPlayer;
    private TextView mPlayMode;
    private ImageButton mVolumeSwitch;
    private TextView mEqualizer;
    /**
     * True during a volume drag and for 1500 ms after release; read by onCurrentVolumeCallback.
     */
    private boolean mFromUser;
    public JL_PhoneMusicPopWindow(Context context, JL_MediaPlayer mediaPlayer) {
        super(context, R.layout.layout_phone_music_pop_window);
        mMediaPlayer = mediaPlayer;

        mSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A programmatic setProgress passes fromUser false and clears the flag; only drags
                // forward the new level to the device.
                mFromUser = fromUser;
                if(mFromUser)
                    mJLBluetoothRcsp.setVolume(progress,null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Delays clearing the flag so device reports arriving just after release do not
                // pull the thumb back.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFromUser = false;
                    }
                }, 1500);

            }
        });
        mVolumeSwitch = (ImageButton) mView.findViewById(R.id.volume_low);
        mVolumeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mPlayMode = (TextView) mView.findViewById(R.id.play_mode);
        mPlayMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read back from the player rather than computed here, so the label
                // shows whatever setNextPlayMode chose.
                mMediaPlayer.setNextPlayMode();
                updatePlayMode(mMediaPlayer.getCurrentPlayMode());
            }
        });

        // Labels the button with the player's mode when the window is built; getCurrentPlayMode
        // must not return null, because a switch on a null enum throws NullPointerException.
        updatePlayMode(mMediaPlayer.getCurrentPlayMode());
        mEqualizer = (TextView) mView.findViewById(R.id.equalizer);
        mEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext is cast to Activity to start the equalizer, so this window must be
                // built with an Activity context or the tap throws ClassCastException.
                Intent intent = new Intent(mContext, JL_EqualizerActivity.class);
                ((Activity) mContext).startActivity(intent);
            }
        });
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        // Starts the bar from the cached device state until the first report arrives.
        mSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        mSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);


    }

    /**
     * Each of the four handled modes sets its own icon above the text and its label; any other
     * mode leaves the button unchanged.
     */
    private void updatePlayMode(JL_MediaPlayer.PLAY_MODE playMode) {
        Drawable drawable = null;
        switch (playMode) {
            case ALL_RANDOM:
                drawable = mContext.getResources().getDrawable(R.drawable.random_play_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mPlayMode.setText(R.string.play_mode_random);
                break;
            case ALL_LOOP:
                drawable = mContext.getResources().getDrawable(R.drawable.all_loop_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mPlayMode.setText(R.string.play_mode_all_loop);
                break;
            case SEQUENCE:
                drawable = mContext.getResources().getDrawable(R.drawable.sequential_play_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mPlayMode.setText(R.string.play_mode_sequence);
                break;
            case  ONE_LOOP:
                drawable = mContext.getResources().getDrawable(R.drawable.single_track_drawable);

                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mPlayMode.setText(R.string.play_mode_single_file);
                break;
            default:
                break;
        }
    }

    @Override
    void onPopWindowsDismiss() {
        super.onPopWindowsDismiss();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {

        super.showAtLocation(parent, gravity, x, y);
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onMaxVolumeCallback(int max) {
            // A new maximum also ends any hold left from a recent drag.
            mSeekBar.setMax(max);
            mFromUser = false;
        }


        @Override
        public void onCurrentVolumeCallback(int volume) {
            if(!mFromUser)
                mSeekBar.setProgress(volume);
        }

    };
}
