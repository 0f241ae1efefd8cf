/*
 * Drives the main screen's device list against the test speaker mSpeaker and the RCSP layer mRcsp,
 * checking both what the screen shows and which connection statuses land in mEvents.connections.
 * Each test starts the main screen, then either makes the speaker advertise and taps the first row
 * through tapSpeaker, or reports a status to mRcsp directly. A tap on a row that is already
 * connected opens a disconnect prompt instead of connecting. Because mEvents.connections records
 * statuses in order, the expected lists fix both the count and the sequence of connects, drops and
 * retries.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.speaker.JL_Speaker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Job 2, the device list: scan, connect, disconnect and unpair, retries, About. */
public class JL_DeviceListTest extends JL_AppTestBase {

    /**
     * Waits until the list has at least one row, then clicks row 0; the tests rely on the speaker
     * being that first row.
     */
    private void tapSpeaker() {
        final ListView devices = (ListView) mMain.findViewById(R.id.listView_deviceList);
        waitFor(new Condition() {
            public boolean holds() {
                return devices.getChildCount() > 0;
            }
        });
        devices.performItemClick(devices.getChildAt(0), 0, 0);
    }

    private void awaitShown(final int text) {
        waitFor(new Condition() {
            public boolean holds() {
                return shows(mApp.getString(text));
            }
        });
    }

    @Test
    public void scansConnectsDisconnectsAndUnpairsAndShowsAbout() throws Exception {
        startMain();
        View progress = mMain.findViewById(R.id.progressBar);
        View search = mMain.findViewById(R.id.iv_top_right);
        // Scanning starts by itself when the main screen opens. The top-right icon then stops it
        // and starts it again, and the progress bar follows it off.
        assertTrue(mRcsp.isScanning() && progress.getVisibility() == View.VISIBLE);
        search.performClick();
        idle(100);
        assertFalse(mRcsp.isScanning() || progress.getVisibility() == View.VISIBLE);
        search.performClick();
        idle(100);
        assertTrue(mRcsp.isScanning());
        // The speaker advertises only after scanning is back on, so the restarted scan is what
        // puts it in the list.
        mSpeaker.advertise();
        tapSpeaker();
        assertTrue(shows(mApp.getString(R.string.msg_device_is_connecting) + JL_Speaker.NAME));
        // Connected, paired for the classic audio, and the speaker's modes in the bar.
        waitFor(new Condition() {
            public boolean holds() {
                return modeBar().getAdapter().getItemCount() == 7;
            }
        });
        assertTrue(shows(mApp.getString(R.string.device_connected)));
        BluetoothDevice speaker = mSpeaker.getDevice();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        assertTrue(mRcsp.getPairedDevices().contains(speaker));

        // A tap on the row that is now connected asks for confirmation. Cancel must leave the link
        // up.
        tapSpeaker();
        assertTrue(shows(mApp.getString(R.string.msg_disconnect_confirmation) + JL_Speaker.NAME));
        find(Button.class, mApp.getString(R.string.button_text_cancel)).performClick();
        idle(100);
        assertNotNull(mRcsp.getConnectedDevice());
        // A drop three seconds after connecting or later is told, not retried.
        Thread.sleep(3000);
        tapSpeaker();
        find(Button.class, mApp.getString(R.string.button_text_disconnect)).performClick();
        awaitShown(R.string.msg_device_disconnected);
        assertFalse(shows(mApp.getString(R.string.device_connected)));
        // Disconnecting from the list also unbonds the speaker, so it leaves both the bond state
        // and mRcsp's paired set.
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        assertFalse(mRcsp.getPairedDevices().contains(speaker));
        // Two entries only: the first from connecting and the second from the user's disconnect.
        // None follow, because this drop came after the three-second window.
        assertEquals(Arrays.asList(0, 2), mEvents.connections);

        // The top-left icon starts the About screen. Building it from the intent the main screen
        // fired checks that the intent reaches AboutActivity and fills its layout.
        mMain.findViewById(R.id.tv_top_left).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        assertEquals(mApp.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // About's alarm entry must start JL_AlarmActivity, compared by component.
        about.findViewById(R.id.about_alarm).performClick();
        assertEquals(new ComponentName(mApp, JL_AlarmActivity.class), shadowOf(about).getNextStartedActivity().getComponent());
    }

    @Test
    public void aConnectingReportNamesTheSpeaker() {
        startMain();
        // The RCSP layer reports the speaker as connecting (status 3).
        mRcsp.onDeviceConnection(mSpeaker.getDevice(), 3);
        waitFor(new Condition() {
            public boolean holds() {
                // The message is the string with the speaker's name appended directly, with
                // nothing between them.
                return shows(mApp.getString(R.string.msg_device_is_connecting) + JL_Speaker.NAME);
            }
        });
    }

    @Test
    public void reconnectsAfterAQuickDropThenRetriesTenTimes() {
        startMain();
        mSpeaker.advertise();
        tapSpeaker();
        waitFor(new Condition() {
            public boolean holds() {
                // Waits only for the first recorded entry, so the speaker is switched off at once,
                // well inside the three seconds the first test sleeps through.
                return mEvents.connections.contains(0);
            }
        });
        // The speaker goes away at once: the list connects again, and retries the failing link.
        mSpeaker.switchOff();
        awaitShown(R.string.msg_device_connect_failed);
        // After the first two entries come eleven equal ones: one for the immediate reconnect and
        // ten for the retries. Only then is the failure message shown.
        assertEquals(Arrays.asList(0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), mEvents.connections);
    }
}
