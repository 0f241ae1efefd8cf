package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The radio page on the speaker: its frequency and channels, tuning on the scale, a channel
 * selected, saved with a long press and deleted with a swipe, play/pause and the pop-up's volume.
 */
public class JL_RadioFragmentTest extends JL_AppTestBase {

    private TextView mFrequency;
    private TextView mBottom;
    private ListView mChannels;

    private void startRadio() {
        startConnected();
        tapMode(4);
        mFrequency = (TextView) mMain.findViewById(R.id.radio_current_frequency);
        mBottom = (TextView) mMain.findViewById(R.id.current_radio);
        mChannels = (ListView) mMain.findViewById(R.id.channelList);
        // The speaker's data push closes the switching box, long before it would hide itself.
        long start = System.currentTimeMillis();
        waitFor(new Condition() {
            public boolean holds() {
                return !shows(mApp.getString(R.string.msg_switch_mode));
            }
        });
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The speaker's frequency, from its attributes.
        showsFrequency("87.5");
    }

    @Test
    public void tuningSavingSelectingAndDeletingReachTheSpeaker() {
        startRadio();
        View scale = mMain.findViewById(R.id.radio_current_frequency_scroll);

        // A slow drag of 112 ticks (8 px each), held still before letting go: 98.7 MHz.
        drag(scale, 1000, 20, -8, 112, 100, 200);
        // Each 8 px tick is 0.1 MHz, so 112 ticks from 87.5 give 87.5 + 11.2 = 98.7.
        showsFrequency("98.7");
        // FMCP holds the frequency in tenths of a MHz, so 98.7 MHz is 987.
        assertEquals(987, radio().get("FMCP"));

        // A long press on the large frequency saves it as a channel.
        mFrequency.performLongClick();
        showsChannels("98.7");
        // Channels are keyed from 1 in the speaker's table.
        assertEquals(987, channels().get(1));
        // The speaker's data push has closed the saving box.
        assertFalse(shows(mApp.getString(R.string.msg_save_channel)));

        // A flick: the scale runs on after the finger leaves it, while frames are drawn.
        drag(scale, 1000, 20, -30, 5, 16, 0);
        // Frames are drawn inside the check because Robolectric draws none on its own, and the
        // run-on only shows as frames are drawn.
        waitFor(new Condition() {
            public boolean holds() {
                frame();
                return !mBottom.getText().toString().startsWith("98.7");
            }
        });
        int flung = (Integer) radio().get("FMCP");
        // The finger let go at 100.6 MHz.
        assertTrue("ran on: " + flung, flung > 1006);
        // The bottom line prints the float of FMCP / 10, e.g. 1012 gives "101.2 MHz".
        assertEquals(flung / 10f + " MHz", mBottom.getText().toString());
        mFrequency.performLongClick();
        // Channels keep the order in which they were saved.
        showsChannels("98.7", String.valueOf(flung / 10f));

        // Channel 1 tapped: the speaker tunes to it and the row is marked.
        mChannels.getChildAt(0).performClick();
        showsFrequency("98.7");
        // FMCF is the selected channel's number, counted from 1.
        assertEquals(1, radio().get("FMCF"));
        assertTrue(mChannels.getChildAt(0).findViewById(R.id.selected).isSelected());

        // Channel 1 swiped left shows its delete view; a tap there deletes it on the speaker, and
        // the row that takes its place is closed.
        View row = mChannels.getChildAt(0);
        // Eight moves of 20 px to the left, 160 px in all, from x 300 through the middle of the
        // first row.
        drag(mChannels, 300, row.getTop() + row.getHeight() / 2, -20, 8, 16, 0);
        View delete = row.findViewById(R.id.item_right);
        // The swipe leaves the row scrolled open by exactly the delete view's width.
        assertEquals(delete.getWidth(), row.getScrollX());
        // Taps the middle of the delete view, which sits at the row's right edge.
        tap(mChannels, row.getWidth() - delete.getWidth() / 2, row.getTop() + row.getHeight() / 2);
        showsChannels(String.valueOf(flung / 10f));
        assertEquals(0, mChannels.getChildAt(0).getScrollX());
        assertEquals(1, channels().size());
        assertFalse(shows(mApp.getString(R.string.msg_delete_channel)));
    }

