/*
 * Each screen in the app extends this class to share one JL_BluetoothRcsp instance. The class
 * registers one callback on create, forwards onStart and onStop to the RCSP object, and
 * unregisters the callback on destroy. The callback turns disconnects, mode-set commands and light
 * mode changes into three empty hooks that subclasses override.
 */
package com.jieli.bluetooth.box;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/**
 * Base of the app's screens: holds the shared RCSP instance, keeps the device polled while a
 * screen is in front, and turns the speaker's reports into the hooks below.
 */
public class JL_BluetoothBoxActivity extends AppCompatActivity {

    protected JL_BluetoothRcsp mJLBluetoothRcsp;
    protected Handler mHandler = new Handler();
    /**
     * Last known light state, seeded from the state info on create, so onDeviceLightStatus fires
     * only on a real change.
     */
    private boolean bLightOn;

    private JL_BluetoothRcspCallback mBoxCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int connectState) {
            // 2: disconnected
            if (JL_BluetoothRcsp.CONNECTION_DISCONNECT == connectState) {
                onDeviceOffline();
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] contents) {
            // {0x84, mode}: the speaker changed its mode; the mode bar shows mode i at i + 1.
            if (command != null && command.length > 1 && JL_BluetoothRcsp.JL_COMMAND_MODE_SET == command[0]) {
                // Masking with 0xff reads the mode byte as unsigned, so 0x02 becomes mode 3 and
                // 0x80 gives 129 rather than a negative number.
                onDeviceModeChanged((command[1] & 0xff) + 1);
            }
            return false;
        }

        @Override
        public void onDeviceLightModeCallback(int mode) {
            // Any non-zero light mode counts as on, so a switch between two non-zero modes raises
            // no hook.
            boolean isOn = 0 != mode;
            if (isOn != bLightOn) {
                bLightOn = isOn;
                onDeviceLightStatus(isOn);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());
        bLightOn = 0 != mJLBluetoothRcsp.getStateInfos().lightMode;
        mJLBluetoothRcsp.registerBluetoothCallback(mBoxCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mJLBluetoothRcsp.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mJLBluetoothRcsp.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mBoxCallback);
    }

    public void onDeviceOffline() {
    }

    public void onDeviceModeChanged(int mode) {
    }

    public void onDeviceLightStatus(boolean isOn) {
    }
}
