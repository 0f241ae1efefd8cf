package com.jieli.bluetooth.box;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.bluetooth.JL_BluetoothService;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.box.service.JL_MusicPlayService;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspService;
import com.jieli.bluetooth.rcsp.JL_RcspTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The app as its user runs it, on the speaker stand-in: the host's part done (Bluetooth and GPS
 * on, services bound to their real binders), MainActivity started and, with startConnected(),
 * the speaker tapped in the device list until the mode bar holds its modes.
 */
public abstract class JL_AppTestBase extends JL_RcspTestBase {

    protected ActivityController<MainActivity> mController;
    protected MainActivity mMain;

    @Before
    public void hostPart() {
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bindService(JL_BluetoothService.class, Robolectric.setupService(JL_BluetoothService.class).onBind(null));
        bindService(JL_BluetoothRcspService.class, Robolectric.setupService(JL_BluetoothRcspService.class).onBind(null));
        bindService(JL_MediaPlayerService.class, Robolectric.setupService(JL_MediaPlayerService.class).onBind(null));
        bindService(JL_MusicPlayService.class, Robolectric.setupService(JL_MusicPlayService.class).onBind(null));
    }

    /** The message box is one window for the whole process: none is left open for the next test. */
    @After
    public void closeMessageBox() {
        JL_MessageBox.dismiss();
    }

    protected void bindService(Class<?> service, IBinder binder) {
        // The binder is returned only for an intent naming this same service class.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, service),
                new ComponentName(mApp, service), binder);
    }

    /** MainActivity as WelcomeActivity starts it, showing the device list. */
    protected MainActivity startMain() {
        // setup() takes MainActivity through create, start and resume.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        // Robolectric keeps no window focus of its own: the focus is where the views hold it.
        shadowOf(mMain).setCurrentFocus(mMain.getWindow().getDecorView().findFocus());
        return mMain;
    }

    /** Starts MainActivity, taps the speaker in the device list and waits for the mode bar. */
    protected MainActivity startConnected() {
        startMain();
        mSpeaker.advertise();
        final ListView devices = (ListView) mMain.findViewById(R.id.listView_deviceList);
        waitFor(new Condition() {
            public boolean holds() {
                return devices.getChildCount() > 0;
            }
        });
        // Taps the first row, so the speaker has to be the first device listed.
        devices.performItemClick(devices.getChildAt(0), 0, devices.getItemIdAtPosition(0));
        waitFor(new Condition() {
            public boolean holds() {
                // Seven items in the mode bar is taken as the connection being complete.
                return modeBar().getAdapter().getItemCount() == 7;
            }
        });
        return mMain;
    }

    protected RecyclerView modeBar() {
        return (RecyclerView) mMain.findViewById(R.id.recyclerView_bottomBar);
    }

    /** Taps the mode bar at the position and waits until its page is shown. */
    protected Fragment tapMode(final int position) {
        // The page is captured before the tap, so the wait can tell the new page from the old one.
        // Tapping the mode already shown never satisfies the wait and ends in the timeout.
        final Fragment before = page();
        // findViewHolderForAdapterPosition() gives null for a position that is not laid out.
        modeBar().findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(new Condition() {
            public boolean holds() {
                Fragment page = page();
                return page != null && page != before && page.isResumed();
            }
        });
        return page();
    }

    /** The page the mode bar shows. */
    protected Fragment page() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.frameLayout_activities);
    }

    /** Runs the main looper, moving the clock on by the given time. */
    protected static void idle(long millis) {
        // Advances the paused looper's clock and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on as the real time
     * passes (the app reads both); ten seconds at most, or the timeout given.
     */
    protected static void waitFor(Condition condition) {
        waitFor(condition, 10000);
    }

    protected static void waitFor(Condition condition, long timeout) {
        // If the condition already holds, this returns without running the looper at all.
        long start = System.currentTimeMillis();
        long idled = 0;
        while (!condition.holds()) {
            long now = System.currentTimeMillis() - start;
            // The timeout is checked before each idle, against real time and not looper time.
            assertTrue("timed out", now < timeout);
            // Advances looper time by the real time since the last pass, so the two stay level.
            // For example, with 30 ms already idled and 35 ms elapsed, this idles 5 ms.
            idle(now - idled);
            idled = now;
            try {
                // The sleep leaves real time for work done off the main thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the pop-up's own connection listener is registered with the RCSP instance. */
    protected boolean listens(JL_PopWindow pop) throws Exception {
        // The listener list is declared in some superclass of the RCSP instance, so the class
        // chain is walked up until one declares it.
        Field callback = JL_PopWindow.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        Class<?> type = mRcsp.getClass();
        while (!hasField(type, "mCallbackList")) type = type.getSuperclass();
        Field callbacks = type.getDeclaredField("mCallbackList");
        callbacks.setAccessible(true);
        // contains() matches the pop-up's listener by equals().
        return ((List<?>) callbacks.get(mRcsp)).contains(callback.get(pop));
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name)) return true;
        }
        return false;
    }

    /** The windows on the screen, bottom first: the activities, then dialogs and pop-ups. */
    protected static List<View> rootViews() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The shown view of the type with the text, in any window; null when there is none. */
    protected static <T extends View> T find(Class<T> type, String text) {
        for (View root : rootViews()) {
            T view = find(root, type, text);
            if (view != null) return view;
        }
        return null;
    }

    /** The shown view of the type with the text under the view; null when there is none. */
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        // A match is cast to TextView, so type must be TextView or a subclass of it. Hidden views
        // never match, and the search returns the first hit in depth-first child order.
        if (type.isInstance(view) && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether any window shows a text containing the given one. */
    protected static boolean shows(String text) {
        for (View root : rootViews()) {
            if (shows(root, text)) return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // Unlike find(), this stops at a hidden view, since nothing beneath it is shown. The text
        // only has to be contained, not equal.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
