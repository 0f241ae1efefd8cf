package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.box.fragment.JL_UsbDiskFragment;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Line-in and USB disk (jobs 8 and 9) on the speaker: play and pause from the page's button and
 * from the speaker's own, the disc spinning while it plays, and the pop-up's volume.
 */
public class JL_LineInUsbDiskTest extends JL_AppTestBase {

    /** Each play state the speaker pushes, with what the page showed as it arrived. */
    private final List<String> mPushes = new CopyOnWriteArrayList<>();
    private View mButton;
    private View mDisc;

    @Test
    public void lineInPlaysAndPausesWithTheDiscAndSetsTheVolume() throws Exception {
        // Mode 5 in the bar is line-in.
        playPauseAndVolume(5, R.id.linein_btnStartStop, R.id.linein_more_icon);
        // The reply to each tap already shows what was asked, before the speaker's push confirms it.
        assertEquals(Arrays.asList("[1, 4, 2, 0] playing", "[1, 4, 2, 1] paused"), mPushes.subList(0, 2));
    }

    @Test
    public void usbDiskPlaysAndPausesWithTheDiscAndSetsTheVolume() throws Exception {
        // Mode 6 in the bar is the USB disk.
        playPauseAndVolume(6, R.id.udisk_btnStartStop, R.id.udisk_more_icon);
    }

    @Test
    public void aPlayStateBeforeTheUsbDiskPageIsBuiltIsPassedOver() {
        startConnected();
        mButton = tapMode(6).getView().findViewById(R.id.udisk_btnStartStop);
        // Another USB disk page, created on a screen not yet started: it has no views yet.
        ActivityController<AboutActivity> host = Robolectric.buildActivity(AboutActivity.class).create();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new JL_UsbDiskFragment()).commitNow();
        // The push reaches both pages, and the one without views has to pass it over.
        mSpeaker.pressPlayPauseButton();
        waitFor(new Condition() {
            public boolean holds() {
                return playing();
            }
        });
        idle(0);
        // Destroyed only after the push has been handled, so both pages see it.
        host.destroy();
        idle(0);
    }

    private void playPauseAndVolume(int position, int button, int more) throws Exception {
        startConnected();
        // Registered before the page's own callback, so it hears each push first.
        mRcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public boolean onDeviceCommand(byte[] command, byte[] contents) {
                // Keeps only the four-byte play-state pushes, such as [1, 4, 2, 0].
                if (command.length == 4 && command[0] == 1 && command[2] == 2) {
                    mPushes.add(Arrays.toString(command) + (playing() ? " playing" : " paused"));
                }
                return false;
            }
        });
        View page = tapMode(position).getView();
        // Frames come as the clock moves on (by default one idle runs an animation to its end).
        ShadowChoreographer.setPaused(true);
        mButton = page.findViewById(button);
        mDisc = page.findViewById(R.id.circleImageView);
        assertPlaying(false);
        // The state the speaker pushed on entering the mode; the taps' pushes are kept from here.
        waitFor(new Condition() {
            public boolean holds() {
                return !mPushes.isEmpty();
            }
        });
        // Drops the push from entering the mode, so the list starts with the first tap's push.
        mPushes.clear();

        mButton.performClick();
        assertPlaying(true);
        mButton.performClick();
        assertPlaying(false);
        mSpeaker.pressPlayPauseButton();
        assertPlaying(true);

        page.findViewById(more).performClick();
        idle(100);
        idle(100);  // its window is laid out on a frame
        final JL_PopWindow pop = ((JL_Application) mApp).getPopWindow();
        assertTrue(pop.isShowing());
        final SeekBar volume = (SeekBar) pop.getContentView().findViewById(R.id.seekBar_volume);
        // The bar runs from 0 to 30 and starts halfway, at 15.
        assertEquals(30, volume.getMax());
        assertEquals(15, volume.getProgress());
        // The user's finger at three quarters of the bar: the speaker's volume follows.
        long t = SystemClock.uptimeMillis();
        float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.75f;
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals(volume.getProgress(), attributes(JL_BluetoothRcsp.ATTR_CURRENT_VOLUME).get("CVOL"));
        assertTrue(volume.getProgress() > 15);

        // A tap above the pop-up's panel closes it.
        View root = pop.getContentView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 1, 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(pop.isShowing());
        assertFalse(listens(pop));

        // Opened again it listens again; the link's drop closes it as a tap above it does.
        page.findViewById(more).performClick();
        idle(100);
        assertTrue(pop.isShowing() && listens(pop));
        mSpeaker.switchOff();
        waitFor(new Condition() {
            public boolean holds() {
                return !pop.isShowing();
            }
        });
        // The app drops its pop-up as well as closing it.
        assertNull(((JL_Application) mApp).getPopWindow());
        assertFalse(listens(pop));
    }

    private boolean playing() {
        // False until the page's button has been looked up.
        return mButton != null && shadowOf(mButton.getBackground()).getCreatedFromResId() == R.drawable.pause_drawable;
    }

    /** Waits for the page to show the state, then checks the disc turns only while playing. */
    private void assertPlaying(final boolean playing) {
        waitFor(new Condition() {
            public boolean holds() {
                return playing() == playing;
            }
        });
        float angle = mDisc.getRotation();
        // One second of frames, as five steps of 200 ms.
        for (int i = 0; i < 5; i++) idle(200);
        // The angle changes if and only if the page is playing.
        assertEquals(playing, mDisc.getRotation() != angle);
    }
}