    @Test
    public void playPauseAndThePopUpsVolumeReachTheSpeaker() {
        startRadio();
        mMain.findViewById(R.id.btnStartStop).performClick();
        waitFor(button(R.drawable.pause_drawable));
        assertTrue(playing());

        // Paused from elsewhere: the speaker's play state command turns the button back.
        mRcsp.radioPause(null);
        waitFor(button(R.drawable.play_drawable));
        mMain.findViewById(R.id.btnStartStop).performClick();
        waitFor(button(R.drawable.pause_drawable));
        assertTrue(playing());

        // Back on the page, the button shows the radio the speaker plays, and pauses it.
        tapMode(3);
        tapMode(4);
        waitFor(button(R.drawable.pause_drawable));
        mMain.findViewById(R.id.btnStartStop).performClick();
        waitFor(button(R.drawable.play_drawable));
        assertFalse(playing());

        mMain.findViewById(R.id.more_icon).performClick();
        idle(100);
        View window = rootViews().get(rootViews().size() - 1);
        SeekBar volume = (SeekBar) window.findViewById(R.id.seekBar_volume);
        assertEquals(15, volume.getProgress());
        // Five moves of a tenth of the width take the thumb from the middle by half the bar to the
        // right.
        drag(volume, volume.getWidth() / 2, volume.getHeight() / 2, volume.getWidth() / 10, 5, 50, 0);
        assertTrue(volume.getProgress() > 15);
        // The slider's value must equal the speaker's CVOL.
        assertEquals(volume.getProgress(), attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));
    }

    @Test
    public void aSpeakerThatDoesNotAnswerFailsSaveAndDelete() {
        startRadio();
        mFrequency.performLongClick();
        showsChannels("87.5");
        // From here the speaker answers nothing; the 87.5 channel saved before stays for the
        // delete.
        mSpeaker.setSilent(true);
        mFrequency.performLongClick();
        waitFor(showing(mApp.getString(R.string.msg_failed_to_save_channel)));

        View row = mChannels.getChildAt(0);
        drag(mChannels, 300, row.getTop() + row.getHeight() / 2, -20, 8, 16, 0);
        // 10 px in from the right edge lands on the delete view the swipe opened.
        tap(mChannels, row.getWidth() - 10, row.getTop() + row.getHeight() / 2);
        waitFor(showing(mApp.getString(R.string.msg_failed_to_delete_channel)));
    }

    /**
     * FMCP is the frequency in tenths of a MHz, FMCF the selected channel's number.
     */
    private Map<String, Object> radio() {
        return attributes(JL_BluetoothRcsp.ATTR_FM_CURRENT_FREQ_POINT, JL_BluetoothRcsp.ATTR_FM_CURRENT_CHANNEL);
    }

    /**
     * FMTF maps each channel's number to its frequency in tenths of a MHz.
     */
    private SparseIntArray channels() {
        return (SparseIntArray) attributes(JL_BluetoothRcsp.ATTR_FM_TOTAL_CHANNEL).get("FMTF");
    }

    /**
     * Waits until the large number shows mhz and the bottom line shows mhz followed by " MHz".
     */
    private void showsFrequency(final String mhz) {
        waitFor(new Condition() {
            public boolean holds() {
                return (mhz + " MHz").contentEquals(mBottom.getText()) && mhz.contentEquals(mFrequency.getText());
            }
        });
    }

    /** Waits until the channel list shows these frequencies, numbered from 1. */
    private void showsChannels(final String... mhz) {
        waitFor(new Condition() {
            public boolean holds() {
                // A different row count fails at once, so extra or missing rows never pass.
                if (mChannels.getChildCount() != mhz.length) return false;
                for (int i = 0; i < mhz.length; i++) {
                    View row = mChannels.getChildAt(i);
                    // The index label shows the number and a dot, e.g. "1.".
                    if (!((i + 1) + ".").contentEquals(((TextView) row.findViewById(R.id.tv_radio_station_index)).getText())
                            || !mhz[i].contentEquals(((TextView) row.findViewById(R.id.tv_radio_station_frequency)).getText())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Whether the speaker's radio plays (JL_SpeakerState keeps it package-private). */
    private boolean playing() {
        try {
            // A missing field fails the test through the AssertionError below.
            Field field = mSpeaker.getState().getClass().getDeclaredField("mRadioPlaying");
            field.setAccessible(true);
            return field.getBoolean(mSpeaker.getState());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The play/pause button shows this image. */
    private Condition button(final int image) {
        return new Condition() {
            public boolean holds() {
                // The resource the background was created from is what tells the play and pause
                // images apart.
                return shadowOf(mMain.findViewById(R.id.btnStartStop).getBackground()).getCreatedFromResId() == image;
            }
        };
    }

    private static Condition showing(final String text) {
        return new Condition() {
            public boolean holds() {
                return shows(text);
            }
        };
    }

    /**
     * A finger put down at (x, y) and moved dx a step, the looper clock following it; it stays
     * still for holdMillis before it is lifted.
     */
    private static void drag(View view, float x, float y, float dx, int steps, long stepMillis, long holdMillis) {
        // All events share this down time, as one gesture does; their event times follow the
        // looper clock.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            idle(stepMillis);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
        }
        // A last move at the same point after the hold, so the finger is still when it is lifted
        // and the scale does not run on.
        if (holdMillis > 0) {
            idle(holdMillis);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * steps, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * steps, y, 0));
        idle(0);
    }

    private static void tap(View view, float x, float y) {
        // Down and up at one point, 50 ms apart, with no movement.
        drag(view, x, y, 0, 0, 0, 50);
    }

    /** Draws the main window once, as the screen does each frame (Robolectric draws none). */
    private void frame() {
        View decor = mMain.getWindow().getDecorView();
        // A window-sized bitmap to draw into; its pixels are never read.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
