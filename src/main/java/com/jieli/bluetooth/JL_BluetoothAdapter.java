/*
 * Wraps the platform's default Bluetooth adapter and reports adapter on/off through the base
 * class's onAdapterStatus. The constructor registers a receiver for adapter state changes, and
 * finalize unregisters it. enable reports at once when the adapter is already on or the request is
 * refused. Otherwise it leaves the report to the receiver when the state change arrives. Each
 * report carries the last BLE flag computed by hasBle or enable from the package manager's feature
 * list.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

class JL_BluetoothAdapter extends JL_BluetoothBase {
    BluetoothAdapter mBluetoothAdapter = null;
    private JL_BluetoothAdapterReceiver mBluetoothAdapterReceiver;
    /**
     * Stays false until hasBle or enable runs, so status reports sent before then carry false.
     */
    private boolean mHasBle = false;

    /**
     * 构造
     *
     * @param context context used to register the adapter receiver
     */
    JL_BluetoothAdapter(Context context) {
        super(context);
        // Null on a device without Bluetooth; enable, disable, isEnabled and getRemoteDevice check
        // this.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 注册适配器广播接收器
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        // 反注册适配器广播接收器
        unregisterReceiver();
        super.finalize();
    }

    private int registerReceiver() {
        // The null check keeps a repeated call from registering twice; unregisterReceiver resets
        // the field to null, so a later registration works again.
        if (null == mBluetoothAdapterReceiver) {
            mBluetoothAdapterReceiver = new JL_BluetoothAdapterReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothAdapterReceiver, intentFilter);
        }
        return 0;
    }

    private int unregisterReceiver() {
        if (null != mBluetoothAdapterReceiver) {
            mContext.unregisterReceiver(mBluetoothAdapterReceiver);
            mBluetoothAdapterReceiver = null;
        }
        return 0;
    }

    public boolean hasBle() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHasBle = false;
        } else {
            mHasBle = true;
        }

        return mHasBle;
    }

    public boolean enable() {

        // A missing context or adapter is reported as off, with the BLE flag as last computed.
        if (null == mContext || null == mBluetoothAdapter) {
            onAdapterStatus(false, mHasBle);
            return false;
        }

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHasBle = false;
        } else {
            mHasBle = true;
        }

        if (mBluetoothAdapter.isEnabled()) {
            // 当蓝牙已打开完成时
            onAdapterStatus(true, mHasBle);
        } else {
            if (!mBluetoothAdapter.enable()) {
                onAdapterStatus(false, mHasBle);
            }
        }

        // True means the adapter was already on or the request was made, not that it is on now; a
        // refused enable reports off and still returns true.
        return true;
    }

    public int disable() {
        // Nothing is done when Bluetooth is off or there is no adapter; 1 is returned only when
        // the platform refuses to disable.
        if (isEnabled()) {
            if (!mBluetoothAdapter.disable()) {
                return 1;
            }
        }

        return 0;
    }

    public boolean isEnabled() {

        if (null == mContext || null == mBluetoothAdapter) {
            return false;
        }

        return mBluetoothAdapter.isEnabled();
    }

    public BluetoothDevice getRemoteDevice(String address) {
        // Null without Bluetooth hardware.
        return null == mBluetoothAdapter ? null : mBluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Reverses the order of the colon-separated groups while keeping each group's characters, so
     * "AA:BB:CC" becomes "CC:BB:AA". An address without colons comes back unchanged.
     */
    public String exchangeBluetoothAddress(String address) {
        String reversedAddress = "";
        String[] groups = address.split(":");
        for (int i = groups.length; i > 0; --i) {
            reversedAddress += groups[i - 1];
            if (i != 1) {
                reversedAddress += ":";
            }
        }
        return reversedAddress;
    }

    private class JL_BluetoothAdapterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The current adapter state is read instead of the intent's extra, so the
                // turning-on and turning-off states send no report.
                if (BluetoothAdapter.STATE_OFF == mBluetoothAdapter.getState()) {
                    onAdapterStatus(false, mHasBle);
                } else if (BluetoothAdapter.STATE_ON == mBluetoothAdapter.getState()) {
                    onAdapterStatus(true, mHasBle);
                }
            }
        }
    }
}
