/*
 * Provides the line-in mode page, which sends play and pause commands to the device and keeps the
 * play button and a spinning image in step with the device's line-in state. The start/stop button
 * and the device-command callback both end in updateLineInStatus, so the cached flag, the icon and
 * the rotation change together. The callback is registered when the view is built and removed in
 * onDestroy, so state pushed by the device reaches this page while the fragment lives. The mode
 * getters supply the name, icons, index and internal name to the base mode fragment.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_LineInPopWindow;
import com.jieli.bluetooth.box.widgets.JL_CircleImageView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_LineInFragment extends JL_BTBoxModeFragment {
    private String tag = this.getClass().getSimpleName();
    private View mFragmentView;
    Button mButtonStartStop;
    JL_CircleImageView mJLCircleImageView;
    /**
     * Cached play state, false at first, so the first tap on the start/stop button sends play; it
     * is changed only through updateLineInStatus.
     */
    private boolean mLineInIsPlay;
    JL_LineInPopWindow lineInPopWindow;//线控器Window

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_line_in, container, false);
        mFragmentView.findViewById(R.id.linein_more_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap and reused on later taps; onDestroy drops
                // it, so a later fragment builds a new one.
                if (lineInPopWindow == null)
                    lineInPopWindow = new JL_LineInPopWindow(getActivity());
                showPopFromBottom(v, lineInPopWindow);
            }
        });
        mButtonStartStop = mFragmentView.findViewById(R.id.linein_btnStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which command is sent depends on the cached flag. The UI changes only when the
                // response reports status 0; any other value leaves the flag and icon as they
                // were.
                if (mLineInIsPlay) {
                    mJLBluetoothRcsp.lineinPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int value) {
                            super.onRespond(status, value);
                            if (status == 0) {
                                updateLineInStatus(false);
                            }
                        }
                    });
                } else {
                    mJLBluetoothRcsp.lineinPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int value) {
                            super.onRespond(status, value);
                            if (status == 0) {
                                updateLineInStatus(true);
                            }
                        }
                    });
                }


            }
        });
        mJLCircleImageView = mFragmentView.findViewById(R.id.circleImageView);
        // The callback needs mJLBluetoothRcsp from the base class and the views found above,
        // because updateLineInStatus touches both views.
        mJLBluetoothRcsp.registerBluetoothCallback(mLineInCommandCallback);
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lineInPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(mLineInCommandCallback);
    }

    @Override
    protected void initTopView() {
        super.initTopView();
    }

    /**
     * Keeps the flag, the button icon and the image rotation in agreement: true shows the pause
     * icon and spins the image, false shows the play icon and stops the spin. It runs after a
     * successful command response and after a device push.
     */
    void updateLineInStatus(boolean isPlay) {
        mLineInIsPlay = isPlay;
        if (mLineInIsPlay) {
            mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
            mJLCircleImageView.startRotation();
        } else {
            mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
            mJLCircleImageView.stopRotation();
        }
    }

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

    @Override
    public int getModeNameId() {
        return R.string.line_in;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_line_in;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_line_in_selected;
    }

    @Override
    public int setModeIndex(int index) {
        // The index is stored as a byte so onDeviceCommand can compare it with data[1]; for
        // example 3 stays 3, while 200 wraps to -56. The method always returns 0.
        mJLBluetoothRcsp.setLineInModeIndex((byte) index);
        return 0;
    }

    @Override
    public String getInternalName() {
        return "linein.app";
    }

    JL_BluetoothRcspCallback mLineInCommandCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] data, byte[] addition) {
            // A command is handled only when data[0] is 1 and data[1] equals the stored line-in
            // index. Any other command returns false at once without reaching the base callback.
            // For example {1, 2, JL_LINE_IN_CONTROL, JL_LINE_IN_COMMAND_PLAY} with index 2 marks
            // the page as playing.
            if (1 != data[0]) {
                return false;
            }
            if (mJLBluetoothRcsp.getLineInModeIndex() != data[1]) {
                return false;
            }
            // A control command carries the new state in data[3], so at least four bytes are read.
            // Play and pause only mirror the device's state here and send nothing back; other
            // sub-codes are ignored.
            if (JL_BluetoothRcsp.JL_LINE_IN_CONTROL == data[2]) {
                switch (data[3]) {
                    case JL_BluetoothRcsp.JL_LINE_IN_COMMAND_PLAY:
                        updateLineInStatus(true);
                        break;
                    case JL_BluetoothRcsp.JL_LINE_IN_COMMAND_PAUSE:
                        updateLineInStatus(false);
                        break;
                    default:
                        break;
                }
            } else if (data[2] == JL_BluetoothRcsp.JL_LINE_IN_COMMAND_DATA_PUSH) {
                // A data push closes any message box that is showing.
                Log.e("read ", "---------------JL_LINE_IN_COMMAND_DATA_PUSH---");
                JL_MessageBox.dismiss();
            }
            // Matched commands are also passed to the base callback, and its result is returned.
            return super.onDeviceCommand(data, addition);
        }
    };

}
