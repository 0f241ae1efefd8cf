/*
 * Lists Bluetooth devices found by scanning through the shared mJLBluetoothRcsp object and
 * connects to the one the user taps. Scanning starts when the view is built, and the top-right
 * button toggles it. The registered callback feeds discovered devices, bond results and connection
 * changes back into the list adapter. A tap opens a confirmation dialog: an already connected
 * device is disconnected and unpaired first, and an unpaired classic device is paired, with
 * connection continuing from the bond callback. Failed connections and early drops are retried
 * through a Handler.
 */
package com.jieli.bluetooth.box.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jieli.bluetooth.box.AboutActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.adapter.JL_BtDeviceListAdapter;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_BtDeviceListFragment extends JL_BTBoxModeFragment {
    private static final String TAG = "JL_BtDeviceListFragment";

    private JL_BtDeviceListAdapter mDeviceListAdapter;
    private ProgressBar mProgressBar;
    /**
     * Device most recently passed to connectToDeviceEx; onBondStatus ignores bond events for any
     * other device.
     */
    private BluetoothDevice mCurrentDevice;
    /**
     * Device that was connected when an item was tapped; the disconnect button handler reads this
     * field when clicked rather than a local copy.
     */
    private BluetoothDevice mConnectedDevice;
    /**
     * Time in milliseconds of the last successful connection, 0 until one happens; decides whether
     * a disconnect is an early drop worth reconnecting.
     */
    private long mLastConnectedTime;
    /**
     * Delayed reconnect runnables are posted here and run on the thread that constructed the
     * fragment.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so callbacks are received from creation to
        // destruction of the fragment.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bt_device_list, container, false);
        ListView deviceListView = (ListView)view.findViewById(R.id.listView_deviceList);
        mDeviceListAdapter = new JL_BtDeviceListAdapter(getActivity());
        deviceListView.setAdapter(mDeviceListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deviceItemClick(view, position);
            }
        });
        // Must come after the adapter is created, because startDeviceDiscovery clears and fills
        // it.
        startDeviceDiscovery();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.stopScan();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    protected void initTopView() {
        if (null == getActivity())
            return;

        // The top bar views belong to the activity layout, not this fragment's view, so they are
        // looked up through getActivity(); mProgressBar is used later by onDiscoveryStatus.
        mProgressBar = (ProgressBar)getActivity().findViewById(R.id.progressBar);

        getActivity().findViewById(R.id.iv_top_left).setVisibility(View.INVISIBLE);
        ImageButton btnSearch = (ImageButton)getActivity().findViewById(R.id.iv_top_right);
        btnSearch.setVisibility(View.VISIBLE);
        btnSearch.setImageResource(R.drawable.btn_mode_device_list_search);
        btnSearch.setOnClickListener(rightClickListener);

        TextView tv = (TextView)getActivity().findViewById(R.id.tv_top_title);
        tv.setText(getString(getModeNameId()));

        TextView about = (TextView)getActivity().findViewById(R.id.tv_top_left);
        about.setVisibility(View.VISIBLE);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Acts as a start/stop toggle. With the adapter off it only requests enabling and returns;
     * onAdapterStatus then starts the scan. When not scanning, the list is rebuilt and a scan
     * started; when already scanning, the same call stops it.
     */
    private void startDeviceDiscovery() {
        if (!mJLBluetoothRcsp.isEnabled()) {
            mJLBluetoothRcsp.enable();
            return;
        }

        if (!mJLBluetoothRcsp.isScanning()) {
            mDeviceListAdapter.clear();
            // Profile-connected devices are added only for the BRE scan type, before the connected
            // device is added and marked.
            if (JL_BluetoothRcsp.SCAN_TYPE_BRE == mJLBluetoothRcsp.getScanType()) {
                mDeviceListAdapter.add(mJLBluetoothRcsp.getDevicesConnectedByBreProfile());
            }

            BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
            if (null != device){
                mDeviceListAdapter.add(device);
                mDeviceListAdapter.setConnectedDevice(device, true);
            }

            mJLBluetoothRcsp.startScan();
        } else {
            mJLBluetoothRcsp.stopScan();
        }
    }

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startDeviceDiscovery();
        }
    };

    /**
     * A position with no device behind it is ignored.
     */
    private void deviceItemClick(View v, int position) {
        final BluetoothDevice device = mDeviceListAdapter.getDevice(position);
        if (null == device)
            return;

        connectToDevice(v, device);
    }

    private void connectToDevice(View v, final BluetoothDevice device) {
        mConnectedDevice = mJLBluetoothRcsp.getConnectedDevice();
        if (null != mConnectedDevice) {
            JL_MessageBox.showConfirmation(v, getString(R.string.msg_disconnect_confirmation)+ mConnectedDevice.getName(),
                    getString(R.string.button_text_disconnect), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disconnects and unpairs the old device; for a BLE device the address is
                    // converted with exchangeBluetoothAddress before unPair. Tapping the connected
                    // device itself only disconnects it, with no reconnect.
                    mJLBluetoothRcsp.disconnectFromDevice(mConnectedDevice);
                    String address = mConnectedDevice.getAddress();
                    if (JL_BluetoothRcsp.isBleDevice(mConnectedDevice))
                        address = mJLBluetoothRcsp.exchangeBluetoothAddress(address);
                    mJLBluetoothRcsp.unPair(address);
                    if (!JL_BluetoothRcsp.deviceEquals(mConnectedDevice, device)) {
                        connectToDeviceEx(device);
                    }
                }
            }, getString(R.string.button_text_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JL_MessageBox.dismiss();
                }
            });
        } else {
            // With nothing connected, the dialog shows a connecting message whose one button
            // cancels by disconnecting the tapped device; connecting starts at once without
            // waiting for the dialog.
            JL_MessageBox.showConfirmation(v, getString(R.string.msg_device_is_connecting) + device.getName(),
                    getString(R.string.button_text_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mJLBluetoothRcsp.disconnectFromDevice(device);
                    JL_MessageBox.dismiss();
                }
            }, null, null);
            // The only place the retry counter is reset.
            mRetryCount = 0;
            connectToDeviceEx(device);
        }
    }

    /**
     * Counts retries after CONNECTION_FAILED since the last fresh connect.
     */
    private int mRetryCount = 0;
    private void connectToDeviceEx(BluetoothDevice device) {
        mCurrentDevice = device;
        // An unpaired classic device is paired first and connection continues in onBondStatus once
        // bonded; BLE devices skip pairing.
        if (!mJLBluetoothRcsp.isPaired(device) && !JL_BluetoothRcsp.isBleDevice(device)) {
            mJLBluetoothRcsp.pair(device);
            return;
        }

        mJLBluetoothRcsp.connectToDevice(device);
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback(){

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bLeEnabled) {
            super.onAdapterStatus(bEnabled, bLeEnabled);
            // Only an enable event acts; it toggles the scan like startDeviceDiscovery but does
            // not add profile-connected devices.
            if (bEnabled) {
                if (!mJLBluetoothRcsp.isScanning()) {
                    mDeviceListAdapter.clear();
                    mDeviceListAdapter.setConnectedDevice(mJLBluetoothRcsp.getConnectedDevice(), true);
                    mJLBluetoothRcsp.startScan();
                } else {
                    mJLBluetoothRcsp.stopScan();
                }
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            super.onBondStatus(device, status);

            if (!JL_BluetoothRcsp.deviceEquals(device, mCurrentDevice))
                return;

            // Checks the device's current bond state rather than the status argument.
            if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                mJLBluetoothRcsp.connectToDevice(device);
            }
        }

        @Override
        public void onDiscoveryStatus(boolean isBle, boolean isDiscovering) {
            super.onDiscoveryStatus(isBle, isDiscovering);
            // The progress bar is shown while isDiscovering is true, not based on isBle.
            if (isDiscovering) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDiscovery(final BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            // Each scan result goes to the adapter's addDiscoveredDevice.
            mDeviceListAdapter.addDiscoveredDevice(device);
        }

        @Override
        public void onConnection(final BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Every status updates the connected mark in the adapter; only CONNECTION_OK marks the
            // device connected.
            if (JL_BluetoothRcsp.CONNECTION_OK == status) {
                mDeviceListAdapter.setConnectedDevice(device, true);
                // Recorded so a disconnect soon after can be treated as an early drop.
                mLastConnectedTime = System.currentTimeMillis();
            } else if (JL_BluetoothRcsp.CONNECTION_FAILED == status) {
                mDeviceListAdapter.setConnectedDevice(device, false);
                // Retries a failed connection up to 10 times with a growing delay. mRetryCount is
                // incremented before the delay is computed, so the first retry waits 50 ms and the
                // tenth waits 500 ms. The eleventh failure shows the failure message. mRetryCount is
                // reset only when a new connection starts with no device already connected.
                if (mRetryCount++ < 10) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mJLBluetoothRcsp.connectToDevice(device);
                        }
                    }, 50*mRetryCount);
                } else {
                    // The message is anchored to the activity's currently focused view.
                    JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_device_connect_failed);
                }
            } else if (JL_BluetoothRcsp.CONNECTION_DISCONNECT == status) {
                mDeviceListAdapter.setConnectedDevice(device, false);
                // Reconnects after 100 ms if the last successful connection was under 3000 ms ago
                // or none was recorded. Example: connected at 10000, dropped at 12000 gives 2000 <
                // 3000, so reconnect; dropped at 14000 gives 4000, so the disconnected message
                // shows. With no connection recorded, now is stored, so drops within 3 s of the
                // first keep reconnecting.
                if ((System.currentTimeMillis()-mLastConnectedTime) < 3000 || 0 == mLastConnectedTime) {
                    if (0 == mLastConnectedTime)
                        mLastConnectedTime = System.currentTimeMillis();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mJLBluetoothRcsp.connectToDevice(device);
                        }
                    }, 100);
                } else {
                    JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_device_disconnected);
                }

            } else if (JL_BluetoothRcsp.CONNECTION_CONNECTING == status) {
                // While connecting, the device is marked not connected and a connecting message is
                // shown.
                mDeviceListAdapter.setConnectedDevice(device, false);
                JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(),
                        getString(R.string.msg_device_is_connecting) + device.getName());
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The JL_SmallWindowManager flag is true only between onResume and onPause of this
        // fragment.
        JL_SmallWindowManager.setInLightFragment(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        JL_SmallWindowManager.setInLightFragment(true);
    }

    @Override
    public int setModeIndex(int index) {
        // Ignores the index and returns 0.
        return 0;
    }

    @Override
    public String getInternalName() {
        // Fixed internal name for this mode.
        return "devlist.app";
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_device_list;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_device_list_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.device_list;
    }
}
