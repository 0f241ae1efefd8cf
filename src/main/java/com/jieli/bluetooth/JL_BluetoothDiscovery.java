/*
 * Runs classic (BRE) and BLE device scans on the adapter and keeps one list of the devices either
 * scan finds. The classic scan flag is not set by the start and stop calls but by the discovery
 * broadcasts the inner receiver gets. The BLE flag is set directly, and a BLE scan ends through
 * stopBLEScan or a delayed timer posted when it starts. Both paths report through
 * onDiscoveryStatus and onDiscovery, skip devices without a name, and add each device to the list
 * at most once. Starting a BLE scan stops a running classic scan and, on success, clears the list.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙扫描逻辑服务类
 */
class JL_BluetoothDiscovery extends JL_BluetoothAdapter {

    private final static String TAG = JL_BluetoothDiscovery.class.getSimpleName();

    /**
     * Used when startBLEScan gets a timeout of zero or less.
     */
    private final static long DISCOVERY_TIMEOUT = 8 * 1000;  // 默认蓝牙Ble扫描时间

    private boolean mIsBleScanning = false;
    private boolean mIsBreScanning = false;
    private int mBleScanCount = 0;  // counts BLE scans, so a timeout stops only its own scan

    private JL_BluetoothDiscoveryReceiver mBluetoothDiscoveryReceiver;

    /**
     * Shared by both paired-device getters, which refill it on every call.
     */
    private List<BluetoothDevice> mPairedDevices = new ArrayList<>();  // 绑定的设备
    private List<BluetoothDevice> mDiscoveredDevices = new ArrayList<>();  // 扫描到的设备

    JL_BluetoothDiscovery(Context context) {
        super(context);
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * 开始扫描蓝牙经典通道蓝牙设备。
     * 注意：可以通过注册蓝牙回调的方法来监听BRE扫描状态。
     *
     * @return 错误码。
     */
    public int startBREScan() {
        // The flag is set only when ACTION_DISCOVERY_STARTED arrives, so between a successful
        // start and that broadcast a second call also gets past this check.
        if (mIsBreScanning) {
            return 106;
        }
        // A discovery already running on the adapter is cancelled first, so that startDiscovery
        // starts a new one.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (!mBluetoothAdapter.startDiscovery()) {
            return 1;
        }
        return 0;
    }

    /**
     * 停止扫描蓝牙经典通蓝牙设备。
     *
     * @return 错误码。
     */
    public int stopBREScan() {
        // Relies on the broadcast-driven flag; before ACTION_DISCOVERY_STARTED arrives this
        // returns 0 without cancelling.
        if (!mIsBreScanning) {
            return 0;
        }
        if (!mBluetoothAdapter.cancelDiscovery()) {
            return 1;
        }
        return 0;
    }

