package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import com.jieli.bluetooth.box.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.box.fragment.JL_BtDeviceListFragment;
import com.jieli.bluetooth.box.fragment.JL_LineInFragment;
import com.jieli.bluetooth.box.fragment.JL_RadioFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.speaker.JL_SpeakerState;

import org.junit.Test;

/** Job 3, the mode bar: the speaker's modes, switched from the bar and on the speaker. */
public class JL_ModeBarTest extends JL_AppTestBase {

    /** Within three seconds: a process box would hide itself after ten. */
    private void awaitShown(final int text, final boolean shown) {
        // Polls for up to 3000 ms until the box's text is shown or gone, as asked.
        waitFor(new Condition() {
            public boolean holds() {
                return shows(mApp.getString(text)) == shown;
            }
        }, 3000);
    }

    @Test
    public void modesFollowTheBarAndTheSpeaker() {
        startConnected();
        // The RCSP session has started: the call audio box is gone.
        awaitShown(R.string.connecting_hfp, false);
        // Position 5 on the bar is line-in, and the speaker's mode follows the tap.
        assertTrue(tapMode(5) instanceof JL_LineInFragment);
        assertEquals(JL_SpeakerState.MODE_LINE_IN, mRcsp.getCurrentDeviceMode());
        // The speaker in line-in takes line-in's commands.
        Answer play = new Answer();
        mRcsp.lineinPlay(play);
        assertOk(play);
        // The mode's data push closes the wait box.
        awaitShown(R.string.msg_switch_mode, false);

        // A switch made on the speaker moves both the page and the bar without a tap.
        mSpeaker.pushModeChange(JL_SpeakerState.MODE_RADIO);
        waitFor(new Condition() {
            public boolean holds() {
                return page() instanceof JL_RadioFragment && page().isResumed();
            }
        });
        assertEquals("radio.app", bar().getCurrentMode());
        awaitShown(R.string.msg_switch_mode, false);

        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_USB, false);
        // Position 6 needs the USB medium, just marked absent, so the app refuses and stays on
        // radio.
        modeBar().findViewHolderForAdapterPosition(6).itemView.performClick();
        awaitShown(R.string.msg_no_device, true);
        // Half a second for any late switch before checking that nothing moved.
        idle(500);
        assertEquals("radio.app", bar().getCurrentMode());
        assertTrue(page() instanceof JL_RadioFragment);
        assertEquals(JL_SpeakerState.MODE_RADIO, mRcsp.getCurrentDeviceMode());

        // Back asks before quitting.
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shows(mApp.getString(R.string.quit_asking)));

        // The link drops: the bar holds the device list alone, and shows it.
        mSpeaker.switchOff();
        waitFor(new Condition() {
            public boolean holds() {
                return bar().getItemCount() == 1 && page() instanceof JL_BtDeviceListFragment;
            }
        });
    }

    @Test
    public void anotherDevicesUuidsFirstLeaveTheRequestToTheSpeakersReply() {
        final BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Registered before MainActivity's: once the speaker is paired, a nearby device's SDP
        // result comes in before the speaker's own.
        mRcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onBondStatus(BluetoothDevice device, int status) {
                if (BluetoothDevice.BOND_BONDED == status) {
                    mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
                }
            }
        });
        startConnected();
        // Passes only if the call audio box still goes away, so the speaker's session started
        // despite the other device's UUIDs arriving first.
        awaitShown(R.string.connecting_hfp, false);
    }

    private JL_ModeListAdapter bar() {
        return (JL_ModeListAdapter) modeBar().getAdapter();
    }
}
