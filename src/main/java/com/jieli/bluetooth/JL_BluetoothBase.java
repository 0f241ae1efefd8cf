/*
 * Fans Bluetooth events (adapter state, discovery, bonding, HFP/A2DP profiles, serial links and
 * BLE GATT) out to every registered JL_BluetoothCallback. Most on* methods post their dispatch to
 * mHandler, so listeners run later on that handler's thread. The serial data, BLE data
 * notification and BLE write status methods instead call listeners directly on the caller's
 * thread, before returning. Every dispatch loops over a fresh copy of mCallbackList, so a listener
 * may register or unregister during a callback without breaking the iteration. Diagnostic output
 * goes through log(), which stays silent unless setLogStatus was given a nonzero value.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class JL_BluetoothBase extends JL_BluetoothError {

    private static final String TAG = JL_BluetoothBase.class.getSimpleName();

    public static final int CONNECTION_OK = 0;
    public static final int CONNECTION_FAILED = 1;
    public static final int CONNECTION_DISCONNECT = 2;
    public static final int CONNECTION_CONNECTING = 3;

    Context mContext = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * all posted dispatches run on that thread; constructing on a thread without a Looper makes
     * this initializer throw.
     */
    Handler mHandler = new Handler();

    /**
     * Any nonzero value enables logging, not only 1; setLogStatus stores the value unchecked.
     */
    int mLogStatus = 0; //0 disable  1 enable
    /**
     * Holds each callback at most once, in registration order, which is also the order listeners
     * are notified.
     */
    private List<JL_BluetoothCallback> mCallbackList = new ArrayList<>();


    JL_BluetoothBase(Context context) {
        mContext = context;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setLogStatus(int status) {
        mLogStatus = status;
    }

    public void log(String tag, String contents) {
        if (mLogStatus != 0) {
            // Everything is written at error level, whatever its actual severity.
            Log.e(tag, contents);
        }
    }

    /**
     * Dual-mode devices count as BLE here; classic and unknown device types return false.
     */
    public static boolean isBleDevice(@NonNull BluetoothDevice device) {
        int type = device.getType();
        return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        // Either side null gives false, so even two nulls are not equal; otherwise two
        // BluetoothDevice instances match when their MAC address strings match.
        if (a == null || b == null) return false;
        return a.getAddress().equals(b.getAddress());
    }

    public boolean registerBluetoothCallback(JL_BluetoothCallback cb) {
        log(TAG, "registerBluetoothCallback: " + cb);
        // Returns true only when the callback was actually added; null and duplicates are rejected
        // with false.
        if (null == cb) {
            return false;
        }
        if (mCallbackList.contains(cb)) {
            return false;
        }
        mCallbackList.add(cb);
        return true;
    }


    public boolean unregisterBluetoothCallback(JL_BluetoothCallback cb) {
        log(TAG, "unregisterBluetoothCallback: " + cb);
        // Null is never stored, so unregistering null or an unknown callback returns false without
        // changing the list.
        if (!mCallbackList.contains(cb)) {
            return false;
        }
        mCallbackList.remove(cb);
        return true;
    }

    public void onAdapterStatus(final boolean bEnabled, final boolean bHasBle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onAdapterStatus: " + bEnabled + " has BLE: " + bHasBle);
                // Iterating a snapshot lets a callback add or remove listeners mid-dispatch
                // without a ConcurrentModificationException; such changes take effect from the
                // next event.
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onAdapterStatus(bEnabled, bHasBle);
                }
            }
        });


    }

    public void onDiscoveryStatus(final boolean bBle, final boolean bStart) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDiscoveryStatus: " + bStart);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onDiscoveryStatus(bBle, bStart);
                }
            }
        });

    }

    public void onDiscovery(final BluetoothDevice device, final byte[] scanRecord) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Concatenating the byte array logs its type and identity hash, not the scan
                // record bytes.
                log(TAG, "onDiscovery: " + device.toString() + " scanRecord: " + scanRecord);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onDiscovery(device, scanRecord);
                }
            }
        });

    }

    public void onBondStatus(final BluetoothDevice device, final int status) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBondStatus: " + device.getAddress() + " status: " + status);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onBondStatus(device, status);
                }
            }
        });

    }

    public void onDeviceUuidsDiscovery(final BluetoothDevice device, final ParcelUuid[] uuids) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDeviceUuidsDiscovery: " + device.getAddress());
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onDeviceUuidsDiscovery(device, uuids);
                }
            }
        });

    }

    public void onHfpStatus(final BluetoothDevice device, final int status) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onHfpStatus: " + device.getAddress() + " status: " + status);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onHfpStatus(device, status);
                }
            }
        });


    }

    public void onA2dpStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The device may be null here; the log prints "null" and the null device is still
                // handed to every listener.
                log(TAG, "onA2dpStatus: " + (device == null ? "null" : device.getAddress())
                        + " status: " + status);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onA2dpStatus(device, status);
                }
            }
        });
    }

    public void onSerialCommDataNotification(final BluetoothDevice device, byte[] data) {

        // Not posted to mHandler: listeners receive the data synchronously on the caller's thread,
        // and the same array reference is passed to each one. The log label and the callback both
        // use the Spp name.
        log(TAG, "onSppDataNotification: " + device.getAddress());
        List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
        for (JL_BluetoothCallback cb : list) {
            cb.onSppDataNotification(device, data);
        }


    }

    public void onSerialCommConnection(final BluetoothDevice device, final int status) {

        // Unlike the data path, connection status is posted, so it can reach listeners after data
        // that was delivered synchronously.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onSppConnection: " + device.getAddress());
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onSppConnection(device, status);
                }
            }
        });
    }

    public void onBleConnection(final BluetoothDevice device, final int status) {

        // The only posted dispatch that writes no log line.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onBleConnection(device, status);
                }
            }
        });

    }

    public void onBleServiceDiscovery(final BluetoothDevice device, final int status, final List<BluetoothGattService> services) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Characteristic UUIDs are logged only on GATT_SUCCESS, which requires services to
                // be non-null then; listeners receive the status and the services list whatever
                // the status.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (BluetoothGattService service : services) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            log(TAG, "onBleServiceDiscovery: \t characteristic UUID:" + characteristic.getUuid().toString());
                        }
                    }
                }
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onBleServiceDiscovery(device, status, services);
                }
            }
        });
    }


    public void onBleNotificationStatus(final BluetoothDevice device, final boolean bStart) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + device.getAddress() + " status: " + bStart);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onBleNotificationStatus(device, bStart);
                }
            }
        });

    }

    /**
     * The log text reuses the notification label; the block size is logged as "mtu".
     */
    public void onBleDataBlockChanged(final BluetoothDevice device, final int blockSize, final int status) {

        // Posted like the other status events, so the new block size reaches listeners on the
        // handler's thread, not the caller's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + device.getAddress() + " mtu: " + blockSize);
                List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback cb : list) {
                    cb.onBleDataBlockChanged(device, blockSize, status);
                }
            }
        });

    }

    public void onBleDataNotification(final BluetoothDevice device, final byte[] data) {
        // Runs synchronously with no logging, so each incoming BLE packet reaches all listeners
        // before this call returns, in the caller's thread and arrival order.
        List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
        for (JL_BluetoothCallback cb : list) {
            cb.onBleDataNotification(device, data);
        }
    }


    public void onBleWriteStatus(final BluetoothDevice device, final byte[] data, final int status) {

        // Only failed writes are logged; data.toString() prints the array's identity, not its
        // bytes.
        if (status != BluetoothGatt.GATT_SUCCESS)
            log(TAG, "onBleWriteStatus: " + device.getAddress() + " data: " + data.toString() + " status: " + status);

        // Listeners hear about every write, successful or not, directly on the caller's thread.
        List<JL_BluetoothCallback> list = new ArrayList<>(mCallbackList);
        for (JL_BluetoothCallback cb : list) {
            cb.onBleWriteStatus(device, data, status);
        }
    }

}
