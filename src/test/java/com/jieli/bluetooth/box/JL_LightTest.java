/*
 * Exercises the light page at mode-bar position 3, the light-control screen and the small floating
 * window against the speaker's light attributes. Every check reads values back through light(), so
 * a control passes only once its value has reached the speaker. The floating window lives in
 * static fields of JL_SmallWindowManager, which are cleared before each test, and smallWindow
 * finds it among the root views by its Light text. Scene changes are also pushed straight through
 * mRcsp.setLightSceneMode, so the page and the screen must follow the speaker's report rather than
 * a tap.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneData;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneValue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;

/** The light page, the light-control screen and the small floating window, on the speaker. */
public class JL_LightTest extends JL_AppTestBase {

    /** The floating window is static: a new app start has none shown. */
    @Before
    public void forgetSmallWindow() throws Exception {
        // Sets each non-final field to false for a boolean and null for anything else. This
        // assumes every such field is static and is either a boolean or a reference type.
        for (Field field : JL_SmallWindowManager.class.getDeclaredFields()) {
            if (Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    @Test
    public void colourTabSwitchWhiteColourBrightnessAndBlinkReachTheSpeaker() {
        startConnected();
        tapMode(3);
        // Each click on the master switch is checked only after the toggle shows the new state,
        // then LMOD is read back from the speaker.
        final View master = mMain.findViewById(R.id.master_switch);
        master.performClick();
        await(checked(master, true));
        assertEquals(1, light().get("LMOD"));
        master.performClick();
        await(checked(master, false));
        assertEquals(0, light().get("LMOD"));

        // A quarter turn on the hue ring, below its centre: half magenta, half blue.
        View picker = mMain.findViewById(R.id.id_color_picker);
        touch(picker, picker.getWidth() / 2f, picker.getHeight() * 0.6f);
        Map<String, Object> colour = light();
        assertEquals(2, colour.get("LMOD"));
        assertEquals(128, colour.get("LRED"));
        assertEquals(0, colour.get("LGRR"));
        assertEquals(255, colour.get("LBLU"));

        SeekBar brightness = (SeekBar) mMain.findViewById(R.id.sb_lightness);
        // Three quarters along the bar puts progress above 50, and LBRI must equal the bar's
        // progress exactly.
        touch(brightness, brightness.getWidth() * 0.75f, brightness.getHeight() / 2f);
        assertTrue(brightness.getProgress() > 50);
        assertEquals(brightness.getProgress(), light().get("LBRI"));

        View white = mMain.findViewById(R.id.white_light_switch);
        white.performClick();
        await(checked(white, true));
        assertEquals(1, light().get("LMOD"));
        // White again goes back to the colour last picked.
        white.performClick();
        await(checked(white, false));
        colour = light();
        assertEquals(2, colour.get("LMOD"));
        assertEquals(128, colour.get("LRED"));
        assertEquals(255, colour.get("LBLU"));

        // The effect (counted from 1) in bits 0-5, the speed in bits 6-7: slow is 2.
        ((Spinner) mMain.findViewById(R.id.color_blink_mode)).setSelection(2);
        idle(100);
        Map<String, Object> blink = light();
        assertEquals(3, blink.get("LMOD"));
        assertEquals(3, blink.get("LEFF"));
        // Spinner item 2 gives effect 3, since effects count from 1. Slow puts speed 2 in bits
        // 6-7, so LEFF becomes 2<<6 | 3 = 0x83.
        mMain.findViewById(R.id.slow).performClick();
        assertEquals(0x80 | 3, light().get("LEFF"));
    }

    @Test
    public void tabsTheSpeakersLightModeSelectsAndEachScene() {
        startConnected();
        // The pager's colour tab is item 0 and its scene tab is item 1; tapping the tab labels
        // switches between them.
        final ViewPager tabs = (ViewPager) tapMode(3).getView().findViewById(R.id.pager);
        find(TextView.class, "Scene").performClick();
        assertEquals(1, tabs.getCurrentItem());
        find(TextView.class, "Colour").performClick();
        assertEquals(0, tabs.getCurrentItem());
        // The speaker's light turns to a scene elsewhere: its poll brings the scene tab.
        JL_BluetoothRcspLightSceneData channel = new JL_BluetoothRcspLightSceneData(0,
                Collections.singletonList(new JL_BluetoothRcspLightSceneValue(0, 0xFF, 1)));
        // Scene 3 with four copies of a single-value channel is set through the RCSP layer,
        // bypassing the page.
        mRcsp.setLightSceneMode(3, Collections.nCopies(4, channel), null);
        waitFor(new Condition() {
            public boolean holds() {
                return tabs.getCurrentItem() == 1;
            }
        });
        // Opened again, the page shows the scene tab for the speaker's scene.
        tapMode(4);
        assertEquals(1, ((ViewPager) tapMode(3).getView().findViewById(R.id.pager)).getCurrentItem());

        // Each of the six scene cells, tapped in turn, must become the activated cell and set LMOD
        // to 0xFF00 plus its index, for example 0xFF02 for the third.
        final GridView scenes = (GridView) mMain.findViewById(R.id.gridView1);
        for (int i = 0; i < 6; i++) {
            final int scene = i;
            scenes.performItemClick(scenes.getChildAt(i), i, i);
            await(new Condition() {
                public boolean holds() {
                    return scenes.getChildAt(scene).isActivated();
                }
            });
            assertEquals(0xFF00 | i, light().get("LMOD"));
        }
    }

    @Test
    public void lightControlScreenFromTheTopBarAndTheSmallWindow() {
        startConnected();
        // The first poll reports the light off; the device list counts as in the light page.
        waitFor(new Condition() {
            public boolean holds() {
                return mEvents.values.containsKey("LMOD");
            }
        });
        // No window is shown while the device list is up. On mode 4 it appears, and like the
        // top-right icon it is not selected while the light is reported off.
        assertEquals(null, smallWindow());
        tapMode(4);
        View topRight = mMain.findViewById(R.id.iv_top_right);
        assertFalse(topRight.isSelected());
        View window = smallWindow();
        assertTrue(window != null && !window.isSelected());

        // Back on the light page the window goes away; the top-right icon opens the light-control
        // screen instead.
        tapMode(3);
        assertEquals(null, smallWindow());
        topRight.performClick();
        assertLightControl(shadowOf(mMain).getNextStartedActivity());

        tapMode(4);
        smallWindow().performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertLightControl(intent);
        // Pausing the main screen, as when the light-control screen takes over, removes the
        // floating window.
        mController.pause();
        assertEquals(null, smallWindow());

        ActivityController<JL_LightControlActivity> control = Robolectric.buildActivity(JL_LightControlActivity.class, intent).setup();
        final View master = control.get().findViewById(R.id.master_switch);
        master.performClick();
        await(checked(master, true));
        assertEquals(1, light().get("LMOD"));
        // The light is switched on from the control screen. After the main screen resumes, both
        // the window and the top-right icon show as selected.
        control.pause();
        mController.resume();
        control.stop().destroy();
        assertTrue(smallWindow().isSelected());
        assertTrue(topRight.isSelected());

        // Dropping the link removes the window.
        mSpeaker.switchOff();
        waitFor(new Condition() {
            public boolean holds() {
                return smallWindow() == null;
            }
        });
    }

    @Test
    public void aSceneReportedBeforeTheLightControlScreenIsBuiltOpensItsTab() {
        startConnected();
        // The screen is created, its light page with it, but not yet started: no views yet.
        ActivityController<JL_LightControlActivity> control = Robolectric.buildActivity(JL_LightControlActivity.class).create();
        idle(0);
        JL_BluetoothRcspLightSceneData channel = new JL_BluetoothRcspLightSceneData(0,
                Collections.singletonList(new JL_BluetoothRcspLightSceneValue(0, 0xFF, 1)));
        mRcsp.setLightSceneMode(3, Collections.nCopies(4, channel), null);
        // The LMOD read-back of 0xFF03 shows the report arrived before the screen started. The
        // pager must still open on the scene tab once its views exist.
        waitFor(new Condition() {
            public boolean holds() {
                return Integer.valueOf(0xFF03).equals(mEvents.values.get("LMOD"));
            }
        });
        idle(0);
        control.start().resume();
        assertEquals(1, ((ViewPager) control.get().findViewById(R.id.pager)).getCurrentItem());
        control.pause().stop().destroy();
        idle(0);
    }

    private static void assertLightControl(Intent intent) {
        assertEquals(JL_LightControlActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** The floating window, a window of its own with the light text; null when not shown. */
    private static View smallWindow() {
        // Searches every root view, not the activity's own, because the window is a root of its
        // own.
        for (View root : rootViews()) {
            if (root instanceof TextView && "Light".contentEquals(((TextView) root).getText())) return root;
        }
        return null;
    }

    /**
     * Reads the six light attributes from the speaker into one map keyed by their short names,
     * such as LMOD and LBRI.
     */
    private Map<String, Object> light() {
        return attributes(JL_BluetoothRcsp.ATTR_LIGHT_MODE, JL_BluetoothRcsp.ATTR_LIGHT_BRIGHTNESS,
                JL_BluetoothRcsp.ATTR_LIGHT_EFFECTS, JL_BluetoothRcsp.ATTR_LIGHT_RED,
                JL_BluetoothRcsp.ATTR_LIGHT_GREEN, JL_BluetoothRcsp.ATTR_LIGHT_BLUE);
    }

    private static Condition checked(final View toggle, final boolean on) {
        return new Condition() {
            public boolean holds() {
                return ((CompoundButton) toggle).isChecked() == on;
            }
        };
    }

    /**
     * A single tap at one spot: down, then up 10 ms later at the same coordinates.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
