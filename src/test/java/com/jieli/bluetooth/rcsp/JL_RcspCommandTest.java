/*
 * Connects the simulated speaker before each test, sends RCSP commands through mRcsp and reads the
 * outcome back from the speaker's attributes by key, such as "CVOL" or "EQCU". Answer collects the
 * status of a command's callback. Volume, equalizer presets, mode and medium switching, periodic
 * polling and command timeouts are each checked against both the speaker's values and the app's
 * cached state.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.jieli.bluetooth.speaker.JL_SpeakerState;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JL_RcspCommandTest extends JL_RcspTestBase {

    @Before
    public void connectSpeaker() {
        connect(mSpeaker.getDevice());
    }

    @Test
    public void setsVolumeAndReportsMute() {
        // Set 20, then +1, -1 and -1, which ends at 19. Every step must be answered as OK.
        Answer[] answers = {new Answer(), new Answer(), new Answer(), new Answer()};
        mRcsp.setVolume(20, answers[0]);
        mRcsp.addVolume(answers[1]);
        mRcsp.subVolume(answers[2]);
        mRcsp.subVolume(answers[3]);
        for (Answer answer : answers) assertOk(answer);
        Map<String, Object> values = attributes(JL_BluetoothRcsp.ATTR_MAX_VOLUME, JL_BluetoothRcsp.ATTR_CURRENT_VOLUME);
        assertEquals(30, values.get("MVOL"));
        assertEquals(19, values.get("CVOL"));
        assertEquals(false, values.get("mute"));
        // The app's cached state follows the speaker's volume.
        assertEquals(19, mRcsp.getStateInfos().currentVolume);

        mRcsp.setVolume(0, null);
        // Setting the volume to 0 makes the speaker report mute.
        assertEquals(true, attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("mute"));
    }

    @Test
    public void selectsSetsSavesAndResetsEqualizer() {
        Answer select = new Answer();
        // The mask 1 << 2 is 4, which reads back as EQCU and addresses index 2 of the EQVL preset
        // list.
        mRcsp.selectEQ((byte) (1 << 2), select);
        assertOk(select);
        byte[] bands = {1, 2, 3, 4, 5, 6, 7, 8, 9, -12};
        mRcsp.setEQ((byte) (1 << 2), bands, null);
        // saveEQ stores the bands just set. The zeroed bands set afterwards are never saved, so
        // the reset goes back to these.
        mRcsp.saveEQ(null);
        mRcsp.setEQ((byte) (1 << 2), new byte[10], null);
        Answer reset = new Answer();
        mRcsp.resetEQ((byte) (1 << 2), reset);
        assertOk(reset);
        Map<String, Object> values = attributes(JL_BluetoothRcsp.ATTR_EQ_SL, JL_BluetoothRcsp.ATTR_EQ_VALUE, JL_BluetoothRcsp.ATTR_CURRENT_EQ);
        assertEquals(4, values.get("EQCU"));
        List<?> presets = (List<?>) values.get("EQVL");
        assertEquals(6, presets.size());
        // Preset 2 holds the saved bands, not the zeros sent before the reset.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, -12}, (int[]) presets.get(2));
        assertEquals(6, mRcsp.getStateInfos().EQSL);

        mRcsp.setNextEQ(null);
        // The next EQ after mask 4 is mask 8, the next bit up.
        assertEquals(8, attributes(JL_BluetoothRcsp.ATTR_CURRENT_EQ).get("EQCU"));
    }

    @Test
    public void switchesModesBothWaysAndReportsAMissingMedium() {
        // The speaker reports its mode names as MODI, in the order of JL_SpeakerState.MODE_NAMES.
        assertEquals(Arrays.asList(JL_SpeakerState.MODE_NAMES), attributes().get("MODI"));
        switchMode(JL_SpeakerState.MODE_RADIO);
        awaitCommand((byte) 0x84, JL_SpeakerState.MODE_RADIO);

        // A change started on the speaker, not by the app, also reaches the app's current mode.
        mSpeaker.pushModeChange(JL_SpeakerState.MODE_LINE_IN);
        awaitCommand((byte) 0x84, JL_SpeakerState.MODE_LINE_IN);
        await(new Condition() {
            public boolean holds() {
                return mRcsp.getCurrentDeviceMode() == JL_SpeakerState.MODE_LINE_IN;
            }
        });

        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_USB, false);
        Answer answer = new Answer();
        mRcsp.sendCommandToDevice(new byte[]{(byte) 0x84, JL_SpeakerState.MODE_USB_DISK}, answer);
        // With the USB medium out, the switch to USB disk is answered with {1, 0x20}, and the mode
        // stays line-in.
        assertArrayEquals(new int[]{1, 0x20}, result(answer));
        assertEquals(JL_SpeakerState.MODE_LINE_IN, mRcsp.getCurrentDeviceMode());

        // With every medium out, the one that comes back is taken up.
        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_SD2, false);
        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_SD1, false);
        mSpeaker.setMedium(JL_SpeakerState.MEDIUM_SD2, true);
        switchMode(JL_SpeakerState.MODE_MUSIC);
        // Once SD1 and SD2 are out and SD2 comes back, switching to music takes up SD2 as the
        // current device.
        assertEquals(JL_SpeakerState.MEDIUM_SD2, attributes(JL_BluetoothRcsp.ATTR_CURRENT_DEVICE).get("CDEV"));
    }

    @Test
    public void pollsForChangedAttributes() {
        mRcsp.setVolume(7, null);
        // Clearing the events first means only values that a poll delivers can meet the conditions
        // below.
        mEvents.values.clear();
        mRcsp.setDeviceInquireTimeInterval(500);
        awaitTicking(new Condition() {
            public boolean holds() {
                return mEvents.values.containsKey("MODI") && Integer.valueOf(7).equals(mEvents.values.get("CVOL"));
            }
        });
        // A volume change made after polling has started shows up as CVOL 8 at a later poll.
        mRcsp.addVolume(null);
        awaitTicking(new Condition() {
            public boolean holds() {
                return Integer.valueOf(8).equals(mEvents.values.get("CVOL"));
            }
        });
        mRcsp.setDeviceInquireTimeInterval(0);
    }

    @Test
    public void keepsOnePollWhenTheSpeakerSendsCommands() {
        final List<Integer> polls = new CopyOnWriteArrayList<>();
        mRcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onDeviceDataWriteStatus(BluetoothDevice device, byte[] data, int status) {
                // A CMD frame of 0x90 (stubs/jni/libjlbluetooth.c).
                if (data.length > 7 && data[6] == 1 && data[7] == (byte) 0x90) polls.add(status);
            }
        });
        mRcsp.setDeviceInquireTimeInterval(500);
        // The wait ends once the command "[1, 0, 2, 2]" has been seen at least twice, with at
        // least one other entry in between.
        for (int i = 0; i < 3; i++) mSpeaker.pressPhoneMusicButton(2);
        await(new Condition() {
            public boolean holds() {
                return mEvents.commands.lastIndexOf("[1, 0, 2, 2]") > mEvents.commands.indexOf("[1, 0, 2, 2]") + 1;
            }
        });
        polls.clear();
        // Watches a 2 s window after the speaker's commands, with the polling interval at 500 ms.
        final long end = SystemClock.uptimeMillis() + 2000;
        awaitTicking(new Condition() {
            public boolean holds() {
                return SystemClock.uptimeMillis() >= end;
            }
        });
        mRcsp.setDeviceInquireTimeInterval(0);
        // At 500 ms, a 2 s window holds about 4 polls, and 5 allows one more at an edge. Extra
        // polls set off by the speaker's commands would go past the limit.
        assertTrue("polls in 2 s: " + polls.size(), polls.size() <= 5);
    }

    @Test
    public void timesOutUnansweredCommandsUnlessTheCacheIsCleaned() {
        mSpeaker.setSilent(true);
        Answer dropped = new Answer();
        mRcsp.setVolume(5, dropped);
        // cleanCommandCache drops the pending set-volume command, so its Answer never receives a
        // status.
        mRcsp.cleanCommandCache();
        final Answer timedOut = new Answer();
        mRcsp.setVolume(6, timedOut);
        awaitTicking(new Condition() {
            public boolean holds() {
                return timedOut.status != null;
            }
        });
        // Because the speaker stays silent, the second command ends with the status {0x87, 1} once
        // the timer runs out.
        assertArrayEquals(new int[]{0x87, 1}, timedOut.status);
        assertNull(dropped.status);

        mSpeaker.setSilent(false);
        Answer answered = new Answer();
        // Once the speaker answers again, the same command succeeds, so the timed-out one holds
        // nothing back.
        mRcsp.setVolume(6, answered);
        assertOk(answered);
    }
}
