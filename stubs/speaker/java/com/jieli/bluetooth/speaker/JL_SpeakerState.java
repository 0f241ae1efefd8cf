package com.jieli.bluetooth.speaker;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the speaker device: its state and what it does behind each RCSP frame the SDK
 * sends (framing at the top of stubs/jni/libjlbluetooth.c). Modes, volume, six ten-band EQ
 * presets, device music on SD1/SD2/USB (a small folder tree, listed in pages; times in seconds,
 * the play time running on while a file plays), the light, an FM radio of 87.5-108.0 MHz with
 * channels, line-in and USB disk; it answers the 0x90 poll with the attributes that changed since
 * the last one. Runs on JL_Speaker's thread only.
 */
public class JL_SpeakerState {

    public static final byte MODE_PHONE_MUSIC = 0;
    public static final byte MODE_MUSIC = 1;
    public static final byte MODE_LIGHT = 2;
    public static final byte MODE_RADIO = 3;
    public static final byte MODE_LINE_IN = 4;
    public static final byte MODE_USB_DISK = 5;
    public static final String[] MODE_NAMES = {"bt_case.app", "music.app", "light.app", "radio.app", "linein.app", "udisk.app"};
    public static final int MEDIUM_SD1 = 0;
    public static final int MEDIUM_SD2 = 1;
    public static final int MEDIUM_USB = 2;

    /** Reason of a failure: the mode's medium is missing. */
    static final int NO_MEDIUM = 0x20;
    /** Status of a command the speaker does not know (JL_COMMAND_APP_NOT_MATCH). */
    static final int NOT_SUPPORTED = 0x86;
    static final int FREQUENCY_MIN = 875;
    static final int FREQUENCY_MAX = 1080;
    /** Stations a channel scan finds, in 0.1 MHz. */
    static final int[] STATIONS = {881, 915, 974, 1017, 1053};
    static final byte[][] EQ_PRESETS = {
            {3, 2, 1, 0, -1, -1, 0, 1, 2, 3},      // popular
            {5, 4, 2, 0, -1, 0, 2, 3, 4, 5},       // rock
            {2, 1, 0, 1, 2, 2, 1, 0, 1, 2},        // rural
            {3, 2, 0, 1, -1, -1, 0, 1, 2, 3},      // jazz
            {4, 3, 2, 1, 0, 0, 0, 1, 2, 3},        // classical
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};       // customize
    static final String[] GENERAL_ATTRS = {"MODN", "MODI", "MVOL", "CVOL", "EQSL", "EQVL", "EQCU"};
    static final String[][] MODE_ATTRS = {{},
            {"MDEV", "CDEV", "TOTF", "CURF", "FILN", "TOTT", "SATT", "CURT", "CLUS", "PLMD", "PLCU"},
            {"LMOD", "LBRI", "LEFF", "LWHI", "LRED", "LGRR", "LBLU"},
            {"FMTF", "FMCF", "FMCP"}, {}, {}};

    private final JL_Speaker mSpeaker;
    boolean mSilent;
    private final Set<String> mChanged = new LinkedHashSet<>();

    int mMode = MODE_PHONE_MUSIC;
    int mMaxVolume = 30;
    int mVolume = 15;
    int mEq;
    byte[][] mEqValues = copy(EQ_PRESETS);
    byte[][] mEqSaved = copy(EQ_PRESETS);

    final boolean[] mMedium = {true, true, true};
    private final Node[] mRoots;
    private int mNextCluster;
    int mMusicDevice = MEDIUM_SD1;
    int mFile;
    /** Seconds of the file played by mPlayStart (uptime, ms); they run on while it plays. */
    int mPlayTime;
    long mPlayStart;
    int mPlayMode = 1;
    boolean mMusicPlaying;

    int mLightMode;
    int mBrightness = 50;
    int mEffects;
    int mWhite;
    int mRed;
    int mGreen;
    int mBlue;
    int[][] mScene = new int[6][];

