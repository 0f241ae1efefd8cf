/*
 * Runs the speaker control screen: a horizontal bottom bar of modes whose adapter swaps the
 * matching fragment into the frame, plus an RCSP callback that drives the link to the speaker.
 * After an RCSP connection, startConnectByBreProfiles maps a BLE device to its classic
 * counterpart, then pairs it or fetches its UUIDs over SDP. The UUID reply picks HFP, else A2DP,
 * and that profile's connected status (or a BLE block-size change) ends in startJLBluetoothRcsp,
 * which asks the speaker for its modes. Disconnects and adapter changes clear the bar. Mode
 * changes that arrive while the screen is paused are held in mModeChanged and applied in onResume.
 */
package com.jieli.bluetooth.box;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jieli.bluetooth.box.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.box.fragment.JL_BtDeviceListFragment;
import com.jieli.bluetooth.box.fragment.JL_DeviceMusicFragment;
import com.jieli.bluetooth.box.fragment.JL_LightFragment;
import com.jieli.bluetooth.box.fragment.JL_LineInFragment;
import com.jieli.bluetooth.box.fragment.JL_PhoneMusicFragment;
import com.jieli.bluetooth.box.fragment.JL_RadioFragment;
import com.jieli.bluetooth.box.fragment.JL_UsbDiskFragment;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.List;

/**
 * mJLBluetoothRcsp is not declared here, so it comes from JL_BluetoothBoxActivity, as do the
 * onDeviceOffline, onDeviceModeChanged and onDeviceLightStatus hooks this class overrides.
 */
