/*
 * Tests how JL_BluetoothRcsp is obtained, how it finds and links to the speaker, and how it
 * refuses calls, using the simulated speaker and Bluetooth stack that JL_RcspTestBase sets up.
 * Each test drives the singleton mRcsp and then waits on what the registered Events callback
 * records, such as found devices, connection states and A2DP states, because those results arrive
 * on the main looper rather than as return values. A return of 0 marks a call as accepted; each
 * other code asserted here is the one the library gives for that refused case.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;
import java.util.UUID;

public class JL_RcspConnectionTest extends JL_RcspTestBase {

    @Test
    public void instantiatesDirectlyAndThroughTheService() throws Exception {
        // The singleton built in startApp is handed back by a second instantiate call, rather than
        // a new one.
        assertSame(mRcsp, JL_BluetoothRcsp.instantiate(mApp));
        // Used right after it is made, before its worker thread has run.
        forgetInstance();
        JL_BluetoothRcsp.instantiate(mApp).cleanCommandCache();

        // Clears the singleton again so the second way of making it, by binding to the service,
        // starts from nothing.
        forgetInstance();
        JL_BluetoothRcspService service = Robolectric.setupService(JL_BluetoothRcspService.class);
        // Robolectric answers a bindService for this component with the service's own binder, so
        // the bind made by the library reaches a real JL_BluetoothRcspService.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, JL_BluetoothRcspService.class), service.onBind(null));
        // A one-slot array, because the anonymous listener may only write into an effectively
        // final variable.
        final JL_BluetoothRcsp[] instance = new JL_BluetoothRcsp[1];
        // The call returns 0 at once; the instance only comes through onInstantiated later.
        assertEquals(0, JL_BluetoothRcsp.instantiate(mApp, new JL_BluetoothRcsp.OnBluetoothRcspInstListener() {
            public void onInstantiated(JL_BluetoothRcsp bluetoothRcsp) {
                instance[0] = bluetoothRcsp;
            }
        }));
        // Runs the queued main-looper work, which includes the service connection and so the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener's instance and the one instantiate now returns must be the same object.
        assertSame(JL_BluetoothRcsp.instantiate(mApp), instance[0]);
    }

    @Test
    public void scansOverBleAndClassic() {
        // Type 2 is expected to give 111, where the BLE and BRE types give 0.
        assertEquals(111, mRcsp.setScanType(2));
        assertEquals(0, mRcsp.setScanType(JL_BluetoothRcsp.SCAN_TYPE_BLE));
        assertEquals(0, mRcsp.startScan());
        mSpeaker.advertise();
        await(new Condition() {
            public boolean holds() {
                // The scan only counts as working once onDiscovery has reported the speaker's BLE
                // device.
                return mEvents.found.contains(mSpeaker.getDevice());
            }
        });
        assertTrue(mRcsp.getDiscoveredDevices().contains(mSpeaker.getDevice()));
        assertEquals(0, mRcsp.stopScan());

        // Emptied so that the classic scan's wait cannot be satisfied by an entry left from the
        // BLE scan.
        mEvents.found.clear();
        mRcsp.setScanType(JL_BluetoothRcsp.SCAN_TYPE_BRE);
        assertEquals(0, mRcsp.startScan());
        // A classic scan reports getSppDevice(), which is a different BluetoothDevice from the one
        // found over BLE.
        mSpeaker.advertise();
        await(new Condition() {
            public boolean holds() {
                return mEvents.found.contains(mSpeaker.getSppDevice());
            }
        });
        assertTrue(mRcsp.getDiscoveredDevices().contains(mSpeaker.getSppDevice()));
    }

    @Test
    public void connectsOverBleAndDisconnects() {
        connect(mSpeaker.getDevice());
        assertSame(mSpeaker.getDevice(), mRcsp.getConnectedDevice());
        Answer answer = new Answer();
        mRcsp.setVolume(22, answer);
        assertOk(answer);
        // Reading CVOL back through an attribute query shows the speaker itself now holds 22, not
        // just that the command was answered.
        assertEquals(22, attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));

        assertEquals(0, mRcsp.disconnectFromDevice(mSpeaker.getDevice()));
        await(new Condition() {
            public boolean holds() {
                // The suite treats connection state 2 as the link being gone; getConnectedDevice
                // must then be null.
                return mEvents.connections.contains(2);
            }
        });
        assertNull(mRcsp.getConnectedDevice());
    }

    @Test
    public void connectsOverSppAndDisconnects() {
        connect(mSpeaker.getSppDevice());
        assertSame(mSpeaker.getSppDevice(), mRcsp.getConnectedDevice());
        Answer answer = new Answer();
        mRcsp.setVolume(9, answer);
        assertOk(answer);
        assertEquals(9, attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));

        // The speaker's classic audio, as the stack reports it.
        assertEquals(0, mRcsp.connectByA2dp(mSpeaker.getSppDevice()));
        // Drops the classic profiles; the wait below needs exactly connecting, connected,
        // disconnected in that order, so a missing, repeated or extra A2DP state fails it.
        assertEquals(0, mRcsp.disconnectFromBreProfiles(mSpeaker.getSppDevice()));
        await(new Condition() {
            public boolean holds() {
                return mEvents.a2dp.equals(Arrays.asList(BluetoothProfile.STATE_CONNECTING,
                        BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED));
            }
        });

        assertEquals(0, mRcsp.disconnectFromDevice(mSpeaker.getSppDevice()));
        await(new Condition() {
            public boolean holds() {
                return mEvents.connections.contains(2);
            }
        });
        assertNull(mRcsp.getConnectedDevice());
    }

    @Test
    public void reportsAConnectRefusedAtOnceAsFailed() throws Exception {
        // An SPP link of the SDK's own to the speaker is still being set up: the serial connect
        // is refused (112) before anything is sent.
        ShadowBluetoothSocket link = shadowOf(mSpeaker.getSppDevice().createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        link.blockConnect();
        // Both calls are accepted with 0 even though the socket cannot connect; the refusal shows
        // up later as connection state 1.
        assertEquals(0, mRcsp.connectSPPDevice(mSpeaker.getSppDevice()));
        assertEquals(0, mRcsp.connectToDevice(mSpeaker.getSppDevice()));
        await(new Condition() {
            public boolean holds() {
                return mEvents.connections.contains(1);
            }
        });
        // No device may count as connected after the refused attempt.
        assertNull(mRcsp.getConnectedDevice());
        // Releases the block set above.
        link.unblockConnect();
    }

    @Test
    public void refusesWithoutLinkOrModeIndexOrWhenSwitchedOff() {
        Answer answer = new Answer();
        // With no link, the command is not sent and its status arrives through the Answer as {5,
        // 0}.
        mRcsp.addVolume(answer);
        assertArrayEquals(new int[]{5, 0}, result(answer));
        // Disconnecting a device that is not connected returns 0x71.
        assertEquals(0x71, mRcsp.disconnectFromDevice(mSpeaker.getDevice()));

        // No mode index has been set at this point; 0x66 and 102 are the same value, so the
        // browse, play, radio, line-in and USB calls below all refuse alike.
        JL_BluetoothRcspDeviceMusic.JL_DevicePath root = mRcsp.getDeviceRootPath(0);
        assertEquals(0x66, mRcsp.getDirFiles(root, 20, false, null));
        assertEquals(0x66, mRcsp.deviceMusicPlayFile(root, null));
        assertEquals(102, mRcsp.radioPlay(null));
        assertEquals(102, mRcsp.lineinPlay(null));
        assertEquals(102, mRcsp.udiskPlay(null));

        // With the BLE device linked, a second link to the SPP device is refused with 0x70, and
        // disconnecting that unlinked device gives 0x71, as it does with no link at all.
        connect(mSpeaker.getDevice());
        assertEquals(0x70, mRcsp.connectToDevice(mSpeaker.getSppDevice()));
        assertEquals(0x71, mRcsp.disconnectFromDevice(mSpeaker.getSppDevice()));

        // After setState(false), calls return 12; as getDirFiles shows, setting the mode index
        // afterwards does not lift that.
        mRcsp.setState(false);
        assertEquals(12, mRcsp.setVolume(3, null));
        mRcsp.setDeviceMusicModeIndex((byte) 1);
        assertEquals(12, mRcsp.getDirFiles(root, 20, false, null));
    }
}
