package com.jieli.bluetooth.speaker;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the speaker stand-in (test scope only): the Android Bluetooth stack's side of the A2DP
 * link with the stand-in's two speakers, which Robolectric's ShadowBluetoothA2dp cannot connect.
 * Connecting broadcasts CONNECTING and then CONNECTED, disconnecting DISCONNECTED. Other devices
 * keep the real proxy's answer. Registered for every test in robolectric.properties.
 */
@Implements(BluetoothA2dp.class)
public class JL_SpeakerBluetoothA2dp extends ShadowBluetoothA2dp {

    @RealObject
    private BluetoothA2dp mA2dp;

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        if (!JL_Speaker.isSpeaker(device)) {
            return Shadow.directlyOn(mA2dp, BluetoothA2dp.class, "connect", ClassParameter.from(BluetoothDevice.class, device));
        }
        // The real call only starts the link and broadcasts later; here both states go out before
        // it returns.
        sendState(device, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED);
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        sendState(device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        if (!JL_Speaker.isSpeaker(device)) {
            return Shadow.directlyOn(mA2dp, BluetoothA2dp.class, "disconnect", ClassParameter.from(BluetoothDevice.class, device));
        }
        removeDevice(device);
        sendState(device, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    private static void sendState(BluetoothDevice device, int state, int previous) {
        JL_Speaker.sendProfileState(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device, state, previous);
    }
}
