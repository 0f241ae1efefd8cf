/*
 * Tests the speaker's modes over a BLE link made in connectSpeaker before each test: browsing and
 * playback of device music, the light, the radio, line-in and USB disk, and buttons pressed on the
 * speaker. Most tests first switch the speaker to a mode with switchMode and then tell mRcsp which
 * mode index to use for that mode's calls. Results are checked in two ways: by attribute queries
 * through attributes(), which return only after the speaker has answered, and by awaitCommand,
 * which waits for the command bytes the speaker reports through onDeviceCommand.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;

import com.jieli.bluetooth.speaker.JL_SpeakerState;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JL_RcspModesTest extends JL_RcspTestBase {

    @Before
    public void connectSpeaker() {
        connect(mSpeaker.getDevice());
    }

    /**
     * Lists one folder page and returns the items given to onDeviceDirInfoCallback; the answer is
     * passed on so that a caller can also get the raw reply.
     */
    private List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> list(JL_BluetoothRcspDeviceMusic.JL_DevicePath path, Answer answer) {
        // Removing the old listing makes the wait below end only on this request's callback, not
        // on an earlier one.
        mEvents.values.remove("dir");
        // The call returns 0 once the request is queued; the listing itself arrives later through
        // the callback.
        assertEquals(0, mRcsp.getDirFiles(path, 20, false, answer));
        await(new Condition() {
            public boolean holds() {
                return mEvents.values.containsKey("dir");
            }
        });
        // The map holds Object values, so the list is cast back; in Events, only
        // onDeviceDirInfoCallback stores under dir.
        @SuppressWarnings("unchecked")
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items = (List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>) mEvents.values.get("dir");
        return items;
    }

    private static List<String> names(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items) {
        List<String> names = new ArrayList<>();
        for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item : items) names.add(item.getFileName());
        return names;
    }

    @Test
    public void browsesDeviceMusicFoldersInPages() {
        switchMode(JL_SpeakerState.MODE_MUSIC);
        mRcsp.setDeviceMusicModeIndex(JL_SpeakerState.MODE_MUSIC);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath path = mRcsp.getDeviceRootPath(0);
        final Answer answer = new Answer();
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> root = list(path, answer);
        // The root of device 0 lists SD1 first, then the MUSIC folder and two files.
        assertEquals(Arrays.asList("SD1", "MUSIC", "intro.mp3", "outro.mp3"), names(root));
        assertEquals(0, root.get(0).getClusterIndex());
        // The third item is a file and the second is a folder.
        assertTrue(root.get(2).isRegFile() && !root.get(1).isRegFile());
        // The raw reply reaches onRespond(byte[]) separately from the callback, so it is awaited
        // on its own.
        await(new Condition() {
            public boolean holds() {
                return answer.data != null;
            }
        });
        // getFileItems parses those raw bytes into the same items the callback gave.
        assertEquals(names(root), names(mRcsp.getFileItems(answer.data)));

        // Appending the folder item moves the path down into MUSIC.
        path.append(root.get(1));
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> page = list(path, new Answer());
        // The second page below starts with MUSIC before track21.mp3; with such a leading entry,
        // this first page of 20 comes to 21 items, with track20.mp3 last.
        assertEquals(21, page.size());
        assertEquals("track20.mp3", page.get(20).getFileName());
        // Starting at index 21 fetches the next page: the leading entry, the last four tracks and
        // LIVE.
        path.setStartIndex(21);
        assertEquals(Arrays.asList("MUSIC", "track21.mp3", "track22.mp3", "track23.mp3", "track24.mp3", "LIVE"),
                names(list(path, new Answer())));
    }

    @Test
    public void playsDeviceMusic() {
        switchMode(JL_SpeakerState.MODE_MUSIC);
        mRcsp.setDeviceMusicModeIndex(JL_SpeakerState.MODE_MUSIC);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath path = mRcsp.getDeviceRootPath(0);
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> root = list(path, new Answer());
        // The path now ends in intro.mp3, the file to play.
        path.append(root.get(2));
        Answer play = new Answer();
        mRcsp.deviceMusicPlayFile(path, play);
        assertOk(play);
        // The speaker reports the play as the command {1, mode, 3, 0}; the pause below differs
        // only in its last byte.
        awaitCommand((byte) 1, JL_SpeakerState.MODE_MUSIC, (byte) 3, (byte) 0);
        // An empty key list still brings back the file name and its cluster, which must match the
        // cluster the listing gave.
        Map<String, Object> values = attributes();
        assertEquals("intro.mp3", values.get("FILN"));
        assertEquals(root.get(2).getClusterIndex(), values.get("CLUS"));

        mRcsp.deviceMusicPause(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_MUSIC, (byte) 3, (byte) 1);
        // These three calls are not awaited; the asserts rely on the speaker having handled them
        // before it answers the attribute query that follows.
        mRcsp.deviceMusicPlayNext(null);
        mRcsp.deviceMusicSetNextPlayMode(null);
        mRcsp.deviceMusicSetNextDevice(null);
        values = attributes(JL_BluetoothRcsp.ATTR_FILE_NAME, JL_BluetoothRcsp.ATTR_PLAY_CURRENT_MODE, JL_BluetoothRcsp.ATTR_CURRENT_DEVICE);
        assertEquals("song.mp3", values.get("FILN"));
        assertEquals(2, values.get("PLCU"));
        assertEquals(1, values.get("CDEV"));
        // The library keeps the device index the speaker reported, so the getter matches CDEV.
        assertEquals(1, mRcsp.getDeviceMusicDeviceIndex());
    }

    @Test
    public void controlsTheLight() {
        // There is no switchMode here: only the light mode index is set before the light calls.
        mRcsp.setLightModeIndex(JL_SpeakerState.MODE_LIGHT);
        int[] keys = {JL_BluetoothRcsp.ATTR_LIGHT_MODE, JL_BluetoothRcsp.ATTR_LIGHT_BRIGHTNESS, JL_BluetoothRcsp.ATTR_LIGHT_EFFECTS,
                JL_BluetoothRcsp.ATTR_LIGHT_RED, JL_BluetoothRcsp.ATTR_LIGHT_GREEN, JL_BluetoothRcsp.ATTR_LIGHT_BLUE};
        Answer colour = new Answer();
        // Setting a colour reports light mode 2 with the three components exactly as given.
        mRcsp.setLightColor(10, 20, 30, colour);
        assertOk(colour);
        Map<String, Object> values = attributes(keys);
        assertEquals(Arrays.asList(2, 10, 20, 30), Arrays.asList(values.get("LMOD"), values.get("LRED"), values.get("LGRR"), values.get("LBLU")));

        // Brightness and the blink effect are not awaited; together they leave light mode 3 with
        // brightness 80 and effect 0x42.
        mRcsp.setLightBrightness(80, null);
        mRcsp.setLightColorBlink(0x42, null);
        values = attributes(keys);
        assertEquals(Arrays.asList(3, 80, 0x42), Arrays.asList(values.get("LMOD"), values.get("LBRI"), values.get("LEFF")));
        // lightOff brings the light mode to 0.
        mRcsp.lightOff(null);
        assertEquals(0, attributes(keys).get("LMOD"));

        // Four scene entries, numbered 0 to 3, each holding a single value.
        List<JL_BluetoothRcspLightSceneData> scene = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            scene.add(new JL_BluetoothRcspLightSceneData(i, Arrays.asList(new JL_BluetoothRcspLightSceneValue(0, 0xFF, 1))));
        }
        Answer sceneAnswer = new Answer();
        mRcsp.setLightSceneMode(4, scene, sceneAnswer);
        assertOk(sceneAnswer);
        // A scene of 4 is reported as light mode 0xFF04, both by the callback and in
        // getStateInfos().
        assertEquals(0xFF04, attributes(keys).get("LMOD"));
        assertEquals(0xFF04, mRcsp.getStateInfos().lightMode);
    }

    @Test
    public void tunesTheRadioAndKeepsChannels() {
        switchMode(JL_SpeakerState.MODE_RADIO);
        mRcsp.setRadioModeIndex(JL_SpeakerState.MODE_RADIO);
        int[] keys = {JL_BluetoothRcsp.ATTR_FM_TOTAL_CHANNEL, JL_BluetoothRcsp.ATTR_FM_CURRENT_CHANNEL, JL_BluetoothRcsp.ATTR_FM_CURRENT_FREQ_POINT};
        Answer scan = new Answer();
        mRcsp.radioScanAll(scan);
        assertOk(scan);
        Map<String, Object> values = attributes(keys);
        // The channel list comes as a SparseIntArray keyed by channel number, holding frequencies:
        // for example, channel 1 at 881 and channel 5 at 1053.
        SparseIntArray channels = (SparseIntArray) values.get("FMTF");
        assertEquals(5, channels.size());
        assertEquals(881, channels.get(1));
        assertEquals(1053, channels.get(5));

        mRcsp.radioSelectChannel(3, null);
        // FMCP is read from the same map that attributes just filled, so it is the frequency of
        // channel 3, which is 974.
        assertEquals(Arrays.asList(3, 974), Arrays.asList(attributes(keys).get("FMCF"), mEvents.values.get("FMCP")));
        // Moving to the next frequency, saving it and removing channel 1 leave 975 as the current
        // frequency, reported as channel 5 and stored under key 5.
        mRcsp.radioPlayNextFreq(null);
        mRcsp.radioSaveFreqToChannel(975, null);
        mRcsp.radioRemoveChannel(1, null);
        values = attributes(keys);
        assertEquals(975, values.get("FMCP"));
        assertEquals(5, values.get("FMCF"));
        assertEquals(975, ((SparseIntArray) values.get("FMTF")).get(5));

        mRcsp.radioPlay(null);
        // Radio play and pause are reported with 3 as the third byte and with 8 and 9 as the last.
        awaitCommand((byte) 1, JL_SpeakerState.MODE_RADIO, (byte) 3, (byte) 8);
        mRcsp.radioPause(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_RADIO, (byte) 3, (byte) 9);
    }

    @Test
    public void playsLineInAndUsbDiskAndPassesPhoneMusicButtons() {
        switchMode(JL_SpeakerState.MODE_LINE_IN);
        mRcsp.setLineInModeIndex(JL_SpeakerState.MODE_LINE_IN);
        // Line-in play and pause come back as {1, mode, 2, 0} and {1, mode, 2, 1}, and the USB
        // disk below uses the same pattern.
        mRcsp.lineinPlay(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_LINE_IN, (byte) 2, (byte) 0);
        mRcsp.lineinPause(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_LINE_IN, (byte) 2, (byte) 1);

        switchMode(JL_SpeakerState.MODE_USB_DISK);
        mRcsp.setUDiskModeIndex(JL_SpeakerState.MODE_USB_DISK);
        mRcsp.udiskPlay(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_USB_DISK, (byte) 2, (byte) 0);
        Answer next = new Answer();
        mRcsp.udiskPlayNext(next);
        // udiskPlayNext is only checked for an OK status, not for a reported command.
        assertOk(next);
        mRcsp.udiskPause(null);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_USB_DISK, (byte) 2, (byte) 1);

        // A button pressed on the speaker itself reaches onDeviceCommand as a phone-music command
        // whose last byte is the button constant.
        mSpeaker.pressPhoneMusicButton(JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_NEXT);
        awaitCommand((byte) 1, JL_SpeakerState.MODE_PHONE_MUSIC, (byte) 2, JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_NEXT);
    }
}
