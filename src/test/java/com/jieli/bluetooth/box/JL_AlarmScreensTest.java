package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The alarm screens (job 11) the way the user reaches them: About at the top left of the device
 * list, then Alarm; the list, the add page and back.
 */
public class JL_AlarmScreensTest extends JL_AppTestBase {

    @Test
    public void alarmListAndAddPageFromTheAboutScreen() {
        // The top-left view of the device list opens About.
        startMain();
        mMain.findViewById(R.id.tv_top_left).performClick();
        // open() checks the class of the started activity before building it.
        Activity about = open(mMain, AboutActivity.class);
        assertEquals(mApp.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        about.findViewById(R.id.about_alarm).performClick();
        Activity alarms = open(about, JL_AlarmActivity.class);

        // The list: two alarms at 12:12 that repeat every day, each with its switch.
        final RecyclerView list = (RecyclerView) alarms.findViewById(R.id.rc_alarm);
        // The rows appear only once the alarms have loaded, so this waits rather than reading the
        // list straight away.
        waitFor(new Condition() {
            public boolean holds() {
                return list.getChildCount() == 2;
            }
        });
        View row = list.getChildAt(0);
        assertEquals("12:12", ((TextView) row.findViewById(R.id.tv_alarm_time)).getText().toString());
        assertEquals("早上好", ((TextView) row.findViewById(R.id.tv_alarm_name)).getText().toString());
        // Starting with Monday and ending with Sunday means every day of the week is listed.
        assertTrue(((TextView) row.findViewById(R.id.tv_alarm_week)).getText().toString().startsWith(mApp.getString(R.string.week_monday)));
        assertTrue(((TextView) row.findViewById(R.id.tv_alarm_week)).getText().toString().endsWith(mApp.getString(R.string.week_sunday)));

        // The top-right button opens the add page, whose buttons open its dialogs, and brings the
        // list back.
        ViewPager pages = (ViewPager) alarms.findViewById(R.id.alarm_page);
        assertEquals(0, pages.getCurrentItem());
        alarms.findViewById(R.id.ibtn_right).performClick();
        // 100 ms on the looper clock lets the posted page change finish.
        idle(100);
        assertEquals(1, pages.getCurrentItem());
        Button name = find(Button.class, mApp.getString(R.string.alarm_name));
        assertNotNull(name);
        name.performClick();
        idle(100);
        assertTrue(shows(mApp.getString(R.string.button_text_ok)));
        // The dialog is the newest window, so it is the last root view.
        assertNotNull(rootViews().get(rootViews().size() - 1).findViewById(R.id.et_alarm_named));
        find(Button.class, mApp.getString(R.string.button_text_no)).performClick();
        idle(100);

        // The same right button switches the pager back to the list.
        alarms.findViewById(R.id.ibtn_right).performClick();
        idle(100);
        assertEquals(0, pages.getCurrentItem());
    }

    /** Builds the activity that the given one started, with its intent, as Android would. */
    private static Activity open(Activity from, Class<? extends Activity> type) {
        // Each call takes one started intent off the queue, so this is called once per started
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Robolectric tracks no window focus, so the decor view is set as the focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
        idle(100);
        return activity;
    }
}
