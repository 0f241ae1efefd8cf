package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.widgets.JL_VerticalSeekBar;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The equalizer screen against the speaker: presets, a band, reset, a band left unanswered,
 * saved on leaving.
 */
public class JL_EqualizerActivityTest extends JL_AppTestBase {

    @Test
    public void presetsBandsResetAndSaveReachTheSpeaker() {
        // Connects without the main screen; this test only needs the equalizer screen.
        connect(mSpeaker.getDevice());
        // The app's start (WelcomeActivity) gives the message box its context.
        JL_MessageBox.setContext(mApp);
        ActivityController<JL_EqualizerActivity> controller = Robolectric.buildActivity(JL_EqualizerActivity.class).setup();
        final JL_EqualizerActivity activity = controller.get();
        final JL_VerticalSeekBar firstBand = (JL_VerticalSeekBar) activity.findViewById(R.id.eq_band_1);
        // The speaker's answer fills the sliders with the first preset, offset by 12.
        await(new Condition() {
            public boolean holds() {
                // For example, a progress of 15 stands for the band value 3.
                return firstBand.getProgress() == 3 + 12;
            }
        });

        GridView presets = (GridView) activity.findViewById(R.id.id_eq_style);
        // The second preset, at position 1, goes to the speaker as 2.
        presets.performItemClick(null, 1, 1);
        await(new Condition() {
            public boolean holds() {
                return firstBand.getProgress() == 5 + 12;
            }
        });
        assertEquals(2, attributes(JL_BluetoothRcsp.ATTR_CURRENT_EQ).get("EQCU"));

        // A finger at the top of a band sets it to +12 on the speaker, for the preset it reported.
        long t = SystemClock.uptimeMillis();
        // A y of 0 is the top of the vertical bar, its highest value.
        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 0, 0));
        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 0, 0));
        assertEquals(12, bands(1)[0]);

        activity.findViewById(R.id.head_right_textview).performClick();
        // The top-right reset puts the band back to the preset's own 5.
        assertEquals(5, bands(1)[0]);

        // A band the speaker leaves unanswered: the screen says so.
        mSpeaker.setSilent(true);
        // A y equal to the height is the bottom of the band.
        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t + 12, MotionEvent.ACTION_DOWN, 1, firstBand.getHeight(), 0));
        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t + 14, MotionEvent.ACTION_UP, 1, firstBand.getHeight(), 0));
        // No answer ever comes, so the failure can only show once the clock moves on.
        awaitTicking(new Condition() {
            public boolean holds() {
                return shows(activity.getString(R.string.msg_failed_to_set_eq));
            }
        });
        mSpeaker.setSilent(false);

        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 1, 0, 0));
        firstBand.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 1, 0, 0));
        // Leaving the screen is what saves the bands.
        controller.pause().stop().destroy();
        // Saved on leaving: a reset now returns to the saved +12, not to the preset.
        mRcsp.resetEQ((byte) (1 << 1), null);
        assertEquals(12, bands(1)[0]);
    }

    private int[] bands(int preset) {
        // EQVL holds one band array per preset, indexed the same way as the reset bits.
        List<?> values = (List<?>) attributes(JL_BluetoothRcsp.ATTR_EQ_VALUE).get("EQVL");
        return (int[]) values.get(preset);
    }
}
