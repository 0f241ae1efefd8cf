/*
 * Writes a small MIDI file byte by byte, converts it with midiToWav and reads the WAV header
 * fields and samples back in little-endian order. The checks cover the output format, the length
 * implied by the tempo, and that each note makes sound. Two bad inputs must fail and leave no
 * output file.
 */
package com.jieli.audio.midi_decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JL_MidiDecodeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File file(String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void midiBecomesWavOfItsNotesAndTempo() throws Exception {
        // Format 0, 96 ticks a quarter, tempo 1 s a quarter: C4 then E4, one quarter each.
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40,
                0, (byte) 0x90, 60, 100, 0x60, (byte) 0x80, 60, 0,
                0, (byte) 0x90, 64, 100, 0x60, 64, 0,
                0, (byte) 0xFF, 0x2F, 0};
        // 22 header bytes: MThd (4), its length (4), its 6 data bytes, then MTrk (4) and the track
        // length (4).
        ByteBuffer midi = ByteBuffer.allocate(22 + track.length);
        midi.put("MThd".getBytes()).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 96)
                .put("MTrk".getBytes()).putInt(track.length).put(track);
        File wav = new File(context.getCacheDir(), "out.wav");

        JL_MidiDecode decode = new JL_MidiDecode(context);
        // A return of 0 means the conversion succeeded.
        assertEquals(0, decode.midiToWav(file("in.mid", midi.array()).getPath(), wav.getPath(), 16000));

        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(out.array(), 8, 8));
        assertEquals(1, out.getShort(20)); // PCM
        assertEquals(1, out.getShort(22)); // mono
        assertEquals(16000, out.getInt(24));
        assertEquals(16, out.getShort(34));
        assertEquals("data", new String(out.array(), 36, 4));
        // The data size is held at offset 40; each 16-bit mono sample takes 2 bytes.
        int samples = out.getInt(40) / 2;
        // The file is exactly the 44-byte header plus the data, and the RIFF size at offset 4
        // counts every byte after its first 8.
        assertEquals(44 + samples * 2, out.capacity());
        assertEquals(out.capacity() - 8, out.getInt(4));
        // two notes of 1 s each at 60 bpm, and a short tail
        assertTrue(samples >= 2 * 16000 && samples <= 2 * 16000 + 16000 / 5);
        int loudFirst = 0;
        int loudSecond = 0;
        // Takes the peak absolute sample over each note's second. A peak above 1000 in both halves
        // shows that both notes sound, not just the first.
        for (int i = 0; i < 16000; i++) {
            loudFirst = Math.max(loudFirst, Math.abs(out.getShort(44 + 2 * i)));
            loudSecond = Math.max(loudSecond, Math.abs(out.getShort(44 + 2 * (16000 + i))));
        }
        assertTrue(loudFirst > 1000 && loudSecond > 1000);

        // Another rate asked for is the rate given.
        assertEquals(0, decode.midiToWav(file("in.mid", midi.array()).getPath(), wav.getPath(), 8000));
        out = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(8000, out.getInt(24));
        // At 8000 Hz the same bound becomes 16000 samples plus a 1600-sample tail.
        assertTrue(out.getInt(40) / 2 <= 2 * 8000 + 8000 / 5);
    }

    @Test
    public void unreadableMidiFails() throws Exception {
        JL_MidiDecode decode = new JL_MidiDecode(context);
        File wav = new File(context.getCacheDir(), "bad.wav");
        // A missing input and a text file both return a non-zero code.
        assertNotEquals(0, decode.midiToWav(new File(context.getCacheDir(), "missing.mid").getPath(),
                wav.getPath(), 16000));
        assertNotEquals(0, decode.midiToWav(file("text.mid", "not a midi file".getBytes()).getPath(),
                wav.getPath(), 16000));
        // Neither failure leaves a WAV file behind.
        assertTrue(!wav.exists());
    }
}
