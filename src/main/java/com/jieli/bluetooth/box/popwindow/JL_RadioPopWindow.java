package com.jieli.bluetooth.box.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/**
 * Radio popup with only a volume slider, kept in step with device volume reports, as
 * JL_LineInPopWindow.
 */
public class JL_RadioPopWindow extends JL_PopWindow {

    private SeekBar mVolumeSeekBar;
    private boolean mFromUser;

    public JL_RadioPopWindow(Context context) {
        super(context, R.layout.layout_radio_pop_window);
        mVolumeSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user drags, device reports do not move the thumb.
                mFromUser = fromUser;
                if (mFromUser) {
                    mJLBluetoothRcsp.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports echoed within 1.5 s of the release are ignored too.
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
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int max) {
            mVolumeSeekBar.setMax(max);
            mFromUser = false;
        }

        @Override
        public void onCurrentVolumeCallback(int volume) {
            if (!mFromUser) {
                mVolumeSeekBar.setProgress(volume);
            }
        }
    };
}