public class MainActivity extends JL_BluetoothBoxActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private FragmentManager mFragmentManager;
    /**
     * Reassigned on every mode change, so it only ever holds the latest transaction.
     */
    FragmentTransaction fragmentTransaction;

    private JL_Application mApplication;

    private JL_ModeListAdapter mModeListAdapter;

    // -1: nothing pending, 0: deactivate all modes, otherwise the mode to switch to on resume
    private int mModeChanged = -1;
    /**
     * True between onResume and onPause; the callbacks check it to decide whether to update the
     * adapter now or defer the change through mModeChanged.
     */
    private boolean bResumed = false;

    /**
     * bleDevice is only set when the reported device is a BLE one; breDevice is the classic device
     * being paired or connected. Both are cleared once RCSP reports a disconnect.
     */
    BluetoothDevice bleDevice, breDevice;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so its handlers only run
     * while the activity and its adapter exist.
     */
    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            super.onBondStatus(device, status);
            Log.e(TAG, "onBondStatus" + "  -----------" + device.toString());
            // Bond events for any device other than the one chosen in startConnectByBreProfiles
            // are ignored.
            if (!JL_BluetoothRcsp.deviceEquals(device, breDevice)) {
                return;
            }
            // Once bonded, the profile sequence is re-entered for the same device, so the SDP
            // branch can run if the library now reports it paired.
            if (BluetoothDevice.BOND_BONDED == status) {
                startConnectByBreProfiles(device);
            } else if (BluetoothDevice.BOND_NONE == status) {
                startJLBluetoothRcsp();
            }
        }

        @Override
        public boolean onDeviceDataNotification(byte[] rawData) {
            return super.onDeviceDataNotification(rawData);
        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, byte[] data) {
            super.onBleDataNotification(device, data);
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int status) {
            super.onHfpStatus(device, status);
            Log.e(TAG, "onHfpStatus: " + device.getAddress() + "status:" + status);
            // Only HFP-capable devices are handled here, and onA2dpStatus returns early for those
            // same devices. A given device therefore advances through exactly one of the two
            // profile callbacks.
            if (!mJLBluetoothRcsp.deviceHasHfp(device)) return;
            if (!JL_BluetoothRcsp.deviceEquals(device, breDevice)) {
                return;
            }
            if (BluetoothHeadset.STATE_CONNECTED == status) {
                // When the link began over BLE, the block size is set first and
                // onBleDataBlockChanged then calls startJLBluetoothRcsp; a classic-only link goes
                // there directly.
                if (null != bleDevice) {
                    Log.e(TAG, "onHfpStatus: setBleDataBlockSize " + device.getAddress() + "status:" + status);
                    mJLBluetoothRcsp.setBleDataBlockSize(bleDevice, 20);
                } else {
                    startJLBluetoothRcsp();
                }
            } else if (BluetoothHeadset.STATE_CONNECTING == status) {
                // This wait box stays up until startJLBluetoothRcsp dismisses it.
                JL_MessageBox.showProcess(getCurrentFocus(), getString(R.string.connecting_hfp));
            }
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int status) {
            super.onA2dpStatus(device, status);
            Log.e(TAG, "onA2dpStatus: " + device.getAddress() + "status:" + status);
            // Mirror of onHfpStatus for devices that offer A2DP but not HFP.
            if (mJLBluetoothRcsp.deviceHasHfp(device)) return;
            if (!mJLBluetoothRcsp.deviceHasA2dp(device)) return;
            if (!JL_BluetoothRcsp.deviceEquals(device, breDevice)) {
                return;
            }

            if (BluetoothA2dp.STATE_CONNECTED == status) {
                if (null != bleDevice) {
                    mJLBluetoothRcsp.setBleDataBlockSize(bleDevice, 20);
                    Log.e(TAG, "onHfpStatus: setBleDataBlockSize " + device.getAddress() + "status:" + status);
                } else {
                    startJLBluetoothRcsp();
                }
            } else if (BluetoothA2dp.STATE_CONNECTING == status) {
                JL_MessageBox.showProcess(getCurrentFocus(), getString(R.string.connecting_a2dp));
            }
        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int blockSize, int status) {
            super.onBleDataBlockChanged(device, blockSize, status);
            // Any block-size change finishes the connect sequence, whatever its status value.
            startJLBluetoothRcsp();
        }

        @Override
        public void onConnection(BluetoothDevice device, int state) {
            super.onConnection(device, state);
            // On disconnect, the bar is cleared at once if the screen is visible; otherwise
            // mModeChanged is set to 0 so onResume clears it. Both device fields are reset either
            // way.
            if (JL_BluetoothRcsp.CONNECTION_DISCONNECT == state) {
                if (bResumed) {
                    mModeChanged = -1;
                    mModeListAdapter.inactiveAll();
                } else {
                    mModeChanged = 0;
                }
                bleDevice = null;
                breDevice = null;
            } else if (JL_BluetoothRcsp.CONNECTION_OK == state) {
                // A new RCSP connection starts the classic profile sequence for the same device.
                startConnectByBreProfiles(device);
            }
        }

        @Override
        public void onDeviceModeListCallback(List<String> deviceModeList) {
            super.onDeviceModeListCallback(deviceModeList);
            // Each reported name is passed together with its position in the device's list.
            for (int i = 0; i < deviceModeList.size(); i++) {
                Log.e("read mode index=", i + " name" + deviceModeList.get(i));
                mModeListAdapter.active(deviceModeList.get(i), i);
            }
        }

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bLeEnabled) {
            super.onAdapterStatus(bEnabled, bLeEnabled);

            // Any adapter state change is treated like a disconnect, whatever the two enabled
            // flags say.
            if (bResumed) {
                mModeChanged = -1;
                mModeListAdapter.inactiveAll();
            } else {
                mModeChanged = 0;
            }
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
            super.onDeviceUuidsDiscovery(device, uuids);
            // isRequestUuid makes sure only the SDP fetch started in startConnectByBreProfiles is
            // acted on. It is cleared after the device check, so a reply for another device
            // leaves the request waiting for its own.
            if (!isRequestUuid) return;
            if (!JL_BluetoothRcsp.deviceEquals(device, breDevice)) {
                return;
            }
            isRequestUuid = false;
            // HFP takes precedence over A2DP. A device with neither skips straight to the RCSP
            // queries.
            if (mJLBluetoothRcsp.deviceHasHfp(breDevice)) {
                mJLBluetoothRcsp.connectByHfp(breDevice);
            } else if (mJLBluetoothRcsp.deviceHasA2dp(breDevice)) {
                mJLBluetoothRcsp.connectByA2dp(breDevice);
            } else {
                startJLBluetoothRcsp();
            }
        }

        @Override
        public void onDeviceLightModeCallback(int lightMode) {
            super.onDeviceLightModeCallback(lightMode);
            // Any nonzero light mode marks the top-right icon as on.
            enableLightState(0 != lightMode);
        }

        @Override
        public void onDeviceMusicPlayModeCallback(int deviceMusicPlayMode) {
            super.onDeviceMusicPlayModeCallback(deviceMusicPlayMode);
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int playMode) {
            super.onDeviceMusicCurrentPlayModeCallback(playMode);
            Log.e("sen", "current playmode=" + playMode);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            super.onDeviceMusicPlayFileNameCallback(fileName);
            Log.e("sen", "music name=" + fileName);
        }
    };

    /**
     * Set just before fetchUuidsWithSdp in startConnectByBreProfiles and cleared once the matching
     * reply arrives.
     */
    private boolean isRequestUuid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mFragmentManager = getSupportFragmentManager();
        this.mApplication = (JL_Application) this.getApplication();

        RecyclerView bottomBar = (RecyclerView) this.findViewById(R.id.recyclerView_bottomBar);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bottomBar.setLayoutManager(manager);


        mModeListAdapter = new JL_ModeListAdapter(this.getApplication(), this.getSupportFragmentManager());
        // On each switch, the frame is replaced with the adapter's current fragment. The fragment
        // gets "isPost" true and "request" true only when the previous index was 0; for example,
        // 0→3 gives true and 2→3 gives false.
        mModeListAdapter.modeChangedListener = new JL_ModeListAdapter.ModeChanged() {
            @Override
            public void onModeChanged(int currentIndex, int lastIndex) {
                Fragment currentFragment = mModeListAdapter.getCurrentFragment();
                if (null == currentFragment)
                    return;

                fragmentTransaction = mFragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putBoolean("isPost", true);
                args.putBoolean("request", lastIndex == 0);
                currentFragment.setArguments(args);
                fragmentTransaction.replace(R.id.frameLayout_activities, currentFragment);
                fragmentTransaction.commit();

            }
        };
        // The device list is the one mode registered, activated and made current up front, so it
        // is what shows before any speaker is connected.
        JL_BtDeviceListFragment btDeviceListFragment = new JL_BtDeviceListFragment();
        mModeListAdapter.registerMode(btDeviceListFragment);
        mModeListAdapter.active(btDeviceListFragment.getInternalName());
        mModeListAdapter.setCurrentMode(btDeviceListFragment.getInternalName());
        mModeListAdapter.clear();

        // The remaining modes are only registered here; onDeviceModeListCallback activates
        // whichever ones the speaker reports.
        JL_PhoneMusicFragment phoneMusicFragment = new JL_PhoneMusicFragment();
        mModeListAdapter.registerMode(phoneMusicFragment);

        JL_DeviceMusicFragment deviceMusicFragment = new JL_DeviceMusicFragment();
        mModeListAdapter.registerMode(deviceMusicFragment);

        JL_LightFragment lightFragment = new JL_LightFragment();
        mModeListAdapter.registerMode(lightFragment);

        JL_RadioFragment radioFragment = new JL_RadioFragment();
        mModeListAdapter.registerMode(radioFragment);

        JL_LineInFragment lineInFragment = new JL_LineInFragment();
        mModeListAdapter.registerMode(lineInFragment);

        JL_UsbDiskFragment usbDiskFragment = new JL_UsbDiskFragment();
        mModeListAdapter.registerMode(usbDiskFragment);

        bottomBar.setAdapter(mModeListAdapter);
        // The application keeps the adapter so other screens can reach the same mode list.
        mApplication.setModeListAdapter(mModeListAdapter);

        // Tapping the floating small window opens the light control screen.
        JL_SmallWindowManager.createSmallWindow(getApplicationContext());
        JL_SmallWindowManager.updateSmallWindowState();
        JL_SmallWindowManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, JL_LightControlActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // Registering last ensures mModeListAdapter exists before any callback can touch it.
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bResumed = true;
        // Applies a change deferred while paused: 0 clears all modes, and any other value switches
        // to that mode. Afterwards the flag is reset to -1.
        if (-1 != mModeChanged) {
            if (0 == mModeChanged) {
                mModeListAdapter.inactiveAll();
            } else {
                mModeListAdapter.setCurrentMode(mModeChanged, false);
            }
            mModeChanged = -1;
        }
        // The small window's light switch is enabled only while this screen is resumed; onPause
        // turns it off.
        JL_SmallWindowManager.setLightSwitch(true);
        // The icon is refreshed from the cached state info, since the light may have changed while
        // the screen was hidden.
        enableLightState(mJLBluetoothRcsp.getStateInfos().lightMode != 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bResumed = false;
        JL_SmallWindowManager.setLightSwitch(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate set up. The JL_MessageBox context cleared here is the one set in
        // WelcomeActivity.
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
        JL_MessageBox.setContext(null);
        mModeListAdapter.clear();
        JL_SmallWindowManager.setOnClickListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the application's popup if it is showing; otherwise it asks before
        // quitting. Either way the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mApplication.getPopWindow() != null) {
                if (mApplication.getPopWindow().isShowing()) {
                    mApplication.getPopWindow().dismiss();
                    mApplication.setPopWindow(null);
                    return true;
                }
            }

            JL_MessageBox.showExit(getCurrentFocus(), getString(R.string.quit_asking), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // On confirmation, any connected speaker is disconnected first.
                            // System.exit is posted to this thread's handler, so it runs only
                            // after the click handler returns.
                            final BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
                            if (null != device)
                                mJLBluetoothRcsp.disconnectFromDevice(device);

                            final Handler mainHandler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            };

                            mainHandler.post(runnable);
                        }
                    }
            );

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDeviceOffline() {
        JL_SmallWindowManager.setDeviceConnected(false);
    }

    @Override
    public void onDeviceModeChanged(final int mode) {
        // Shows a wait box and closes any popup, then either applies the new mode now or stores it
        // for onResume.
        JL_MessageBox.showProcess(getCurrentFocus(), R.string.msg_switch_mode);
        if (mApplication.getPopWindow() != null) {
            mApplication.getPopWindow().dismiss();
        }
        if (bResumed) {
            mModeChanged = -1;
            mModeListAdapter.setCurrentMode(mode, false);
        } else {
            mModeChanged = mode;
        }
    }

    /**
     * The parameter shadows the field and both are updated. For a BLE device, bleDevice keeps the
     * BLE handle, while breDevice becomes the classic device at the address that
     * exchangeBluetoothAddress maps to.
     */
    private void startConnectByBreProfiles(BluetoothDevice breDevice) {
        this.breDevice = breDevice;
        if (JL_BluetoothRcsp.isBleDevice(breDevice)) {
            bleDevice = breDevice;
            String breAddr = mJLBluetoothRcsp.exchangeBluetoothAddress(bleDevice.getAddress());
            this.breDevice = breDevice = mJLBluetoothRcsp.getRemoteDevice(breAddr);
        }

        // An unpaired device is paired first. A nonzero result from pair skips the audio profiles;
        // otherwise the flow continues in onBondStatus.
        if (!mJLBluetoothRcsp.isPaired(breDevice)) {
            if (0 != mJLBluetoothRcsp.pair(breDevice)) {
                startJLBluetoothRcsp();
            }
        } else {
            // The flag must be set before the fetch, or onDeviceUuidsDiscovery would drop the
            // reply.
            isRequestUuid = true;
            breDevice.fetchUuidsWithSdp();
        }
    }

    /**
     * The classic audio link is settled: closes its wait box, asks the speaker for its modes and
     * state, whose answers fill the mode bar, and polls it from then on.
     */
    private void startJLBluetoothRcsp() {
        JL_MessageBox.dismiss();
        mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getCurrentDeviceMode(), null);
        mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
    }

    @Override
    public void onDeviceLightStatus(boolean isOn) {
        super.onDeviceLightStatus(isOn);
        enableLightState(isOn);
    }

    /**
     * Looks up the icon on every call and does nothing when the current layout has no such view.
     */
    private void enableLightState(boolean isOn) {
        ImageView imageView = (ImageView) this.findViewById(R.id.iv_top_right);
        if (null != imageView) {
            imageView.setSelected(isOn);
        }
    }
}
