package com.jieli.bluetooth.speaker;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Part of the speaker stand-in (test scope only): the Android Bluetooth stack's side of pairing
 * and SDP with the stand-in's two speakers, which Robolectric's ShadowBluetoothDevice leaves out.
 * Bonding broadcasts BONDING and then BONDED, unpairing BOND_NONE (and the speaker can be paired
 * again), and an SDP fetch broadcasts ACTION_UUID with the speaker's UUIDs. Other devices keep
 * the plain shadow. Registered for every test in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class JL_SpeakerBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    private boolean isSpeaker() {
        String address = mDevice.getAddress();
        return JL_Speaker.BLE_ADDRESS.equals(address) || JL_Speaker.SPP_ADDRESS.equals(address);
    }

    @Implementation
    @Override
    protected boolean createBond() {
        if (!isSpeaker()) return super.createBond();
        setBondState(BluetoothDevice.BOND_BONDING);
        sendBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBondState(BluetoothDevice.BOND_BONDED);
                sendBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (!isSpeaker()) return super.removeBond();
        int previous = getBondState();
        setBondState(BluetoothDevice.BOND_NONE);
        sendBondState(BluetoothDevice.BOND_NONE, previous);
        return true;
    }

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        if (!isSpeaker()) return super.fetchUuidsWithSdp();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_UUID, getUuids()));
        return true;
    }

    private void sendBondState(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