    List<Integer> mChannels = new ArrayList<>();
    int mChannel;
    int mFrequency = FREQUENCY_MIN;
    boolean mRadioPlaying;
    boolean mLineInPlaying;
    boolean mUDiskPlaying;
    int mUDiskTrack = 1;

    /** A folder or a file of a medium; the root folder has cluster 0. */
    static class Node {
        final String mName;
        final int mCluster;
        final boolean mFile;
        final List<Node> mChildren = new ArrayList<>();

        Node(String name, int cluster, boolean file) {
            mName = name;
            mCluster = cluster;
            mFile = file;
        }

        /** In seconds. */
        int length() {
            return 150 + mCluster;
        }
    }

    JL_SpeakerState(JL_Speaker speaker) {
        mSpeaker = speaker;
        List<Node> tracks = new ArrayList<>();
        for (int i = 1; i <= 24; i++) {
            tracks.add(file(String.format("track%02d.mp3", i)));
        }
        tracks.add(folder("LIVE", file("live01-encore.mp3"), file("live02.mp3")));
        mRoots = new Node[]{
                root("SD1", folder("MUSIC", tracks.toArray(new Node[0])), file("intro.mp3"), file("outro.mp3")),
                root("SD2", file("song.mp3"), folder("RECORD", file("rec01.mp3"))),
                root("USB", file("usb01.mp3"), file("usb02.mp3"), file("usb03.mp3"))};
    }

    private Node root(String name, Node... children) {
        Node root = new Node(name, 0, false);
        root.mChildren.addAll(Arrays.asList(children));
        mNextCluster = 0;
        return root;
    }

    private Node folder(String name, Node... children) {
        Node folder = new Node(name, ++mNextCluster, false);
        folder.mChildren.addAll(Arrays.asList(children));
        return folder;
    }

    private Node file(String name) {
        return new Node(name, ++mNextCluster, true);
    }

    private static byte[][] copy(byte[][] values) {
        byte[][] copy = new byte[values.length][];
        for (int i = 0; i < values.length; i++) copy[i] = values[i].clone();
        return copy;
    }

    // ---- links and the speaker's own actions ----

    /** A new link: the first poll reports everything. */
    void onLinked() {
        mChanged.addAll(Arrays.asList(GENERAL_ATTRS));
        for (String[] attrs : MODE_ATTRS) mChanged.addAll(Arrays.asList(attrs));
    }

    void setMedium(int medium, boolean present) {
        mMedium[medium] = present;
        if (!mMedium[mMusicDevice]) {
            for (int i = 0; i < mMedium.length; i++) {
                if (mMedium[i]) {
                    setMusicDevice(i);
                    break;
                }
            }
        }
        changed(MODE_ATTRS[MODE_MUSIC]);
    }

    /** The play/pause button on the speaker: the state of the current mode flips and is pushed. */
    void togglePlay() {
        if (mMode == MODE_MUSIC) setPlaying(!mMusicPlaying);
        if (mMode == MODE_LINE_IN) mLineInPlaying = !mLineInPlaying;
        if (mMode == MODE_USB_DISK) mUDiskPlaying = !mUDiskPlaying;
        pushPlayState(mMode);
    }

    private boolean hasMedium(int mode) {
        if (mode == MODE_USB_DISK) return mMedium[MEDIUM_USB];
        if (mode == MODE_MUSIC) return mMedium[MEDIUM_SD1] || mMedium[MEDIUM_SD2] || mMedium[MEDIUM_USB];
        return true;
    }

