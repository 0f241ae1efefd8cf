/*
 * Shows a full-screen popup that controls music played on the connected device over
 * JL_BluetoothRcsp: an equalizer button, a play-mode button, a button that switches the music
 * source, and a volume bar. Taps never change the labels directly; each sends a request, and the
 * views change only when the device reports back through mInfoCallback. That callback is
 * registered on each showAtLocation and removed in onPopWindowsDismiss. Until the first report,
 * the constructor fills the views from the getStateInfos snapshot. mFromUser is shared between the
 * volume bar and the callback so that device volume reports do not fight a drag in progress.
 */
package com.jieli.bluetooth.box.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.box.JL_EqualizerActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.List;

public class JL_DeviceMusicPopWindow extends JL_PopWindow {

    private static final String TAG = JL_DeviceMusicPopWindow.class.getSimpleName();
    private TextView mEqualizer;
    private TextView mPlayMode;
    private TextView mDeviceIndex;
    private SeekBar mVolumeSeekBar;

    /**
     * -1 matches no entry in playModes, so the first tap before any report selects the first mode.
     */
    int currentPlayMode = -1;
    List<Integer> playModes = new ArrayList<>();


    public JL_DeviceMusicPopWindow(Context context) {
        super(context, R.layout.layout_device_music_pop_window);

        // Play modes cycled through by the play mode button, in order
        playModes.add(JL_BluetoothRcsp.JL_PLAY_MODE_ALL_DEVICE);
        playModes.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE);
        playModes.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_FILE);
        playModes.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE_RANDOM);
        playModes.add(JL_BluetoothRcsp.JL_PLAY_MODE_FOLDER_RECYCLE);


        mEqualizer = (TextView) mView.findViewById(R.id.equalizer);
        mEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JL_EqualizerActivity.class);
                mContext.startActivity(intent);
            }
        });
        mPlayMode = (TextView) mView.findViewById(R.id.play_mode);
        mPlayMode.setOnClickListener(mPlayModeOnClickListener);

        mDeviceIndex = (TextView) mView.findViewById(R.id.device_type);
        mDeviceIndex.setOnClickListener(mDeviceIndexOnClickListener);

        mVolumeSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A programmatic setProgress arrives with fromUser false and clears the flag, so
                // only a drag sets it; while it is true, each step of the drag is sent to the
                // device as a new volume.
                mFromUser = fromUser;
                if(mFromUser)
                    mJLBluetoothRcsp.setVolume(progress,null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Keeps mFromUser true for 1500 ms after the thumb is released, so device reports
                // arriving in that time leave the thumb where the user dropped it; e.g. after a
                // drag to 10, a report of 8 arriving 1 s later is ignored.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFromUser = false;
                    }
                }, 1500);

            }
        });
        // Initial values come from the cached state in getStateInfos; mInfoCallback is not
        // registered until showAtLocation, so no change is reported before the window is shown.
        mVolumeSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        mVolumeSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);

        updatePlayModeView(mJLBluetoothRcsp.getStateInfos().currentPlayMode);
        updateDeviceIndexView(mJLBluetoothRcsp.getStateInfos().deviceIndex);
    }

    /**
     * Runs from the base closeWindow before dismiss; super removes the disconnect listener, then
     * this removes mInfoCallback so no report touches the views of a closed window.
     */
    @Override
    void onPopWindowsDismiss() {
        super.onPopWindowsDismiss();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mInfoCallback);
    }

    /**
     * Registers mInfoCallback on every show, paired with the unregister above; the constructor
     * never registers it.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mJLBluetoothRcsp.registerBluetoothCallback(mInfoCallback);
    }

    /**
     * True while the user drags the volume bar and for 1500 ms after release; while set,
     * onCurrentVolumeCallback leaves the bar alone.
     */
    boolean mFromUser ;
    /**
     * Asks the device to move to its next music source; the label and icon change only when
     * onDeviceMusicDeviceIndexNumCallback reports the new index.
     */
    private View.OnClickListener mDeviceIndexOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mJLBluetoothRcsp.deviceMusicSetNextDevice(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int error) {
                    super.onRespond(status, error);
                    // Any nonzero status counts as failure and shows msg_no_device; status 0 shows
                    // nothing and waits for the index report.
                    if (status != 0) {
                        // onRespond may arrive off the main thread, so the toast is posted to the
                        // window's handler, made on the main thread with the window.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                JL_MessageBox.showToastShort(R.string.msg_no_device);
                            }
                        });
                    }
                }
            });

        }
    };

    /**
     * Picks the mode after currentPlayMode in playModes and sends it; currentPlayMode changes only
     * when the device reports back, so two quick taps before a report both send the same mode.
     */
    View.OnClickListener mPlayModeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int nextPlayMode = playModes.get(0);

            // indexOf gives -1 for an unset or unknown mode and 4 for the last of the five; -1 is
            // below 4, so entry 0 is picked, and 4 is not, so the default entry 0 wraps around.
            // E.g. SINGLE_FILE at index 2 sends SINGLE_DEVICE_RANDOM.
            int index = playModes.indexOf(currentPlayMode);
            if (index < playModes.size() - 1)
                nextPlayMode = playModes.get(index + 1);

            mJLBluetoothRcsp.deviceMusicSetPlayMode(nextPlayMode, null);
        }
    };
    private JL_BluetoothRcspCallback mInfoCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onMaxVolumeCallback(int max) {
            // Clearing mFromUser lets the next volume report move the thumb even inside the 1500
            // ms hold.
            mVolumeSeekBar.setMax(max);
            mFromUser = false;
        }

        @Override
        public void onCurrentVolumeCallback(int volume) {
            Log.e(TAG, " current volume ----------" + volume+"  "+ mFromUser);
            // Skipped while mFromUser is set, so a report never moves the thumb under the user's
            // finger.
            if(!mFromUser)
                mVolumeSeekBar.setProgress(volume);
        }

        @Override
        public void onDeviceMusicDeviceIndexNumCallback(int device) {
            updateDeviceIndexView(device);
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int playMode) {
            updatePlayModeView(playMode);
        }


    };

    /**
     * Sets the label and top icon for SD1, SD2 or USB; any other value leaves both as they were.
     */
    private void updateDeviceIndexView(int device) {

        Drawable drawable = null;

        switch (device) {
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_SD1:
                drawable = mContext.getResources().getDrawable(R.drawable.sd_card_1);
                mDeviceIndex.setText(R.string.sd1_music);
                break;
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_SD2:
                drawable = mContext.getResources().getDrawable(R.drawable.sd_card_2);
                mDeviceIndex.setText(R.string.sd2_music);
                break;
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_USB:
                drawable = mContext.getResources().getDrawable(R.drawable.usb);
                mDeviceIndex.setText(R.string.udisk_music);
                break;
            default:
                break;
        }

        if (drawable != null)
            mDeviceIndex.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Stores playMode even when no case matches, so an unknown mode makes the next tap start from
     * the first entry of playModes while the button keeps its previous text and icon.
     */
    private void updatePlayModeView(int playMode) {
        currentPlayMode = playMode;
        Drawable drawable = null;

        switch (playMode) {
            case JL_BluetoothRcsp.JL_PLAY_MODE_ALL_DEVICE:
                drawable = mContext.getResources().getDrawable(R.drawable.sequential_play);
                mPlayMode.setText(R.string.play_mode_all_device);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_FOLDER_RECYCLE:
                drawable = mContext.getResources().getDrawable(R.drawable.folder_cycle);
                mPlayMode.setText(R.string.play_mode_folder_loop);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE:
                drawable = mContext.getResources().getDrawable(R.drawable.single_device_cycle);
                mPlayMode.setText(R.string.play_mode_single_device);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_FILE:
                drawable = mContext.getResources().getDrawable(R.drawable.single_track);
                mPlayMode.setText(R.string.play_mode_single_file);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE_RANDOM:
                // The random mode reuses the single-device icon and differs only by its label.
                drawable = mContext.getResources().getDrawable(R.drawable.single_device_cycle);
                mPlayMode.setText(R.string.play_mode_single_device_random);
                break;
            default:
                break;
        }


        if (drawable != null)
            mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
