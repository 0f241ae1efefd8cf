/*
 * Binds clients to the JL_Bluetooth that JL_Bluetooth.instantiate returns for the application
 * context. The service keeps no instance of its own, so each getService call goes through
 * instantiate again.
 */
package com.jieli.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Hosts the shared JL_Bluetooth for JL_Bluetooth.instantiate(Context, listener).
 */
public class JL_BluetoothService extends Service {

    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_Bluetooth getService() {
            return JL_Bluetooth.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
