package com.jieli.bluetooth.box;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.bluetooth.JL_BluetoothService;
import com.jieli.bluetooth.box.service.JL_MusicPlayService;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspService;
import com.jieli.bluetooth.speaker.JL_Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (run only when asked: mvn -B test -Dtest=JL_Start): the app from its launcher
 * activity on Robolectric with the speaker stand-in switched on. It does the host's part
 * (permissions the user accepts, GPS and Bluetooth on, services bound to their real binders),
 * accepts the agreement as a new user, taps the speaker in the device list and waits for the
 * mode bar to fill; each screen it passes is saved to target/screens/ and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_Start {

    interface Condition {
        boolean holds();
    }

    private final File mScreens = new File("target/screens");
    private int mScreenCount;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bindService(app, JL_BluetoothService.class, Robolectric.setupService(JL_BluetoothService.class).onBind(null));
        bindService(app, JL_BluetoothRcspService.class, Robolectric.setupService(JL_BluetoothRcspService.class).onBind(null));
        bindService(app, JL_MediaPlayerService.class, Robolectric.setupService(JL_MediaPlayerService.class).onBind(null));
        bindService(app, JL_MusicPlayService.class, Robolectric.setupService(JL_MusicPlayService.class).onBind(null));
        JL_Speaker speaker = JL_Speaker.switchOn();
        // Screen frames come as the clock moves on, so the splash shows before its animation ends.
        ShadowChoreographer.setPaused(true);
        mScreens.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        idle(800);
        screen("welcome", welcome);
        waitFor(new Condition() {
            public boolean holds() {
                return ((AppCompatActivity) welcome).getSupportFragmentManager().findFragmentByTag("auth") != null;
            }
        });
        idle(100);
        screen("agreement", welcome);
        click(find(rootViews(), Button.class, welcome.getString(R.string.auth_agree)));
        idle(100);

        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED
        shadowOf(app).grantPermissions(request.requestedPermissions);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue("the welcome screen ends in MainActivity", welcome.isFinishing() && next != null);

        final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Robolectric keeps no window focus of its own: the focus is where the views hold it.
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        speaker.advertise();
        final ListView devices = (ListView) main.findViewById(R.id.listView_deviceList);
        waitFor(new Condition() {
            public boolean holds() {
                return devices.getChildCount() > 0;
            }
        });
        screen("device-list", main);

        devices.performItemClick(devices.getChildAt(0), 0, devices.getItemIdAtPosition(0));
        final RecyclerView modeBar = (RecyclerView) main.findViewById(R.id.recyclerView_bottomBar);
        waitFor(new Condition() {
            public boolean holds() {
                return modeBar.getAdapter().getItemCount() == 7;
            }
        });
        // The connecting message is a process box: it hides itself after ten seconds.
        waitFor(new Condition() {
            public boolean holds() {
                for (View root : rootViews()) {
                    if (root.isShown() && root.findViewById(R.id.message) != null) return false;
                }
                return true;
            }
        }, 15000);
        screen("mode-bar", main);
        speaker.switchOff();
    }

    private static void bindService(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the main looper, moving the clock on by the given time. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on as the real time passes
     * (the app reads both).
     */
    private static void waitFor(Condition condition, long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        long idled = 0;
        while (!condition.holds()) {
            long now = System.currentTimeMillis() - start;
            assertTrue("timed out", now < timeout);
            idle(now - idled);
            idled = now;
            Thread.sleep(20);
        }
    }

    /** The windows on the screen, bottom first: the activity, then dialogs and pop-ups. */
    private static List<View> rootViews() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager);
        return shadow.getViews();
    }

    /** Saves the screen as a PNG and prints the texts it shows. */
    private void screen(String name, Activity activity) throws IOException {
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = draw(activity, texts);
        File file = new File(mScreens, String.format("%d-%s.png", ++mScreenCount, name));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + file + ": " + texts);
    }

    /** Draws a frame of every window, the activity's first, and collects the texts they show. */
    private static Bitmap draw(Activity activity, List<String> texts) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : rootViews()) {
            if (!root.isShown()) continue;
            // Robolectric lays windows out but does not place them: place each by its gravity.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect place = new Rect();
            Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            root.draw(canvas);
            canvas.restore();
            texts(root, texts);
        }
        return bitmap;
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            texts.add(((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static <T extends View> T find(List<View> roots, Class<T> type, String text) {
        for (View root : roots) {
            T view = find(root, type, text);
            if (view != null) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" on the screen");
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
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

    private static void click(View view) {
        assertTrue(view.performClick());
    }
}
