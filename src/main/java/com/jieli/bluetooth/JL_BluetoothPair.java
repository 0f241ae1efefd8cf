/*
 * Pairs and unpairs classic Bluetooth devices and forwards bond-state broadcasts to onBondStatus
 * in the parent chain. The receiver is registered on the context in the constructor and
 * unregistered only when the object is finalized, so bond events arrive for the object's whole
 * life. pair only starts bonding and returns at once; the final state arrives later through the
 * receiver.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 蓝牙配对
 */
class JL_BluetoothPair extends JL_BluetoothDiscovery {

    private static final String TAG = JL_BluetoothPair.class.getSimpleName();

    private JL_BluetoothPairReceiver mBluetoothPairReceiver;

    JL_BluetoothPair(Context context) {
        super(context);
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * 配对设备；结果通过onBondStatus回调。
     *
     * @return 0 when bonding has started, 101 for a null device, 1 when it could not start.
     */
    public int pair(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        log(TAG, "pair: " + device.getAddress());
        // createBond only starts the bond: a false result maps to error 1, and true means the
        // request is under way, not that the devices are bonded yet.
        if (!device.createBond()) {
            return 1;
        }
        return 0;
    }

    /**
     * 取消配对
     *
     * @return 0 when the bond is removed or there was none, 101 for a bad address, 1 on failure.
     */
    public int unPair(String address) {
        if (null == address || !android.bluetooth.BluetoothAdapter.checkBluetoothAddress(address)) {
            return 101;
        }
        BluetoothDevice device = getRemoteDevice(address);
        // An unknown device, or one with no bond, counts as already unpaired, so 0 is returned
        // without calling removeBond.
        if (null == device || device.getBondState() == BluetoothDevice.BOND_NONE) {
            return 0;
        }
        try {
            // removeBond is hidden from apps, so it is reached by reflection.
            Object removed = device.getClass().getMethod("removeBond").invoke(device);
            // The reflected call returns an Object; only a Boolean true counts as success, so null
            // or false gives 1.
            return Boolean.TRUE.equals(removed) ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public boolean isPaired(BluetoothDevice device) {
        return null != device && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    private int registerReceiver() {
        // The null check keeps a second call from registering a second receiver on the same
        // context.
        if (null == mBluetoothPairReceiver) {
            mBluetoothPairReceiver = new JL_BluetoothPairReceiver();
            mContext.registerReceiver(mBluetoothPairReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        return 0;
    }

    private int unregisterReceiver() {
        if (null != mBluetoothPairReceiver) {
            mContext.unregisterReceiver(mBluetoothPairReceiver);
            mBluetoothPairReceiver = null;
        }
        return 0;
    }

    private class JL_BluetoothPairReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state extra falls back to BOND_NONE, so the listener then sees the
                // device as unbonded.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                onBondStatus(device, state);
            }
        }
    }
}
