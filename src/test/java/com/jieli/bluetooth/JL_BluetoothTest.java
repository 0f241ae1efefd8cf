/*
 * Each test drives a single JL_Bluetooth through the shadow adapter, devices, GATT objects and
 * sockets. The far side is played by firing broadcasts and simulated callbacks. The test then
 * checks the int code each call returns and the ordered list of events the registered callback
 * records. Work posted to the main looper runs via idle(); events produced on other threads are
 * waited for by await's polling. Codes are compared as the bare numbers the tests expect: 0 where
 * the call is accepted, other values for the refusals each case sets up.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Job 12: JL_Bluetooth on Robolectric's Bluetooth shadows; the test plays the host and the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothTest {
    /**
     * Full 128-bit UUIDs built from 16-bit short forms; 2902 is the standard client characteristic
     * configuration descriptor.
     */
    private static final UUID SERVICE = uuid("ae00"), WRITE = uuid("ae01"), NOTIFY = uuid("ae02"), CCC = uuid("2902");
    private static final int LE = BluetoothDevice.DEVICE_TYPE_LE, CLASSIC = BluetoothDevice.DEVICE_TYPE_CLASSIC;

    /**
     * Synchronized because SPP and connection callbacks arrive on threads other than the test
     * thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private ShadowBluetoothAdapter adapter;
    private BluetoothA2dp a2dp;
    private JL_Bluetooth bluetooth;

    private final JL_BluetoothCallback callback = new JL_BluetoothCallback() {
        // Each callback joins its name and arguments with spaces into one event string. expect
        // compares the whole list in order, so any extra or missing event fails the test.
        void on(Object... parts) { events.add(TextUtils.join(" ", parts)); }
        public void onDiscoveryStatus(boolean ble, boolean on) { on("scan", ble, on); }
        public void onDiscovery(BluetoothDevice d, byte[] data) { on("found", d.getName()); }
        public void onBondStatus(BluetoothDevice d, int s) { on("bond", s); }
        public void onDeviceUuidsDiscovery(BluetoothDevice d, ParcelUuid[] u) { on("uuids", u.length); }
        public void onBleConnection(BluetoothDevice d, int s) { on("ble", s); }
        public void onBleServiceDiscovery(BluetoothDevice d, int s, List<BluetoothGattService> l) {
            on("services", s, l.get(0).getUuid());
        }
        public void onBleNotificationStatus(BluetoothDevice d, boolean on) { on("notify", on); }
        public void onBleDataBlockChanged(BluetoothDevice d, int block, int s) { on("block", block, s); }
        public void onBleDataNotification(BluetoothDevice d, byte[] b) { on("data", Arrays.toString(b)); }
        public void onBleWriteStatus(BluetoothDevice d, byte[] b, int s) { on("written", b.length, s); }
        public void onHfpStatus(BluetoothDevice d, int s) { on("hfp", s); }
        public void onA2dpStatus(BluetoothDevice d, int s) { on("a2dp", s); }
        public void onSppConnection(BluetoothDevice d, int s) { on("spp", s); }
        public void onSppDataNotification(BluetoothDevice d, byte[] b) { on("spp data", Arrays.toString(b)); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // Headset and A2DP proxies are supplied so the class has profile proxies to work with. The
        // A2DP proxy is kept in a field so a test can mark a device as already connected.
        adapter.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        adapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        bluetooth = new JL_Bluetooth(app);
        bluetooth.registerBluetoothCallback(callback);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(int number, String name, int type) {
        // Each number gives its own address, for example 5 gives 00:11:22:33:44:15.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + (10 + number));
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private void broadcast(Intent intent, BluetoothDevice device) {
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Running the looper right away lets the receivers handle the broadcast before the next
        // line.
        idle();
    }

    private void expect(String... sequence) {
        assertEquals(Arrays.asList(sequence), events);
    }

    private void await(String event) throws InterruptedException {
        // Polls for up to 5 seconds, running the main looper each round, then fails and prints the
        // events seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (events.contains(event)) return;
            Thread.sleep(10);
        }
        fail("no " + event + " in " + events);
    }

    @Test
    public void bleScanReportsNamedDevicesAndStopsAfterTimeout() {
        assertEquals(0, bluetooth.startBLEScan());
        // A second start while a scan is running returns 106.
        assertEquals(106, bluetooth.startBLEScan());
        BluetoothAdapter.LeScanCallback scan = adapter.getSingleLeScanCallback();
        scan.onLeScan(device(1, "Box", LE), 0, new byte[0]);
        scan.onLeScan(device(2, null, LE), 0, new byte[0]);
        // Only "Box" is reported; the device without a name is dropped. After 8 seconds the scan
        // ends on its own and removes its LE callback.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        expect("scan true true", "found Box", "scan true false");
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        adapter.setEnabled(false);
        // With the adapter off, starting a scan returns 105.
        assertEquals(105, bluetooth.startBLEScan());
    }

    @Test
    public void bleScanStartedAgainRunsItsOwnTime() {
        assertEquals(0, bluetooth.startBLEScan());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, bluetooth.stopBLEScan());
        assertEquals(0, bluetooth.startBLEScan());
        // Started at 0 s, stopped and restarted at 5 s. At 10 s the first scan's 8 s timeout would
        // have fired, yet the scan is still on, so stopping cancelled that timeout. The restarted
        // scan ends at 13 s, 8 s after its own start.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS); // the first scan's 8 s are over
        assertTrue(bluetooth.isBleScanning());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(bluetooth.isBleScanning());
        expect("scan true true", "scan true false", "scan true true", "scan true false");
    }

    @Test
    public void classicScanFollowsDiscoveryBroadcasts() {
        assertEquals(0, bluetooth.startBREScan());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED), null);
        // Once discovery has started, a second start returns 106.
        assertEquals(106, bluetooth.startBREScan());
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device(3, "Box", CLASSIC));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device(4, "Le", LE));
        assertEquals(0, bluetooth.stopBREScan());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
        // The LE-type device "Le" found during classic discovery is not reported. The scan on/off
        // events follow the discovery broadcasts, not the start and stop calls.
        expect("scan false true", "found Box", "scan false false");
    }

    @Test
    public void pairBondsAndUnpairRemovesTheBond() {
        BluetoothDevice box = device(5, "Box", CLASSIC);
        assertEquals(101, bluetooth.pair(null));
        // Makes the shadow's createBond succeed, so pair returns 0. The bond event itself only
        // comes from the broadcast.
        shadowOf(box).setCreatedBond(true);
        assertEquals(0, bluetooth.pair(box));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED), box);
        expect("bond " + BluetoothDevice.BOND_BONDED);
        assertTrue(bluetooth.isPaired(box));

        assertEquals(0, bluetooth.unPair(box.getAddress()));
        assertFalse(bluetooth.isPaired(box));
        // An unparseable address returns 101.
        assertEquals(101, bluetooth.unPair("not an address"));
    }

    /** Connects to a speaker with a write and a notify characteristic and discovers them. */
    private BluetoothGatt connectBle(BluetoothDevice box) {
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // Runs when the GATT object is created, giving it the service to discover and letting the
        // notify characteristic be enabled.
        shadowOf(box).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
        });
        assertEquals(0, bluetooth.connectBLEDevice(box));
        // A second connect while the first is pending returns 112.
        assertEquals(112, bluetooth.connectBLEDevice(box));
        shadowOf(box).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(0, bluetooth.discoverBLEDeviceServices(box));
        idle();
        return shadowOf(box).getBluetoothGatts().get(0);
    }

    @Test
    public void bleConnectDiscoversServicesAndDisconnects() {
        BluetoothDevice box = device(6, "Box", LE);
        assertEquals(101, bluetooth.connectBLEDevice(null));
        connectBle(box);
        // Connecting to a device that is already connected returns 107.
        assertEquals(107, bluetooth.connectBLEDevice(box));

        assertEquals(0, bluetooth.disconnectBLEDevice(box));
        shadowOf(box).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        expect("ble 0", "services 0 " + SERVICE, "ble 2");
        // After the disconnect event, discovering services or disconnecting again returns 108.
        assertEquals(108, bluetooth.discoverBLEDeviceServices(box));
        assertEquals(108, bluetooth.disconnectBLEDevice(box));
    }

    @Test
    public void bleNotificationIsEnabledAndDelivered() {
        BluetoothDevice box = device(7, "Box", LE);
        // Before any connection this returns 108.
        assertEquals(108, bluetooth.enableBLEDeviceNotification(box, SERVICE, NOTIFY));
        BluetoothGatt gatt = connectBle(box);
        // CCC is a descriptor, not a characteristic of the service, so the call returns 109.
        assertEquals(109, bluetooth.enableBLEDeviceNotification(box, SERVICE, CCC));
        assertEquals(0, bluetooth.enableBLEDeviceNotification(box, SERVICE, NOTIFY));
        idle();
        // Enabling notification writes the enable value to the notify characteristic's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        notify.setValue(new byte[]{1, 2, 3});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertTrue(events.containsAll(Arrays.asList("notify true", "data [1, 2, 3]")));
    }

    @Test
    public void bleWriteIsSplitIntoBlocksOfTheNegotiatedSize() {
        BluetoothDevice box = device(8, "Box", LE);
        // Setting the block size before a connection returns 113.
        assertEquals(113, bluetooth.setBleDataBlockSize(box, 182));
        BluetoothGatt gatt = connectBle(box);
        assertEquals(0, bluetooth.setBleDataBlockSize(box, 182));
        idle();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final List<Integer> blocks = new ArrayList<>();
        final BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
        // The wrapper records each block as it is written, then forwards it to the class's own
        // callback so the queue moves on.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                blocks.add(c.getValue().length);
                sent.write(c.getValue(), 0, c.getValue().length);
                sdk.onCharacteristicWrite(g, c, status);
            }
        });
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(109, bluetooth.writeDataToBLEDevice(box, SERVICE, CCC, data));
        assertEquals(101, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, null));
        assertEquals(0, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, data));
        // 200 bytes with a 182-byte block size go out as 182 + 18. The callback gets one "written"
        // event for the whole 200 bytes, not one per block.
        assertEquals(Arrays.asList(182, 18), blocks);
        assertArrayEquals(data, sent.toByteArray());
        expect("ble 0", "services 0 " + SERVICE, "block 182 0", "written 200 0");
    }

    @Test
    public void bleConnectionCallbackWaitsWhileTheAppHoldsTheConnectionLock() throws Exception {
        final BluetoothDevice box = device(12, "Box", LE);
        assertEquals(0, bluetooth.connectBLEDevice(box));
        Thread stack = new Thread(() -> shadowOf(box).simulateGattConnectionChange(
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        // The thread delivering STATE_CONNECTED must still be blocked after 300 ms, so the
        // connection callback waits on this same monitor.
        synchronized (bluetooth) { // as connectBLEDevice, disconnectBLEDevice and getConnectedDevices do
            stack.start();
            stack.join(300);
            assertTrue(stack.isAlive());
        }
        stack.join();
        // Once the lock is released, the delivery finishes and the device is listed as connected.
        assertEquals(Collections.singletonList(box), bluetooth.getConnectedDevices());
    }

    @Test
    public void bleWriteThatFailsOrIsRefusedEndsAndFreesTheQueue() {
        BluetoothDevice box = device(13, "Box", LE);
        final BluetoothGatt gatt = connectBle(box);
        final BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
        final int[] firstBlock = {BluetoothGatt.GATT_SUCCESS, 0}; // its status; 1 refuses the blocks after it
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Each write's blocks take the flags set before that write; after the first block
                // both flags go back to success.
                shadowOf(gatt).setWriteCharacteristicResult(firstBlock[1]);
                sdk.onCharacteristicWrite(g, c, firstBlock[0]);
                firstBlock[0] = BluetoothGatt.GATT_SUCCESS;
                firstBlock[1] = 0;
            }
        });
        // With no block size set, the write is split into 20-byte blocks.
        byte[] data = new byte[45]; // blocks of 20, 20 and 5 bytes
        firstBlock[0] = BluetoothGatt.GATT_FAILURE;
        // The first block reports failure: the call still returns 0, and the write ends with a
        // failure event.
        assertEquals(0, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, data));
        firstBlock[1] = 1;
        // The first block succeeds but the blocks after it are refused, which also ends in a
        // failure event.
        assertEquals(0, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, data));
        shadowOf(gatt).setWriteCharacteristicResult(1);
        // When the first block is refused, its result, 1, comes back from the call and no event is
        // reported.
        assertEquals(1, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, data));
        shadowOf(gatt).setWriteCharacteristicResult(0);
        // A later write still goes through, so none of the earlier failures left the queue stuck.
        assertEquals(0, bluetooth.writeDataToBLEDevice(box, SERVICE, WRITE, data));
        expect("ble 0", "services 0 " + SERVICE, "written 45 " + BluetoothGatt.GATT_FAILURE,
                "written 45 " + BluetoothGatt.GATT_FAILURE, "written 45 0");
    }

    @Test
    public void classicProfilesConnectByTheDevicesUuids() {
        BluetoothDevice box = device(9, "Box", BluetoothDevice.DEVICE_TYPE_DUAL);
        // Before the device's UUIDs are known, connecting by profiles returns 101.
        assertEquals(101, bluetooth.connectByBreProfiles(box));
        shadowOf(box).setFetchUuidsWithSdpResult(true);
        assertEquals(0, bluetooth.startServicesDiscovery(box));
        ParcelUuid[] uuids = {new ParcelUuid(bluetooth.UUID_A2DP), new ParcelUuid(bluetooth.UUID_HFP)};
        shadowOf(box).setUuids(uuids);
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_UUID, uuids), box);
        // The UUID broadcast reports 2 UUIDs, and after it the device counts as having both HFP
        // and A2DP.
        assertTrue(bluetooth.deviceHasHfp(box) && bluetooth.deviceHasA2dp(box));
        assertEquals(0, bluetooth.connectByBreProfiles(box));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED), box);
        assertTrue(bluetooth.isConnectedByBreProfile(box));
        assertEquals(0, bluetooth.disconnectFromHfp(box));
        // A second disconnect from HFP returns 113.
        assertEquals(113, bluetooth.disconnectFromHfp(box));

        // An A2DP-only speaker already connected is reported at once.
        BluetoothDevice speaker = device(10, "Speaker", CLASSIC);
        shadowOf(speaker).setUuids(new ParcelUuid[]{new ParcelUuid(bluetooth.UUID_A2DP)});
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        assertEquals(0, bluetooth.connectByBreProfiles(speaker));
        idle();
        // "hfp 2" is the STATE_CONNECTED value from the headset broadcast. "a2dp 2" is reported
        // for the speaker that was already connected, without any broadcast.
        expect("uuids 2", "hfp 2", "a2dp 2");
    }

    @Test
    public void sppConnectsWritesReadsAndDisconnects() throws Exception {
        BluetoothDevice box = device(11, "Box", CLASSIC);
        // The shadow socket for the SPP UUID is taken first so the test holds the link end the
        // class will use.
        ShadowBluetoothSocket link = shadowOf(box.createRfcommSocketToServiceRecord(bluetooth.UUID_SPP));
        assertEquals(101, bluetooth.connectSPPDevice(null));
        assertEquals(113, bluetooth.writeDataToSppDevice(box, new byte[]{1}));
        link.blockConnect();
        // The connect runs off the calling thread, so it returns 0 while the socket is still
        // blocked. A second connect meanwhile returns 112.
        assertEquals(0, bluetooth.connectSPPDevice(box));
        assertEquals(112, bluetooth.connectSPPDevice(box));
        link.unblockConnect();
        await("spp 0");
        // Connecting an already connected device returns 107.
        assertEquals(107, bluetooth.connectSPPDevice(box));

        assertEquals(0, bluetooth.writeDataToSppDevice(box, new byte[]{1, 2}));
        byte[] received = new byte[2];
        link.getOutputStreamSink().read(received);
        assertArrayEquals(new byte[]{1, 2}, received);
        link.getInputStreamFeeder().write(new byte[]{3, 4});
        await("spp data [3, 4]");

        // Disconnecting null returns 113.
        assertEquals(113, bluetooth.disconnectSPPDevice(null));
        assertEquals(0, bluetooth.disconnectSPPDevice(box));
        link.getInputStreamFeeder().close(); // the closed link ends the device's stream
        await("spp 2");
        // "spp 3" is reported as the connect begins, before "spp 0" for the finished connection.
        expect("spp 3", "spp 0", "spp data [3, 4]", "spp 2");
    }

    @Test
    public void serviceBasedInstanceIsHandedToEveryWaitingListener() {
        // Clears the static instance so this test sees the first creation.
        ReflectionHelpers.setStaticField(JL_Bluetooth.class, "mJLBluetooth", null);
        JL_BluetoothService service = Robolectric.setupService(JL_BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JL_BluetoothService.class), service.onBind(null));
        final List<JL_Bluetooth> served = new ArrayList<>();
        JL_Bluetooth.OnBluetoothInstListener listener = served::add;
        assertEquals(0, JL_Bluetooth.instantiate(app, listener));
        assertEquals(0, JL_Bluetooth.instantiate(app, listener));
        // Both calls return 0, but no listener is served until the main looper delivers the
        // service connection.
        assertTrue(served.isEmpty());
        idle();
        JL_Bluetooth.instantiate(app, listener);
        JL_Bluetooth instance = JL_Bluetooth.instantiate(app);
        // The two waiting listener calls are each served once after idle. The third call is served
        // at once, and the plain instantiate returns that same instance.
        assertEquals(Arrays.asList(instance, instance, instance), served);
    }
}
