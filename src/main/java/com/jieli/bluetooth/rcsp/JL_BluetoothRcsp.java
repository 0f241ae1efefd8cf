/*
 * Provides the Bluetooth control API as one shared instance, either built directly or obtained by
 * binding JL_BluetoothRcspService. Listeners that ask for the instance before the binding finishes
 * are queued and told once the service connects. The class also picks BLE or classic scanning from
 * one stored scan type and counts activity start/stop calls to switch device polling on and off.
 * Its volume and EQ methods build short byte frames, an opcode first, and hand them to
 * sendCommandToDevice.
 */
package com.jieli.bluetooth.rcsp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: JL_BluetoothRcsp.java
 * @Description:
 * JL手表蓝牙API
 */
public class JL_BluetoothRcsp extends JL_BluetoothRcspPhoneMusic {
    private static final String TAG = JL_BluetoothRcsp.class.getSimpleName();

    static {
        // Loads the native jlbluetooth library when the class is first initialized, before any
        // instance exists.
        System.loadLibrary("jlbluetooth");
    }

    /**
     * The shared instance, filled either by instantiate(Context) or by onServiceConnected from the
     * service binder.
     */
    private static JL_BluetoothRcsp mJLBluetoothRcsp;

    /**
     * Listeners waiting for the service to bind; onServiceConnected empties it after notifying
     * them.
     */
    private static List<OnBluetoothRcspInstListener> mBluetoothInstListeners = new ArrayList<>();

    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Under the same lock as instantiate, which adds to the list.
            synchronized (JL_BluetoothRcsp.class) {
                // Takes the instance the service holds, so later calls to either instantiate
                // overload return that same object.
                mJLBluetoothRcsp = ((JL_BluetoothRcspService.LocalBinder) service).getService();
                for (OnBluetoothRcspInstListener listener : mBluetoothInstListeners) {
                    listener.onInstantiated(mJLBluetoothRcsp);
                }
                // Cleared so each waiting listener is called exactly once per binding.
                mBluetoothInstListeners.clear();
            }
        }

        // The shared instance is left in place when the service disconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Unlike the listener overload, this one builds the object directly without starting or
     * binding the service.
     */
    public static synchronized JL_BluetoothRcsp instantiate(Context context) {
        if (mJLBluetoothRcsp != null) return mJLBluetoothRcsp;
        mJLBluetoothRcsp = new JL_BluetoothRcsp(context);
        return mJLBluetoothRcsp;
    }

    public interface OnBluetoothRcspInstListener {
        /**
         * 初始化JL_BluetoothRcsp对象通知
         *
         * @param bluetoothRcsp JL_BluetoothRcsp对象
         */
        void onInstantiated(JL_BluetoothRcsp bluetoothRcsp);
    }

    /**
     * Defaults to 0, which is SCAN_TYPE_BLE; only setScanType changes it.
     */
    private int mScanType;
    public static final int SCAN_TYPE_BLE = 0;
    public static final int SCAN_TYPE_BRE = 1;
    /**
     * Number of onStart calls not yet matched by onStop.
     */
    private int mActivityStartCount;

    public JL_BluetoothRcsp(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * JL_BluetoothRcsp对象初始化
     *
     * @param context                   应用程序上下文
     * @param onBluetoothInstListener 实例化完成监听器
     */
    public static synchronized int instantiate(Context context, OnBluetoothRcspInstListener onBluetoothInstListener) {
        // With an instance already present, the listener runs at once on the calling thread.
        if (mJLBluetoothRcsp != null) {
            onBluetoothInstListener.onInstantiated(mJLBluetoothRcsp);
            return 0;
        }
        Intent intent = new Intent(context, JL_BluetoothRcspService.class);
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; on failure 1 is returned and the
        // listener is never stored.
        boolean ret = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!ret) {
            Log.e(TAG, "instantiate: " + ret + " = bindService");
            return 1;
        }
        // The listener is added while the class lock is held, and onServiceConnected needs that
        // lock, so it cannot walk the list before this add.
        mBluetoothInstListeners.add(onBluetoothInstListener);
        return 0;
    }

    /**
     * 获取当前的扫描类型
     *
     * @return 返回当前扫描类型
     */
    public int getScanType() {
        return mScanType;
    }

    /**
     * 设置当前的扫瞄类型
     *
     * @param type [类型 0为BLE扫描，1为经典蓝牙扫描]
     * @return 0 为正常，非0为错误代码
     */
    public int setScanType(int type) {
        // Any other value gives error 111 and leaves the current type unchanged.
        if (SCAN_TYPE_BLE != type && SCAN_TYPE_BRE != type) return 111;
        mScanType = type;
        return 0;
    }

    /**
     * 开始扫瞄蓝牙设备（根据目前设置的扫瞄类型）
     *
     * @return 0 为正常，非0为错误代码
     */
    public int startScan() {
        if (mScanType == SCAN_TYPE_BLE) {
            return startBLEScan();
        } else if (SCAN_TYPE_BRE == mScanType) {
            return startBREScan();
        }
        // Reached only if mScanType holds neither known value.
        return 102;
    }

    /**
     * 停止扫瞄（根据当前的扫瞄类型）
     *
     * @return 0 为正常，非0为错误代码
     */
    public int stopScan() {
        if (mScanType == SCAN_TYPE_BLE) {
            return stopBLEScan();
        } else if (SCAN_TYPE_BRE == mScanType) {
            return stopBREScan();
        }
        return 102;
    }

    @Override
    public boolean isScanning() {
        if (mScanType == SCAN_TYPE_BLE) {
            return isBleScanning();
        } else if (SCAN_TYPE_BRE == mScanType) {
            return isBreScanning();
        }
        return false;
    }

    /**
     * Only the first start (count 0 to 1), and only while a device is connected, sets the inquire
     * interval to 500; nested starts just count.
     */
    public void onStart() {
        mActivityStartCount++;
        if (1 == mActivityStartCount) {
            if (getConnectedDevice() != null) {
                setDeviceInquireTimeInterval(500);
            }
        }
    }

    /**
     * Interval 0 is set only when the last matching stop brings the count back to 0, so starts and
     * stops must stay paired.
     */
    public void onStop() {
        mActivityStartCount--;
        if (0 == mActivityStartCount) {
            setDeviceInquireTimeInterval(0);
        }
    }

    /**
     * 增加音量指令
     *
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int addVolume(JL_BluetoothRcspRespond callback) {
        // Volume step frames are two bytes: the opcode, then JL_COMMAND_SUB_MOD.
        byte[] data = new byte[2];
        data[0] = JL_COMMAND_VOLUME_ADD;
        data[1] = JL_COMMAND_SUB_MOD;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 减少音量指令
     *
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int subVolume(JL_BluetoothRcspRespond callback) {
        byte[] data = new byte[2];
        data[0] = JL_COMMAND_VOLUME_SUB;
        data[1] = JL_COMMAND_SUB_MOD;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 设置指定音量指令
     *
     * @param volume   音量值
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int setVolume(int volume, JL_BluetoothRcspRespond callback) {
        byte[] data = new byte[2];
        data[0] = JL_COMMAND_VOLUME_SET;
        // The int is cut to its low byte, e.g. 200 becomes 0xC8 and 300 becomes 0x2C.
        data[1] = (byte) volume;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 选择EQ指令
     *
     * @param index    EQ序号
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int selectEQ(byte index, JL_BluetoothRcspRespond callback) {
        // EQ frames start with JL_COMMAND_EQ_CONTROL, then the sub-operation, then the EQ index
        // where one is needed.
        byte[] data = new byte[3];
        data[0] = JL_COMMAND_EQ_CONTROL;
        data[1] = JL_COMMAND_EQ_SELECT;
        data[2] = index;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 设置下一个EQ指令
     *
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int setNextEQ(JL_BluetoothRcspRespond callback) {
        byte[] data = new byte[2];
        data[0] = JL_COMMAND_EQ_CONTROL;
        data[1] = JL_COMMAND_EQ_NEXT;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 重置EQ指令
     *
     * @param index    EQ序号
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int resetEQ(byte index, JL_BluetoothRcspRespond callback) {
        byte[] data = new byte[3];
        data[0] = JL_COMMAND_EQ_CONTROL;
        data[1] = JL_COMMAND_EQ_RESET;
        data[2] = index;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 保存EQ设置指令
     *
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int saveEQ(JL_BluetoothRcspRespond callback) {
        byte[] data = new byte[2];
        data[0] = JL_COMMAND_EQ_CONTROL;
        data[1] = JL_COMMAND_EQ_SAVE;
        return sendCommandToDevice(data, callback);
    }

    /**
     * 设置指定EQ内容指令
     *
     * @param index    EQ序号
     * @param values   EQ值
     * @param callback 回调
     * @return 0 为正常，非0为错误代码
     */
    public int setEQ(byte index, byte[] values, JL_BluetoothRcspRespond callback) {
        // The frame is the 3-byte header plus the values, e.g. 5 values give 8 bytes with
        // values[0] at offset 3.
        byte[] data = new byte[3 + values.length];
        data[0] = JL_COMMAND_EQ_CONTROL;
        data[1] = JL_COMMAND_EQ_SET;
        data[2] = index;
        for (int i = 0; i < values.length; ++i) {
            data[3 + i] = values[i];
        }
        return sendCommandToDevice(data, callback);
    }

}