    /** Switches the mode; seq is the command's, or -1 when the speaker's own button did it. */
    void changeMode(final int mode, int seq) {
        if (mode < 0 || mode >= MODE_NAMES.length) {
            reply(seq, 1, 0);
            return;
        }
        if (!hasMedium(mode)) {
            reply(seq, 1, NO_MEDIUM);
            return;
        }
        mMode = mode;
        reply(seq, 0, 0);
        mSpeaker.pushCommand(new byte[]{(byte) 0x84, (byte) mode});
        changed(MODE_ATTRS[mode]);
        // The mode's data and play state follow once the speaker has settled in it (a medium
        // read, a tuner started): by then the app shows the mode's page.
        mSpeaker.later(new Runnable() {
            @Override
            public void run() {
                if (mMode != mode) return;
                pushData(mode);
                pushPlayState(mode);
            }
        });
    }

    private void pushData(int mode) {
        mSpeaker.pushCommand(new byte[]{1, (byte) mode, 0, 0});
    }

    private void pushPlayState(int mode) {
        if (mode == MODE_MUSIC) mSpeaker.pushCommand(new byte[]{1, MODE_MUSIC, 3, (byte) (mMusicPlaying ? 0 : 1)});
        if (mode == MODE_RADIO) mSpeaker.pushCommand(new byte[]{1, MODE_RADIO, 3, (byte) (mRadioPlaying ? 8 : 9)});
        if (mode == MODE_LINE_IN) mSpeaker.pushCommand(new byte[]{1, MODE_LINE_IN, 2, (byte) (mLineInPlaying ? 0 : 1)});
        if (mode == MODE_USB_DISK) mSpeaker.pushCommand(new byte[]{1, MODE_USB_DISK, 2, (byte) (mUDiskPlaying ? 0 : 1)});
    }

    // ---- frames ----

    void onFrame(int type, int seq, byte[] p) {
        switch (type) {
            case 0x01:
            case 0x02:
                if (p.length < 2 || p.length < 1 + (p[0] & 0xFF)) {
                    reply(seq, NOT_SUPPORTED, 0);
                } else {
                    command(type == 0x01 ? seq : -1, Arrays.copyOfRange(p, 1, 1 + (p[0] & 0xFF)));
                }
                break;
            case 0x03:
                getAttributes(seq, p);
                break;
            case 0x04:
                listFolder(seq, p);
                break;
            case 0x05:
                playFile(seq, p);
                break;
            case 0x06:
            case 0x07:
                light(seq, p, type == 0x07);
                break;
            default:
                reply(seq, NOT_SUPPORTED, 0);
        }
    }

    private void reply(int seq, int status, int reason) {
        reply(seq, status, reason, new byte[0]);
    }

    private void reply(int seq, int status, int reason, byte[] attributes) {
        if (seq < 0) return;
        byte[] payload = new byte[2 + attributes.length];
        payload[0] = (byte) status;
        payload[1] = (byte) reason;
        System.arraycopy(attributes, 0, payload, 2, attributes.length);
        mSpeaker.send(0x81, seq, payload);
    }

    private void command(int seq, byte[] cmd) {
        int code = cmd[0] & 0xFF;
        if (code == 0x81 || code == 0x82) {
            setVolume(mVolume + (code == 0x81 ? 1 : -1));
            reply(seq, 0, 0);
        } else if (code == 0x83 && cmd.length > 1) {
            setVolume(cmd[1] & 0xFF);
            reply(seq, 0, 0);
        } else if (code == 0x84 && cmd.length > 1) {
            changeMode(cmd[1], seq);
        } else if (code == 0x88 && cmd.length > 1) {
            reply(seq, eq(cmd) ? 0 : 1, 0);
        } else if (code == 0x90) {
            if (mMode == MODE_MUSIC && mMusicPlaying) changed("CURT");
            reply(seq, 0, 0, attributes(new ArrayList<>(mChanged)));
            mChanged.clear();
        } else if (code == 0x01 && cmd.length >= 4) {
            modeCommand(seq, cmd);
        } else {
            reply(seq, NOT_SUPPORTED, 0);
        }
    }

