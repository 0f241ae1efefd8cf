package com.jieli.bluetooth.speaker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

/**
 * Part of the speaker stand-in (test scope only): the Android Bluetooth stack's side of the
 * hands-free (HFP) link with the stand-in's dual-mode speaker, which Robolectric's
 * ShadowBluetoothHeadset connects without a word. Connecting broadcasts CONNECTING and then
 * CONNECTED, disconnecting DISCONNECTED. Other devices keep the plain shadow. Registered for every
 * test in robolectric.properties.
 */
@Implements(BluetoothHeadset.class)
public class JL_SpeakerBluetoothHeadset extends ShadowBluetoothHeadset {

    @Implementation
    @Override
    protected boolean connect(BluetoothDevice device) {
        boolean started = super.connect(device);
        if (started && JL_Speaker.BLE_ADDRESS.equals(device.getAddress())) {
            sendState(device, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED);
            sendState(device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING);
        }
        return started;
    }

    @Implementation
    @Override
    protected boolean disconnect(BluetoothDevice device) {
        boolean started = super.disconnect(device);
        if (started && JL_Speaker.BLE_ADDRESS.equals(device.getAddress())) {
            // This goes straight from CONNECTED to DISCONNECTED, where Android's headset profile
            // broadcasts DISCONNECTING first.
            sendState(device, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
        }
        return started;
    }

    private static void sendState(BluetoothDevice device, int state, int previous) {
        JL_Speaker.sendProfileState(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, state, previous);
    }
}
