/*
 * Runs WelcomeActivity under Robolectric from the package's launch intent and steps through its
 * gates: the agreement buttons, the runtime permission request, the GPS tip and the Bluetooth
 * state. It checks each time whether MainActivity was started. launch() ends the previous screen
 * and builds a new one, click() and answer() act for the user, and startedMain() reads the
 * activity's queue of started intents. Within one test the agreement outlives a launch, so later
 * launches go straight to the permission step.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.Button;

import com.jieli.bluetooth.box.framework.JL_MessageBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 1, the start from the launcher: agreement, permissions, GPS, Bluetooth, then MainActivity. */
public class JL_WelcomeActivityTest extends JL_AppTestBase {

    private ActivityController<WelcomeActivity> mWelcome;

    /** Launches the app; the screen of the last launch is gone, as Android ends a finished one. */
    private WelcomeActivity launch() {
        // Only one WelcomeActivity is ever alive, because the screen of the previous launch is
        // taken through pause, stop and destroy before the next one is built.
        if (mWelcome != null) mWelcome.pause().stop().destroy();
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Asserts that the manifest makes WelcomeActivity the launcher's entry, so the test starts
        // the app by the same route as the home screen.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        mWelcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        idle(2000); // the splash
        return mWelcome.get();
    }

    private void click(int text) {
        // The 100 ms idle lets the work that the click posts run before the test looks at the
        // screen.
        find(Button.class, mApp.getString(text)).performClick();
        idle(100);
    }

    /** The user answers the permission request: all granted, or the first one refused. */
    private void answer(WelcomeActivity welcome, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        // The results start all zero, which is PERMISSION_GRANTED. Granting therefore only needs
        // the app's permission state set, and refusing marks only the first permission denied.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(mApp).grantPermissions(request.requestedPermissions);
        else results[0] = PackageManager.PERMISSION_DENIED;
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
    }

    private boolean startedMain(WelcomeActivity welcome) {
        // Pops the started intents in order until the queue is empty, so a MainActivity start
        // anywhere in it counts. A later call on the same screen sees only the starts made after
        // this one.
        for (Intent next; (next = shadowOf(welcome).getNextStartedActivity()) != null; ) {
            if (new ComponentName(mApp, MainActivity.class).equals(next.getComponent())) return true;
        }
        return false;
    }

    @Test
    public void agreementOnFirstRunOnlyThenMain() {
        WelcomeActivity welcome = launch();
        click(R.string.auth_agree);
        answer(welcome, true);
        assertTrue(startedMain(welcome));
        // Once MainActivity is started, the welcome screen has finished itself.
        assertTrue(welcome.isFinishing());

        welcome = launch();
        // On the second launch the agreement is not asked again and no permission is requested,
        // because the first run granted them all.
        assertNull(find(Button.class, mApp.getString(R.string.auth_agree)));
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        assertTrue(startedMain(welcome));
    }

    @Test
    public void exitRefusedPermissionAndBluetoothOffEndTheStart() {
        String exit = mApp.getString(R.string.msg_failed_to_request_permission);
        WelcomeActivity welcome = launch();
        click(R.string.auth_exit);
        // Exit ends the start: the screen finishes and MainActivity is never started.
        assertTrue(welcome.isFinishing());
        assertFalse(startedMain(welcome));

        // Not agreed yet: the agreement again, then a permission refused.
        welcome = launch();
        click(R.string.auth_agree);
        answer(welcome, false);
        assertTrue(shows(exit));
        assertFalse(startedMain(welcome));
        // Dismissing the failure box makes sure that the later shows(exit) check can only pass on
        // a new box.
        JL_MessageBox.dismiss();

        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        welcome = launch();
        // No agreement click is needed here, because the previous launch agreed before it refused
        // the permission; only the permission request is answered.
        answer(welcome, true);
        assertTrue(shows(mApp.getString(R.string.open_gps_tip)));
        click(R.string.button_text_ok);
        assertFalse(shows(mApp.getString(R.string.open_gps_tip)));
        // The host: the request to turn Bluetooth on is refused, the adapter stays off and says so.
        shadowOf(adapter).setEnabled(false);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(100);
        assertTrue(shows(exit));
        assertFalse(startedMain(welcome));
    }
}
