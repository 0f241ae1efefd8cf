package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.List;

/**
 * 蓝牙回调接口类
 */
public abstract class JL_BluetoothCallback {
    private final static String TAG = JL_BluetoothCallback.class.getSimpleName();

    /**
     * 回调函数，蓝牙模块使能状态
     *
     * @param isEnabled   蓝牙模块使能状态
     * @param hasBleFeats 设备是否支持BLE特征
     */
    public void onAdapterStatus(boolean isEnabled, boolean hasBleFeats) {
        log(TAG, "onAdapterStatus: " + isEnabled + " has ble: " + hasBleFeats);
    }

    /**
     * 回调函数，蓝牙扫描状态
     *
     * @param isBle         是否是 BLE 的扫描
     * @param isDiscovering 是否正在扫描
     */
    public void onDiscoveryStatus(boolean isBle, boolean isDiscovering) {
        log(TAG, "onDiscoveryStatus: " + isDiscovering);
    }

    /**
     * 回调函数，扫描到的设备
     *
     * @param device 回调扫描到的设备对象
     * @param data   扫描到的其他数据，目前只有从 BLE 扫描时才有
     */
    public void onDiscovery(BluetoothDevice device, byte[] data) {
        log(TAG, "onDiscovery: " + device.toString());
    }

    /**
     * 回调函数，配对的状态
     *
     * @param device 回调配对设备的对象
     * @param status 此时的配对状态
     */
    public void onBondStatus(BluetoothDevice device, int status) {
        log(TAG, "onBondStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，扫描设备中得到的服务UUIDs
     *
     * @param device 回调的设备对象
     * @param uuids  设备的服务UUIDs，目前只有经典蓝牙才有
     */
    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        log(TAG, "onDeviceUuidsDiscovery: " + device.getAddress());
    }

    /**
     * 回调函数，BLE的连接状态
     *
     * @param device 回调设备的对象
     * @param status 此时BLE连接的状态
     */
    public void onBleConnection(BluetoothDevice device, int status) {
        log(TAG, "onBleConnection: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，HFP的连接状态
     *
     * @param device 回调设备的对象
     * @param status 此时HFP通道的连接状态
     */
    public void onHfpStatus(BluetoothDevice device, int status) {
        log(TAG, "onHfpStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，A2DP的连接状态
     *
     * @param device 回调设备的对象
     * @param status 此时A2DP通道的连接状态
     */
    public void onA2dpStatus(BluetoothDevice device, int status) {
        log(TAG, "onA2dpStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，Classic Bluetooth通道收到的数据，目前只有SPP通道
     *
     * @param device 回调设备的对象
     * @param data   SPP通道收到的数据
     */
    public void onSppDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onSppDataNotification: " + device.getAddress());
    }

    /**
     * 回调函数，表示经典蓝牙的SPP通道连接状态
     *
     * @param device 当前连接的设备
     * @param status SPP通道连接的状态
     */
    public void onSppConnection(BluetoothDevice device, int status) {
        log(TAG, "onSppConnection: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，表示BLE服务发现的状态
     *
     * @param device 回调设备的对象
     * @param status BLE服务发现的状态
     */
    public void onBleServiceDiscovery(BluetoothDevice device,
                                      int status,
                                      List<BluetoothGattService> services) {
        log(TAG, "onBleServiceDiscovery: " + device.getAddress() + " status: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // services is only read when status is 0, so a failure callback may pass null without
            // breaking this default.
            for (BluetoothGattService service : services) {
                log(TAG, "onBleServiceDiscovery: service UUID:" + service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    log(TAG, "onBleServiceDiscovery: \t characteristic UUID:" + characteristic.getUuid().toString());
                }
            }
        }
    }

    /**
     * 回调函数，BLE通道下使能接收
     *
     * @param device 回调设备的对象
     * @param status BLE通道下数据接收的使能状态
     */
    public void onBleNotificationStatus(BluetoothDevice device, boolean status) {
        log(TAG, "onBleNotificationStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 回调函数，BLE通道下需要分包发送的当前块号
     *
     * @param device    回调设备的对象
     * @param blockSize 分包块大小
     * @param status    0 when the new block size took effect
     */
    public void onBleDataBlockChanged(BluetoothDevice device, int blockSize, int status) {
        log(TAG, "onBleNotificationStatus: " + device.getAddress() + " block: " + blockSize);
    }

    /**
     * 回调函数，BLE通道收到的数据
     *
     * @param device 回调设备的对象
     * @param data   BLE通道收到的数据
     */
    public void onBleDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onBleDataNotification: " + device.getAddress());
    }

    /**
     * 回调函数，BLE通道向固件发送数据返回的结果状态
     *
     * @param device 回调设备的对象
     * @param status BLE通道向固件发送数据返回的结果状态
     */
    public void onBleWriteStatus(BluetoothDevice device, byte[] value, int status) {
        // Calling value.toString prints the array identity, not the bytes, and a null value would
        // throw here.
        log(TAG, "onBleWriteStatus: " + device.getAddress() + " data: " + value.toString() + " status: " + status);
    }

    /**
     * Every default callback logs through this method, and since it is empty those callbacks do
     * nothing unless a subclass overrides log.
     */
    void log(String tag, String msg) {
    }
}
