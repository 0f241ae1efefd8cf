/*
 * Keeps one process-wide JL_Bluetooth, built on the SPP layer it extends. The one-argument
 * instantiate builds it directly from the given context. The listener form instead starts and
 * binds JL_BluetoothService and hands out the instance that the service's binder returns once the
 * connection is made. Listeners that arrive before then wait in a static list and are called when
 * the service connects; later callers are answered at once from the stored instance.
 */
package com.jieli.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JL_Bluetooth extends JL_BluetoothSpp {
    private static final String TAG = JL_Bluetooth.class.getSimpleName();
    private static JL_Bluetooth mJLBluetooth;
    private static List<OnBluetoothInstListener> mBluetoothInstListeners = new ArrayList<>();

    /**
     * Once an instance is stored it is returned as is, so the context passed on later calls is not
     * used.
     */
    public static synchronized JL_Bluetooth instantiate(Context context) {
        if (null != mJLBluetooth) {
            return mJLBluetooth;
        }

        mJLBluetooth = new JL_Bluetooth(context);

        return mJLBluetooth;
    }

    public interface OnBluetoothInstListener {

        void onInstantiated(JL_Bluetooth jlBluetooth);
    }

    private static ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            JL_BluetoothService.LocalBinder localBinder = (JL_BluetoothService.LocalBinder) (service);
            // The service instance replaces any earlier singleton, then every waiting listener is
            // called once and the list emptied, under the same lock as instantiate.
            synchronized (JL_Bluetooth.class) {
                mJLBluetooth = localBinder.getService();
                for (OnBluetoothInstListener onBluetoothInstListener : mBluetoothInstListeners) {
                    onBluetoothInstListener.onInstantiated(mJLBluetooth);
                }
                mBluetoothInstListeners.clear();
            }
        }
    };

    public static synchronized int instantiate(Context context, OnBluetoothInstListener onBluetoothInstListener) {
        if (null != mJLBluetooth) { // 已实例化过，直接回调。
            onBluetoothInstListener.onInstantiated(mJLBluetooth);
            return 0;
        }

        Intent intent = new Intent(context, JL_BluetoothService.class);
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; the instance arrives later,
        // asynchronously, in onServiceConnected.
        boolean isBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // A failed bind returns 1 and the listener is not queued, as it would never be called.
        if (!isBound) {
            Log.e(TAG, "onCreate: " + isBound + " = bindService");
            return 1;
        }
        mBluetoothInstListeners.add(onBluetoothInstListener);

        return 0;
    }

    /**
     * 构造
     *
     * @param context 上下文
     */
    public JL_Bluetooth(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
