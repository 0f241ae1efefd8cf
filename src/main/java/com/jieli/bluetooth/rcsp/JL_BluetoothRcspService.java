/*
 * Bound service whose binder does not hold an instance of its own: each getService call asks
 * JL_BluetoothRcsp.instantiate, passing the application context so the result is not tied to the
 * binding component.
 */
package com.jieli.bluetooth.rcsp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Hosts the shared JL_BluetoothRcsp for JL_BluetoothRcsp.instantiate(Context, listener).
 */
public class JL_BluetoothRcspService extends Service {

    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_BluetoothRcsp getService() {
            return JL_BluetoothRcsp.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
