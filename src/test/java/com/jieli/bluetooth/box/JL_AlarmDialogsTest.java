/*
 * Robolectric test that hosts the alarm setting fragment in a plain FragmentActivity, clicks its
 * buttons to open the name, repeat and delete dialogs, and closes each dialog by a button's text.
 * Every dialog is looked up by the shared fragment tag "named". Both helpers drain the main looper
 * after each click, so the dialog's show or dismiss has taken effect before the asserts run.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jieli.bluetooth.box.fragment.JL_AlarmSettingFragment;
import com.jieli.jl_dialog.Jl_Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The alarm add page's name, repeat and delete dialogs, with the page hosted in a plain
 * FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_AlarmDialogsTest {
    private FragmentActivity mActivity;
    private View mPage;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JL_AlarmSettingFragment fragment = new JL_AlarmSettingFragment();
        // commitNow attaches the fragment synchronously, so getView() below already returns the
        // inflated page rather than null.
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        mPage = fragment.getView();
    }

    /**
     * Clicks a page button, then idles the looper so the dialog's fragment transaction commits;
     * the dialog must then be both marked shown and have a showing window.
     */
    private Jl_Dialog open(int buttonId) {
        mPage.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Jl_Dialog dialog = (Jl_Dialog) mActivity.getSupportFragmentManager().findFragmentByTag("named");
        assertNotNull(dialog);
        assertTrue(dialog.isShow() && dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * The button must be shown and its whole text must equal buttonText, since find compares the
     * full text, not a substring; after the click the tag lookup must come back empty.
     */
    private void assertClosedBy(Jl_Dialog dialog, String buttonText) {
        View button = JL_AppTestBase.find(dialog.getView(), Button.class, buttonText);
        assertNotNull(button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShow());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("named"));
    }

    @Test
    public void nameDialogTakesANameAndOpensAgainAfterOk() {
        Jl_Dialog dialog = open(R.id.btn_alarm_name);
        assertNotNull(JL_AppTestBase.find(dialog.getView(), TextView.class, mActivity.getString(R.string.alarm_name)));
        EditText name = (EditText) dialog.getView().findViewById(R.id.et_alarm_named);
        name.setText("Wake up");
        // The name dialog's OK button text ends with three newlines, and find needs an exact
        // match, so they are appended here.
        assertClosedBy(dialog, mActivity.getString(R.string.button_text_ok) + "\n\n\n");

        // The dialog is built once: the second opening shows the same field with its text.
        Jl_Dialog again = open(R.id.btn_alarm_name);
        // The fragment manager hands back the same Jl_Dialog instance, which keeps the typed text.
        assertEquals(dialog, again);
        assertEquals("Wake up", ((EditText) again.getView().findViewById(R.id.et_alarm_named)).getText().toString());
        assertClosedBy(again, mActivity.getString(R.string.button_text_no));
    }

    @Test
    public void repeatDialogOffersTheWeekdaysAndClosesOnOk() {
        Jl_Dialog dialog = open(R.id.btn_alarm_repeat);
        // Null unless a shown CheckBox carries exactly the Monday label.
        CheckBox monday = JL_AppTestBase.find(dialog.getView(), CheckBox.class, mActivity.getString(R.string.week_monday));
        assertNotNull(monday);
        assertClosedBy(dialog, mActivity.getString(R.string.button_text_ok));
    }

    @Test
    public void deleteDialogAsksAndClosesOnCancel() {
        Jl_Dialog dialog = open(R.id.btn_alarm_delete);
        assertNotNull(JL_AppTestBase.find(dialog.getView(), TextView.class, mActivity.getString(R.string.alarm_delete_ask)));
        assertClosedBy(dialog, mActivity.getString(R.string.button_text_no));
    }
}
