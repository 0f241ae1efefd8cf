/*
 * Shared set-up and wait helpers for the RCSP tests. startApp waits for the new singleton's worker
 * handler, registers an Events recorder and switches on a JL_Speaker, which switchOff turns off
 * after each test. Library results arrive through callbacks, so a test issues a call and then uses
 * await or awaitTicking; these pump the main looper until a Condition over the recorded Answer or
 * Events fields holds, or five seconds pass. connect, attributes and switchMode build on these
 * helpers to leave the link, the attribute map or the mode in a known state before a test's
 * asserts.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.SparseIntArray;

import com.jieli.bluetooth.speaker.JL_Speaker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts each test as the app starts: permissions granted, Bluetooth on, the JL_BluetoothRcsp
 * singleton made anew with the application context, and a speaker switched on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JL_RcspTestBase {

    /**
     * A check polled by waitFor on the test thread between looper rounds.
     */
    protected interface Condition {
        boolean holds();
    }

    /** Keeps what a command's JL_BluetoothRcspRespond hears. */
    public static class Answer extends JL_BluetoothRcspRespond {
        /**
         * volatile because the reply can be written on a thread other than the one polling it;
         * status stays null until a reply comes.
         */
        public volatile int[] status;
        volatile byte[] data;

        @Override
        public void onRespond(int status, int reason) {
            // A new array is made for each reply, so a reader never sees a status and a reason
            // from two different replies mixed.
            this.status = new int[]{status, reason};
        }

        @Override
        public void onRespond(byte[] data) {
            this.data = data;
        }
    }

    /** Keeps what the registered callback hears, the attributes by their ATTR_* names. */
    protected static class Events extends JL_BluetoothRcspCallback {
        /**
         * Copy-on-write lists let the callbacks add entries while the test thread reads them,
         * without locking.
         */
        public final List<Integer> connections = new CopyOnWriteArrayList<>();
        final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
        final List<Integer> a2dp = new CopyOnWriteArrayList<>();
        /**
         * Kept as Arrays.toString text because arrays compare by identity; the text makes
         * contains() compare contents.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        /**
         * Keyed by the short names the callbacks below use; attributes() clears it before each
         * query.
         */
        public final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override public void onConnection(BluetoothDevice device, int state) { connections.add(state); }
        @Override public void onDiscovery(BluetoothDevice device, byte[] data) { found.add(device); }
        @Override public void onA2dpStatus(BluetoothDevice device, int state) { a2dp.add(state); }
        @Override public boolean onDeviceCommand(byte[] command, byte[] contents) {
            commands.add(Arrays.toString(command));
            return false;
        }
        @Override public void onDeviceModeListCallback(List<String> modes) { values.put("MODI", modes); }
        @Override public void onMaxVolumeCallback(int max) { values.put("MVOL", max); }
        @Override public void onCurrentVolumeCallback(int volume) { values.put("CVOL", volume); }
        @Override public void onCurrentMuteCallback(boolean mute) { values.put("mute", mute); }
        @Override public void onCurrentEQCallback(int index) { values.put("EQCU", index); }
        @Override public void onEQSLCallback(int count, List<int[]> presets) { values.put("EQVL", presets); }
        @Override public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items) { values.put("dir", items); }
        @Override public void onDeviceMusicPlayFileNameCallback(String name) { values.put("FILN", name); }
        @Override public void onDeviceMusicCurrentFileClusterNumberCallback(int cluster) { values.put("CLUS", cluster); }
        @Override public void onDeviceMusicCurrentPlayModeCallback(int mode) { values.put("PLCU", mode); }
        @Override public void onDeviceMusicDeviceIndexNumCallback(int index) { values.put("CDEV", index); }
        @Override public void onChannelListCallback(SparseIntArray channels) { values.put("FMTF", channels); }
        @Override public void onCurrentFreqCallback(int freq) { values.put("FMCP", freq); }
        @Override public void onCurrentChannelCallback(int channel) { values.put("FMCF", channel); }
        @Override public void onDeviceLightModeCallback(int mode) { values.put("LMOD", mode); }
        @Override public void onDeviceLightModeBrightCallback(int brightness) { values.put("LBRI", brightness); }
        @Override public void onDeviceLightModeEffectsCallback(int effects) { values.put("LEFF", effects); }
        @Override public void onDeviceLightColorRedCallback(int red) { values.put("LRED", red); }
        @Override public void onDeviceLightColorGreenCallback(int green) { values.put("LGRR", green); }
        @Override public void onDeviceLightColorBlueCallback(int blue) { values.put("LBLU", blue); }
    }

    protected Application mApp;
    protected JL_BluetoothRcsp mRcsp;
    protected JL_Speaker mSpeaker;
    /**
     * JUnit makes a new test object for each test, so each test starts with an empty recorder.
     */
    protected final Events mEvents = new Events();

    @Before
    public void startApp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without this, instantiate would hand back the singleton left over from an earlier test.
        forgetInstance();
        mRcsp = JL_BluetoothRcsp.instantiate(mApp);
        // The worker's handler appears a moment after construction; the app makes the instance
        // in Application.onCreate, long before its first use.
        await(new Condition() {
            public boolean holds() {
                return mRcsp.mProfileWorkThread.handler() != null;
            }
        });
        // Registered before the speaker is switched on, so the recorder is in place for the
        // speaker's first events.
        mRcsp.registerBluetoothCallback(mEvents);
        mSpeaker = JL_Speaker.switchOn();
    }

    @After
    public void switchOff() {
        mSpeaker.switchOff();
    }

    /** The singleton outlives a test in the same class loader; a new app start has none. */
    static void forgetInstance() throws Exception {
        // Looked up by name, so renaming that private static field in JL_BluetoothRcsp breaks
        // every test here.
        Field instance = JL_BluetoothRcsp.class.getDeclaredField("mJLBluetoothRcsp");
        instance.setAccessible(true);
        // The null target is how reflection sets a static field.
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds; five seconds at most. */
    protected static void await(Condition condition) {
        waitFor(condition, 0);
    }

    /** The same, moving the clock on 100 ms a round, for polls and time-outs. */
    protected static void awaitTicking(Condition condition) {
        waitFor(condition, 100);
    }

    private static void waitFor(Condition condition, long tick) {
        // The five-second limit is wall-clock time, so it holds whether or not the looper's clock
        // moves.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            // Checked before each round, so a condition that is already true returns at once
            // without running the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused main looper's clock on and runs whatever falls due, so
            // delayed posts fire; idle runs only what is already due.
            if (tick > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
            else shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the library's own threads time to post their results.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the command's status reply and returns {status, reason}. */
    protected static int[] result(final Answer answer) {
        await(new Condition() {
            public boolean holds() {
                return answer.status != null;
            }
        });
        return answer.status;
    }

    protected static void assertOk(Answer answer) {
        // A command counts as OK only when both the status and the reason are 0.
        assertArrayEquals(new int[]{0, 0}, result(answer));
    }

    /**
     * The bytes must match the reported command exactly, in order and length, since both sides are
     * compared as Arrays.toString text.
     */
    protected void awaitCommand(final byte... command) {
        await(new Condition() {
            public boolean holds() {
                return mEvents.commands.contains(Arrays.toString(command));
            }
        });
    }

    /** Connects the way the device list does; returns once the link and the worker are ready. */
    protected void connect(BluetoothDevice device) {
        // The return value is not checked; success is state 0 arriving on onConnection.
        mRcsp.connectToDevice(device);
        await(new Condition() {
            public boolean holds() {
                return mEvents.connections.contains(0);
            }
        });
        // One full attribute round trip proves that commands now reach the speaker and come back.
        attributes(JL_BluetoothRcsp.ATTR_MAX_VOLUME);
    }

    /** Asks the speaker for attributes of the current mode; their callbacks have run on return. */
    protected Map<String, Object> attributes(int... keys) {
        // Cleared first so that the map returned holds only what this query brings back.
        mEvents.values.clear();
        Answer answer = new Answer();
        // The keys are asked for in whatever mode the library currently records the speaker as
        // being in.
        mRcsp.getModeAttributeValue(keys, mRcsp.getCurrentDeviceMode(), answer);
        assertOk(answer);
        // This is the shared live map, not a copy: a later attributes() call clears it, so callers
        // must read what they need first.
        return mEvents.values;
    }

    protected void switchMode(final int mode) {
        Answer answer = new Answer();
        // The mode is switched by the raw command bytes 0x84 and the mode number.
        mRcsp.sendCommandToDevice(new byte[]{(byte) 0x84, (byte) mode}, answer);
        assertOk(answer);
        // An OK answer alone is not enough; the wait lasts until the library's own current mode
        // shows the switch.
        await(new Condition() {
            public boolean holds() {
                return mRcsp.getCurrentDeviceMode() == mode;
            }
        });
    }
}
