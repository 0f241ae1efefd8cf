package com.jieli.bluetooth.box;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (run only when asked: mvn -B test -Dtest=JL_Start): the app from its launcher
 * activity on Robolectric with the speaker stand-in switched on. It does the host's part
 * (JL_AppTestBase: permissions the user accepts, GPS and Bluetooth on, services bound to their
 * real binders), accepts the agreement as a new user, taps the speaker in the device list and
 * waits for the mode bar to fill; each screen it passes is saved to target/screens/ and its
 * texts printed.
 */
public class JL_Start extends JL_AppTestBase {

    /**
     * Relative to the working directory. Each file is numbered in the order it was taken.
     */
    private final File mScreens = new File("target/screens");
    private int mScreenCount;

    @Test
    public void start() throws Exception {
        // Screen frames come as the clock moves on, so the splash shows before its animation ends.
        ShadowChoreographer.setPaused(true);
        // The folder may already exist. Files from an earlier run are overwritten by number.
        mScreens.mkdirs();

        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        idle(800);
        screen("welcome", welcome);
        // The agreement fragment, tagged "auth", only appears after the splash.
        waitFor(new Condition() {
            public boolean holds() {
                return welcome.getSupportFragmentManager().findFragmentByTag("auth") != null;
            }
        });
        idle(100);
        screen("agreement", welcome);
        click(find(Button.class, welcome.getString(R.string.auth_agree)));
        idle(100);

        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED
        // Granted on the application too, so later permission checks pass, not just this callback.
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The welcome screen must finish and hand on the intent for the next activity.
        assertTrue("the welcome screen ends in MainActivity", welcome.isFinishing() && next != null);

        // Built from the intent the welcome screen sent, so any extras it set carry over.
        mController = Robolectric.buildActivity(MainActivity.class, next).setup();
        mMain = mController.get();
        // Robolectric keeps no window focus of its own: the focus is where the views hold it.
        shadowOf(mMain).setCurrentFocus(mMain.getWindow().getDecorView().findFocus());
        mSpeaker.advertise();
        final ListView devices = (ListView) mMain.findViewById(R.id.listView_deviceList);
        waitFor(new Condition() {
            public boolean holds() {
                return devices.getChildCount() > 0;
            }
        });
        screen("device-list", mMain);

        // Taps the first row with its real id, as a user's tap would.
        devices.performItemClick(devices.getChildAt(0), 0, devices.getItemIdAtPosition(0));
        waitFor(new Condition() {
            public boolean holds() {
                return modeBar().getAdapter().getItemCount() == 7;
            }
        });
        // The connecting message is a process box: it hides itself after ten seconds.
        waitFor(new Condition() {
            public boolean holds() {
                // While any shown window still holds R.id.message, the box is up. The 15000 ms
                // limit is longer than its ten seconds.
                for (View root : rootViews()) {
                    if (root.isShown() && root.findViewById(R.id.message) != null) return false;
                }
                return true;
            }
        }, 15000);
        screen("mode-bar", mMain);
    }

    /** Saves the screen as a PNG and prints the texts it shows. */
    private void screen(String name, Activity activity) throws IOException {
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = draw(activity, texts);
        // Numbers keep the files in capture order, e.g. "1-welcome.png", "2-agreement.png".
        File file = new File(mScreens, String.format("%d-%s.png", ++mScreenCount, name));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + file + ": " + texts);
    }

    /** Draws a frame of every window, the activity's first, and collects the texts they show. */
    private static Bitmap draw(Activity activity, List<String> texts) {
        View decor = activity.getWindow().getDecorView();
        // Sized to the activity's decor, so parts of larger windows are clipped.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Windows are drawn in list order, so later ones cover earlier ones.
        for (View root : rootViews()) {
            if (!root.isShown()) continue;
            // Robolectric lays windows out but does not place them: place each by its gravity.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect place = new Rect();
            // For example, a 600x400 dialog centred in 1080x1920 lands at (240, 760).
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
        // A hidden view skips its whole subtree, children included.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            // A WebView has no TextView text, so its URL is recorded instead.
            texts.add(((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void click(View view) {
        assertNotNull("the view is on the screen", view);
        // performClick returns true only when a click listener ran.
        assertTrue(view.performClick());
    }
}
