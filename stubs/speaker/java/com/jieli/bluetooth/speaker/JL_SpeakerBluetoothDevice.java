package com.jieli.bluetooth.speaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the speaker stand-in (test scope only): the Android Bluetooth stack's side of pairing
 * and SDP with the stand-in's two speakers, which Robolectric's ShadowBluetoothDevice leaves out.
 * Bonding broadcasts BONDING and then BONDED and adds the speaker to the adapter's bonded devices,
 * unpairing broadcasts BOND_NONE and removes it (and the speaker can be paired again), and an SDP
 * fetch broadcasts ACTION_UUID with the speaker's UUIDs. Other devices keep the plain shadow. Registered for every test in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class JL_SpeakerBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    @Override
    protected boolean createBond() {
        if (!JL_Speaker.isSpeaker(mDevice)) return super.createBond();
        // Any speaker goes through BONDING again here, even one already bonded or bonding, and
        // pairing never fails; Android's createBond returns false for a device that is not in
        // BOND_NONE.
        setBondState(BluetoothDevice.BOND_BONDING);
        sendBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBondState(BluetoothDevice.BOND_BONDED);
                setBonded(true);
                sendBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (!JL_Speaker.isSpeaker(mDevice)) return super.removeBond();
        int previous = getBondState();
        setBondState(BluetoothDevice.BOND_NONE);
        setBonded(false);
        sendBondState(BluetoothDevice.BOND_NONE, previous);
        return true;
    }

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        if (!JL_Speaker.isSpeaker(mDevice)) return super.fetchUuidsWithSdp();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_UUID, getUuids()));
        return true;
    }

    /** Adds the speaker to the adapter's bonded devices, or removes it. */
    private void setBonded(boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) devices.add(mDevice);
        else devices.remove(mDevice);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(devices);
    }

    private void sendBondState(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