    private int registerReceiver() {
        if (mBluetoothDiscoveryReceiver == null) {
            mBluetoothDiscoveryReceiver = new JL_BluetoothDiscoveryReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mBluetoothDiscoveryReceiver, filter);
        }
        return 0;
    }

    private int unregisterReceiver() {
        if (mBluetoothDiscoveryReceiver != null) {
            mContext.unregisterReceiver(mBluetoothDiscoveryReceiver);
            mBluetoothDiscoveryReceiver = null;
        }
        return 0;
    }

    /**
     * 开始扫描蓝牙Ble通道蓝牙设备。默认8000毫秒的扫描时间。
     * 注意：可以通过注册蓝牙回调的方法来监听Ble扫描状态。
     *
     * @return 错误码。
     */
    public int startBLEScan() {
        // 0 selects the default timeout of 8000 ms.
        return startBLEScan(0);
    }

    /**
     * 开始扫描蓝牙Ble通道蓝牙设备。默认8000毫秒的扫描时间。
     * 1、注意：可以通过注册蓝牙回调的方法来监听Ble扫描状态。
     * 2、注意：可以搜索Ble也可以搜索使用Ble通道连接的蓝牙经典设备。
     *
     * @param timeout 扫描超时时间，如果小于等于0，表示使用默认的扫描超时时间。
     * @return 错误码。
     */
    public int startBLEScan(long timeout) {
        if (!isEnabled()) {
            return 105;
        }
        if (mIsBleScanning) {
            return 106;
        }
        if (mIsBreScanning) {
            // Its result is ignored; mIsBreScanning is cleared later by the
            // ACTION_DISCOVERY_FINISHED broadcast.
            stopBREScan();
        }
        if (timeout <= 0) {
            timeout = DISCOVERY_TIMEOUT;
        }
        // The stop timer is posted before the scan starts; if the scan fails, or a later scan has
        // started since, the timer still fires but does nothing.
        final int scan = ++mBleScanCount;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread with
        // one, and the timer runs on that thread. Example: scan 1 (count 1) is stopped at 3 s and
        // scan 2 (count 2) starts at 5 s; scan 1's timer fires at 8 s, sees 1 != 2 and leaves scan
        // 2 running until its own timer at 13 s.
        boolean result = new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsBleScanning && scan == mBleScanCount) {
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    mIsBleScanning = false;
                    onDiscoveryStatus(true, false);
                }
            }
        }, timeout);
        if (!result) {
            return 1;
        }
        // Started is reported before startLeScan so listeners see it first; a failed start is
        // followed at once by a matching stopped notice.
        onDiscoveryStatus(true, true);
        result = mBluetoothAdapter.startLeScan(leScanCallback);
        if (!result) {
            onDiscoveryStatus(true, false);
            return 1;
        }
        // The list is cleared only after a successful start.
        mDiscoveredDevices.clear();
        mIsBleScanning = true;
        return 0;
    }

    /**
     * 停止扫描蓝牙BLE通蓝牙设备。
     *
     * @return 错误码。
     */
    public int stopBLEScan() {
        if (!mIsBleScanning) {
            return 0;
        }
        // The flag is cleared before stopping, so a timer still pending finds it false and does
        // nothing.
        mIsBleScanning = false;
        mBluetoothAdapter.stopLeScan(leScanCallback);
        onDiscoveryStatus(true, false);
        return 0;
    }

    /**
     * 判断蓝牙Ble扫描是否进行中。
     *
     * @return True：扫描中，False：停止扫描。
     */
    public boolean isBleScanning() {
        return mIsBleScanning;
    }

    /**
     * 判断蓝牙经典扫描是否进行中。
     *
     * @return True：扫描中，False：停止扫描。
     */
    public boolean isBreScanning() {
        return mIsBreScanning;
    }

    /**
     * 判断蓝牙扫描状态。
     *
     * @return True：扫描中，False：停止扫描。
     */
    public boolean isScanning() {
        return (mIsBreScanning || mIsBleScanning);
    }

    /**
     * 获取已经配对的设备。
     *
     * @return 已配对的设备。
     */
    public List<BluetoothDevice> getPairedDevices() {
        // Both paired-device getters fill the same list and return a copy of it, so a later call
        // leaves a list the caller holds as it was.
        mPairedDevices.clear();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice dev : pairedDevices) {
            mPairedDevices.add(dev);
        }
        // A copy is returned, so callers cannot change the shared list.
        return new ArrayList<>(mPairedDevices);
    }

    /**
     * 获取已经配对的BLE设备。
     *
     * @return 已配对的BLE设备。
     */
    public List<BluetoothDevice> getPairedBLEDevices() {
        mPairedDevices.clear();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice dev : pairedDevices) {
            int type = dev.getType();
            // Dual-mode devices count as BLE as well.
            if (type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                mPairedDevices.add(dev);
            }
        }
        return new ArrayList<>(mPairedDevices);
    }

    /**
     * 获取扫描到的设备。
     *
     * @return 扫描到的设备列表。
     */
    public List<BluetoothDevice> getDiscoveredDevices() {
        // A copy, so later scan results do not change a list the caller already holds.
        return new ArrayList<>(mDiscoveredDevices);
    }

    private class JL_BluetoothDiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(actionStr)) {
                mIsBreScanning = true;
                onDiscoveryStatus(false, true);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(actionStr)) {
                mIsBreScanning = false;
                onDiscoveryStatus(false, false);

            } else if (BluetoothDevice.ACTION_FOUND.equals(actionStr)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // LE-only devices are left to the BLE scan callback, and devices without a name
                // are skipped.
                if (dev.getType() != BluetoothDevice.DEVICE_TYPE_LE &&
                        !TextUtils.isEmpty(dev.getName())) {
                    addDiscoveredDevice(dev);
                    onDiscovery(dev, null);
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            /* Only report devices that have a name */
            if (!TextUtils.isEmpty(device.getName())) {
                addDiscoveredDevice(device);
                // onDiscovery is called for every sighting, including repeats, though the list
                // keeps each device once.
                onDiscovery(device, scanRecord);
            }
        }
    };

    private void addDiscoveredDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice.equals, which compares addresses, so a device seen by both
        // scans or advertising many times is listed once.
        if (!mDiscoveredDevices.contains(device)) {
            mDiscoveredDevices.add(device);
        }
    }
}
