package com.jieli.bluetooth.box.application;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android installs it: the install-time Bluetooth permissions of the manifest are
 * granted before JL_Application.onCreate creates the RCSP instance. Runtime permissions stay for
 * each run to grant or refuse.
 */
public class JL_TestApplication extends JL_Application {

    @Override
    public void onCreate() {
        // Granted first, because super.onCreate creates the RCSP instance that needs them.
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        super.onCreate();
    }
}
