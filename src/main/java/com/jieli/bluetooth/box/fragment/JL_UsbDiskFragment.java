/*
 * Shows and drives the USB-disk playback mode of a connected device over the RCSP link, using a
 * play/pause button, a rotating disk image and a pop window. Taps on the button only send play or
 * pause requests with no respond handler. The flag, the icon and the rotation change only when the
 * device pushes a matching control command to jlBluetoothRcspCallback. That callback is registered
 * in onCreate, removed in onDestroy, and returns false for commands of another type or mode.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_UDiskPopWindow;
import com.jieli.bluetooth.box.widgets.JL_CircleImageView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_UsbDiskFragment extends JL_BTBoxModeFragment {

    ImageButton mImageButtonStartStop;
    JL_CircleImageView mJLCircleImageView;
    View mFragmentView;
    ImageView mImageButtonMore;

    /**
     * Starts false and is written only in onDeviceCommand, so it mirrors the last play state the
     * device reported. The start/stop button reads it to pick its request.
     */
    boolean mUDiskStatusIsPlay;     //当前播放状态

    JL_UDiskPopWindow uDiskPopWindow;

    @Override
    public int setModeIndex(int modeIndex) {
        // The index is kept as a byte. onDeviceCommand compares command[1] with getUDiskModeIndex
        // so that only this mode's commands are accepted.
        mJLBluetoothRcsp.setUDiskModeIndex((byte) modeIndex);
        return 0;
    }

    @Override
    public String getInternalName() {
        return "udisk.app";
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_usb_disk;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_usb_disk_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.usb_disk;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_usb_disk, container, false);

        mImageButtonStartStop = (ImageButton) mFragmentView.findViewById(R.id.udisk_btnStartStop);
        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No response is awaited, so a request that fails leaves the button and the flag
                // as they were.
                if (mUDiskStatusIsPlay) {
                    mJLBluetoothRcsp.udiskPause(null);
                } else {
                    mJLBluetoothRcsp.udiskPlay(null);
                }
            }
        });

        mJLCircleImageView = (JL_CircleImageView) mFragmentView.findViewById(R.id.circleImageView);

        mImageButtonMore = (ImageView) mFragmentView.findViewById(R.id.udisk_more_icon);
        mImageButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop window is built on the first tap and reused on later taps. onDestroy
                // clears the reference.
                if(uDiskPopWindow == null){
                    uDiskPopWindow = new JL_UDiskPopWindow(getActivity());
                }
                showPopFromBottom(v,uDiskPopWindow);
            }
        });

        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist. A play-state command that arrives before onCreateView
        // is passed over, as the views then show the stopped state the flag still holds.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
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
        uDiskPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    // 右边按钮点击逻辑
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

    @Override
    protected void initTopView() {
        super.initTopView();
    }


    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] msg) {
            // Commands of another type or mode return false here and never reach the base
            // callback.
            if (0x01 != command[0]) {
                return false;
            }

            if (mJLBluetoothRcsp.getUDiskModeIndex() != command[1]) {            //判断是否为当前模式
                return false;

            }

            // Sub-type 0x02 carries play state: 0x00 means playing (pause icon, disk rotates) and
            // 0x01 means paused. Any other value changes nothing, and so does any state before the
            // views exist.
            if (JL_BluetoothRcsp.JL_UDISK_COMMAND_CONTROL == command[2] && null != mImageButtonStartStop) {
                switch (command[3]) {
                    case JL_BluetoothRcsp.JL_UDISK_CONTROL_PLAY:
                        mUDiskStatusIsPlay = true;
                        mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                        mJLCircleImageView.startRotation();
                        break;
                    case JL_BluetoothRcsp.JL_UDISK_CONTROL_PAUSE:
                        mUDiskStatusIsPlay = false;
                        mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                        mJLCircleImageView.stopRotation();
                        break;
                }

            } else if (command[2] == JL_BluetoothRcsp.JL_UDISK_DATA_PUSH) {
                // Clears any JL_MessageBox progress message when a data-push command for this mode
                // arrives.
                JL_MessageBox.dismiss();
            }
            // Commands for this mode reach the base callback whether or not a case above matched.
            return super.onDeviceCommand(command, msg);
        }
    };

}