    private void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(mMaxVolume, volume));
        changed("CVOL");
    }

    /** {0x88, sub, preset as a one-bit mask, values}: select, set, save, reset, next. */
    private boolean eq(byte[] cmd) {
        int preset = cmd.length > 2 ? Integer.numberOfTrailingZeros(cmd[2] & 0xFF) : -1;
        boolean known = preset >= 0 && preset < EQ_PRESETS.length;
        switch (cmd[1]) {
            case 0:
                if (!known) return false;
                mEq = preset;
                break;
            case 1:
                if (!known) return false;
                for (int i = 3; i < cmd.length && i < 13; i++) mEqValues[preset][i - 3] = cmd[i];
                break;
            case 2:
                mEqSaved = copy(mEqValues);
                return true;
            case 3:
                if (!known) return false;
                mEqValues[preset] = mEqSaved[preset].clone();
                break;
            case 4:
                mEq = (mEq + 1) % EQ_PRESETS.length;
                break;
            default:
                return false;
        }
        changed("EQCU", "EQVL");
        return true;
    }

    /** {1, mode, sub, action[, value]} for the current mode. */
    private void modeCommand(int seq, byte[] cmd) {
        int sub = cmd[2];
        int action = cmd[3] & 0xFF;
        int value = cmd.length >= 6 ? (cmd[4] & 0xFF) << 8 | (cmd[5] & 0xFF) : -1;
        int result = 1;
        if (cmd[1] == mMode) {
            if (mMode == MODE_MUSIC) result = music(sub, action, cmd.length > 4 ? cmd[4] : -1);
            if (mMode == MODE_RADIO) result = radio(sub, action, value);
            if (mMode == MODE_LINE_IN && sub == 2 && action <= 1) {
                mLineInPlaying = action == 0;
                result = 0;
            }
            if (mMode == MODE_USB_DISK && sub == 2 && action <= 3) {
                if (action <= 1) mUDiskPlaying = action == 0;
                else mUDiskTrack = Math.max(1, mUDiskTrack + (action == 3 ? 1 : -1));
                result = 0;
            }
        }
        reply(seq, result == 0 ? 0 : 1, result == NO_MEDIUM ? NO_MEDIUM : 0);
        if (result != 0) return;
        boolean playControl = mMode == MODE_MUSIC ? sub == 3 && action <= 1
                : mMode == MODE_RADIO ? sub == 3 && action >= 8 : sub == 2 && action <= 1;
        if (playControl) pushPlayState(mMode);
        else pushData(mMode);
    }

    private List<Node> playlist() {
        List<Node> files = new ArrayList<>();
        if (mMedium[mMusicDevice]) addFiles(mRoots[mMusicDevice], files);
        return files;
    }

    private static void addFiles(Node folder, List<Node> files) {
        for (Node node : folder.mChildren) {
            if (node.mFile) files.add(node);
            else addFiles(node, files);
        }
    }

    private void setMusicDevice(int medium) {
        mMusicDevice = medium;
        setFile(0);
    }

    private int playTime() {
        return mPlayTime + (mMusicPlaying ? (int) ((SystemClock.uptimeMillis() - mPlayStart) / 1000) : 0);
    }

    private void setPlaying(boolean playing) {
        mPlayTime = playTime();
        mPlayStart = SystemClock.uptimeMillis();
        mMusicPlaying = playing;
    }

    private void setFile(int index) {
        mFile = index;
        mPlayTime = 0;
        mPlayStart = SystemClock.uptimeMillis();
        changed(MODE_ATTRS[MODE_MUSIC]);
    }

    /** Device music: 3 play control, 2 file, 6 medium, 7 play mode. */
    private int music(int sub, int action, int medium) {
        List<Node> files = playlist();
        if ((sub == 2 || sub == 3) && files.isEmpty()) return NO_MEDIUM;
        if (sub == 3 && action <= 1) {
            setPlaying(action == 0);
        } else if (sub == 3 && action <= 3) {
            int length = files.get(mFile).length();
            mPlayTime = Math.max(0, Math.min(length, playTime() + (action == 2 ? 5 : -5)));
            mPlayStart = SystemClock.uptimeMillis();
            changed("CURT");
        } else if (sub == 2 && action <= 1) {
            setFile((mFile + (action == 1 ? 1 : files.size() - 1)) % files.size());
        } else if (sub == 6 && action == 2) {
            if (medium < 0 || medium >= mMedium.length || !mMedium[medium]) return NO_MEDIUM;
            setMusicDevice(medium);
        } else if (sub == 6 && action <= 1) {
            // the next or previous medium that is in; with no other one there is nothing to switch to
            int next = -1;
            for (int i = 1; i < mMedium.length && next < 0; i++) {
                int other = (mMusicDevice + (action == 1 ? i : mMedium.length - i)) % mMedium.length;
                if (mMedium[other]) next = other;
            }
            if (next < 0) return NO_MEDIUM;
            setMusicDevice(next);
        } else if (sub == 7 && action == 0xFF) {
            mPlayMode = mPlayMode >= 0x10 ? 1 : mPlayMode << 1;
            changed("PLCU");
        } else if (sub == 7 && Integer.bitCount(action) == 1 && action <= 0x10) {
            mPlayMode = action;
            changed("PLCU");
        } else {
            return 1;
        }
        return 0;
    }

    /** Radio: 2 channel scan, 3 channel and frequency control; value is a channel or frequency. */
    private int radio(int sub, int action, int value) {
        if (sub == 2 && action == 0) {
            mChannels.clear();
            for (int station : STATIONS) mChannels.add(station);
            tune(STATIONS[0]);
        } else if (sub == 2 && (action == 1 || action == 2)) {
            int found = action == 1 ? STATIONS[0] : STATIONS[STATIONS.length - 1];
            for (int i = 0; i < STATIONS.length; i++) {
                int station = STATIONS[action == 1 ? i : STATIONS.length - 1 - i];
                if (action == 1 ? station > mFrequency : station < mFrequency) {
                    found = station;
                    break;
                }
            }
            tune(found);
        } else if (sub == 2 && action == 5) {
            return 0;  // a scan here ends at once, so there is nothing to stop
        } else if (sub == 3 && action <= 1) {
            if (mChannels.isEmpty()) return 1;
            int size = mChannels.size();
            int channel = action == 1 ? mChannel % size + 1 : (mChannel <= 1 ? size : mChannel - 1);
            tune(mChannels.get(channel - 1));
        } else if (sub == 3 && action <= 3) {
            int step = action == 3 ? 1 : -1;
            int range = FREQUENCY_MAX - FREQUENCY_MIN + 1;
            tune(FREQUENCY_MIN + (mFrequency - FREQUENCY_MIN + step + range) % range);
        } else if (sub == 3 && action == 4 && value >= FREQUENCY_MIN && value <= FREQUENCY_MAX) {
            // a frequency: it becomes a channel of its own
            if (!mChannels.contains(value)) mChannels.add(value);
            tune(mFrequency);
        } else if (sub == 3 && action == 4 && value >= 1) {
            // a channel number: the current frequency is stored there
            if (value <= mChannels.size()) mChannels.set(value - 1, mFrequency);
            else mChannels.add(mFrequency);
            tune(mFrequency);
        } else if (sub == 3 && action == 5 && value >= 1 && value <= mChannels.size()) {
            mChannels.remove(value - 1);
            tune(mFrequency);
        } else if (sub == 3 && action == 6 && value >= 1 && value <= mChannels.size()) {
            tune(mChannels.get(value - 1));
        } else if (sub == 3 && action == 7 && value >= FREQUENCY_MIN && value <= FREQUENCY_MAX) {
            tune(value);
        } else if (sub == 3 && (action == 8 || action == 9)) {
            mRadioPlaying = action == 8;
        } else {
            return 1;
        }
        return 0;
    }

    private void tune(int frequency) {
        mFrequency = frequency;
        mChannel = mChannels.indexOf(frequency) + 1;
        changed(MODE_ATTRS[MODE_RADIO]);
    }

    /** ATTRS: [mode][n][n keys]; n = 0 gives the general attributes and those of the mode. */
    private void getAttributes(int seq, byte[] p) {
        List<String> names = new ArrayList<>();
        int n = p.length >= 2 ? p[1] & 0xFF : 0;
        if (n == 0) {
            names.addAll(Arrays.asList(GENERAL_ATTRS));
            if (p.length > 0 && p[0] >= 0 && p[0] < MODE_ATTRS.length) names.addAll(Arrays.asList(MODE_ATTRS[p[0]]));
        }
        for (int i = 0; i < n && 2 + 4 * i + 4 <= p.length; i++) {
            names.add(new String(p, 2 + 4 * i, 4, Charset.forName("US-ASCII")));
        }
        reply(seq, 0, 0, attributes(names));
    }

    private byte[] attributes(Collection<String> names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names) {
            byte[] value = value(name);
            if (value == null) continue;
            out.write(name.getBytes(), 0, 4);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private void changed(String... names) {
        mChanged.addAll(Arrays.asList(names));
    }

    private static byte[] number(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private byte[] value(String name) {
        List<Node> files = playlist();
        Node file = files.isEmpty() ? null : files.get(Math.min(mFile, files.size() - 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (name) {
            case "MODN": return number(MODE_NAMES.length);
            case "MODI":
                for (String mode : MODE_NAMES) {
                    out.write(mode.getBytes(), 0, mode.length());
                    out.write(0);
                }
                return out.toByteArray();
            case "MVOL": return number(mMaxVolume);
            case "CVOL": return number(mVolume);
            case "EQSL": return number(EQ_PRESETS.length);
            case "EQVL":
                for (byte[] preset : mEqValues) out.write(preset, 0, preset.length);
                return out.toByteArray();
            case "EQCU": return number(1 << mEq);
            case "MDEV": return number((mMedium[0] ? 1 : 0) + (mMedium[1] ? 1 : 0) + (mMedium[2] ? 1 : 0));
            case "CDEV": return number(mMusicDevice);
            case "TOTF": return number(files.size());
            case "PLMD": return number(0x1F);
            case "PLCU": return number(mPlayMode);
            case "LMOD": return number(mLightMode);
            case "LBRI": return number(mBrightness);
            case "LEFF": return number(mEffects);
            case "LWHI": return number(mWhite);
            case "LRED": return number(mRed);
            case "LGRR": return number(mGreen);
            case "LBLU": return number(mBlue);
            case "FMTF":
                for (int channel : mChannels) out.write(number(channel), 2, 2);
                return out.toByteArray();
            case "FMCF": return number(mChannel);
            case "FMCP": return number(mFrequency);
            default:
                break;
        }
        if (file == null) return null;
        switch (name) {
            case "CURF": return number(mFile + 1);
            case "FILN":
                out.write(0);
                byte[] text = file.mName.getBytes(Charset.forName("UTF-16LE"));
                out.write(text, 0, text.length);
                return out.toByteArray();
            case "TOTT": return number(file.length());
            case "SATT": return number(0);
            case "CURT": return number(Math.min(file.length(), playTime()));
            case "CLUS": return number(file.mCluster);
            default: return null;
        }
    }

    // ---- device music: folders and files ----

    /** DIR: [mode][start, 2][step][dirs only][n][clusters, root first]; answered with a page. */
    private void listFolder(int seq, byte[] p) {
        if (p.length < 10 || p[0] != MODE_MUSIC || mMode != MODE_MUSIC) {
            reply(seq, 1, 0);
            return;
        }
        if (!mMedium[mMusicDevice]) {
            reply(seq, 1, NO_MEDIUM);
            return;
        }
        Node folder = mRoots[mMusicDevice];
        for (int i = 1; i < (p[5] & 0xFF) && folder != null; i++) {
            folder = child(folder, readInt(p, 6 + 4 * i), false);
        }
        if (folder == null) {
            reply(seq, 1, 0);
            return;
        }
        List<Node> entries = new ArrayList<>();
        for (Node node : folder.mChildren) {
            if (!node.mFile || p[4] == 0) entries.add(node);
        }
        int start = Math.max(1, (p[1] & 0xFF) << 8 | (p[2] & 0xFF));
        int end = Math.min(entries.size(), start - 1 + (p[3] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(start >> 8);
        out.write(start);
        out.write(1 + Math.max(0, end - start + 1));
        out.write(end >= entries.size() ? 1 : 0);
        entry(out, folder);
        for (int i = start - 1; i < end; i++) entry(out, entries.get(i));
        mSpeaker.send(0x82, seq, out.toByteArray());
    }

    private static int readInt(byte[] p, int at) {
        return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF);
    }

    private static Node child(Node folder, int cluster, boolean file) {
        for (Node node : folder.mChildren) {
            if (node.mCluster == cluster && node.mFile == file) return node;
        }
        return null;
    }

    private static void entry(ByteArrayOutputStream out, Node node) {
        byte[] name = node.mName.getBytes(Charset.forName("UTF-16LE"));
        out.write(number(node.mCluster), 0, 4);
        out.write(node.mFile ? 1 : 0);
        out.write(0);
        out.write(name.length);
        out.write(name, 0, name.length);
    }

    /** PLAY: [mode][n][clusters]; the last cluster names the file. */
    private void playFile(int seq, byte[] p) {
        List<Node> files = playlist();
        int index = -1;
        if (p.length >= 6 && p[0] == MODE_MUSIC && mMode == MODE_MUSIC) {
            int cluster = readInt(p, p.length - 4);
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).mCluster == cluster) index = i;
            }
        }
        if (index < 0) {
            reply(seq, 1, files.isEmpty() ? NO_MEDIUM : 0);
            return;
        }
        setFile(index);
        setPlaying(true);
        reply(seq, 0, 0);
        pushPlayState(MODE_MUSIC);
    }

    // ---- light ----

    /** LIGHT and SCENE: [mode][light mode or scene, 2][six int lists]. */
    private void light(int seq, byte[] p, boolean scene) {
        int[][] lists = new int[6][];
        int at = 3;
        for (int i = 0; i < 6; i++) {
            int count = at < p.length ? p[at] & 0xFF : 0;
            lists[i] = new int[count];
            for (int k = 0; k < count && at + 5 + 4 * k <= p.length; k++) lists[i][k] = readInt(p, at + 1 + 4 * k);
            at += 1 + 4 * count;
        }
        if (p.length < 3 || p[0] != MODE_LIGHT || at > p.length) {
            reply(seq, 1, 0);
            return;
        }
        int value = (p[1] & 0xFF) << 8 | (p[2] & 0xFF);
        if (scene) {
            mLightMode = 0xFF00 | (value & 0xFF);
            mScene = lists;
        } else {
            if (lists[0].length > 0) mBrightness = lists[0][0];
            if (value == 1 && lists[2].length > 0) mWhite = lists[2][0];
            if (value == 2 && lists[3].length > 0 && lists[4].length > 0 && lists[5].length > 0) {
                mRed = lists[3][0];
                mGreen = lists[4][0];
                mBlue = lists[5][0];
            }
            if (value == 3 && lists[1].length > 0) mEffects = lists[1][0];
            mLightMode = value;
        }
        changed(MODE_ATTRS[MODE_LIGHT]);
        reply(seq, 0, 0);
        pushData(MODE_LIGHT);
    }
}
