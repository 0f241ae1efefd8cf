/*
 * Shows a full-screen popup with only a volume bar that sets the device volume over
 * JL_BluetoothRcsp and follows the volume the device reports. The bar starts from the
 * getStateInfos snapshot. jlBluetoothRcspCallback is registered as soon as the window is built,
 * registered again on each showAtLocation, and removed in onPopWindowsDismiss.
 */
package com.jieli.bluetooth.box.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_LineInPopWindow extends JL_PopWindow {

    private SeekBar mVolumeSeekBar;
    /**
     * Set by a drag and kept for 1500 ms after release; while true, reported volumes are not
     * applied to the bar.
     */
    private boolean mFromUser;


    public JL_LineInPopWindow(Context context) {
        this(context, R.layout.layout_linein_pop_window);
    }

    /**
     * The same volume popup in another layout that holds seekBar_volume.
     */
    JL_LineInPopWindow(Context context, int layoutRes) {
        super(context, layoutRes);
        mVolumeSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a volume; a setProgress from a device report arrives with
                // fromUser false.
                mFromUser = fromUser;
                if(mFromUser)
                    mJLBluetoothRcsp.setVolume(progress,null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Holds off device reports for 1500 ms after release, so the thumb stays where the
                // user left it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFromUser = false;
                    }
                }, 1500);

            }
        });
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        mVolumeSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        mVolumeSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    void onPopWindowsDismiss() {
        super.onPopWindowsDismiss();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onMaxVolumeCallback(int max) {
            mVolumeSeekBar.setMax(max);
            // A new maximum ends the hold, so the next volume report is applied at once.
            mFromUser = false;
        }
        @Override
        public void onCurrentVolumeCallback(int volume) {
            if(!mFromUser)
                mVolumeSeekBar.setProgress(volume);
        }

    };
}
