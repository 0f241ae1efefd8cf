/*
 * Tracks one Bluetooth connection attempt at a time and reports its outcome through the inherited
 * onDeviceConnection. connectToDevice records the device in mCurrentDevice, then starts a BLE link
 * for LE and dual-mode devices or an SPP link for all others. An SPP link counts as connected as
 * soon as its callback reports OK. A BLE link goes through more steps, each posted on mHandler:
 * service discovery, a check for the service with both the write and notification characteristics,
 * then enabling notifications. Only after those steps is mConnectedDevice set. A failure status
 * clears both device fields, so a new connectToDevice can start.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

//此类为蓝牙设备连接管理类
class JL_BluetoothRcspConnection extends JL_BluetoothRcspBase {

    /**
     * Every callback below ignores events while this is null or when they come from a different
     * device.
     */
    BluetoothDevice  mCurrentDevice; //存放当前正在连接的设备
    BluetoothDevice  mConnectedDevice; //存放连接成功的设备
    /**
     * 构造函数
     *
     */
    public JL_BluetoothRcspConnection(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //  获取成功连接的设备
    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }



    /**
     * 断开与蓝牙设备的连接接口
     *
     * @param device 需要断开的蓝牙设备
     * @return 返回操作结果
     */
    public int disconnectFromDevice(@NonNull BluetoothDevice device) {
        // Returns 0x71 when the device is not the one being tracked. This method does not clear
        // the device fields; a later connection callback with a status other than OK or CONNECTING
        // clears them.
        synchronized (this) {
            if(!deviceEquals(mCurrentDevice, device))
                return 0x71;
            }
        int deviceType = device.getType();
        int ret;
        synchronized (this) {
            // Uses the same LE/dual versus SPP split as connectToDevice, so a device is
            // disconnected over the transport it was connected with.
            if ((deviceType == BluetoothDevice.DEVICE_TYPE_LE) ||
                    (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL))
                ret = disconnectBLEDevice(device);
            else
                ret = disconnectSPPDevice(device);
        }

        return ret;
    }

    /**
     *  连接蓝牙设备接口
     * @param device 需要连接的蓝牙设备
     * @return 返回操作结果
     */
    public int connectToDevice(@NonNull BluetoothDevice device) {
        // Only one attempt at a time: 0x70 while an attempt is tracked, 0x6b while a device is
        // already connected.
        synchronized (this) {
            if ( mCurrentDevice != null )
                return 0x70;
            if (mConnectedDevice != null)
                return 0x6b;
        }
        int ret = 0;
        int deviceType;
        synchronized (this) {
            // Recorded before the transport call so that callbacks arriving during that call match
            // this device.
            mCurrentDevice = device;
        }
        deviceType = device.getType();
        if ((deviceType == BluetoothDevice.DEVICE_TYPE_LE) ||
                (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL))
            ret = connectBLEDevice(device);
        else
            ret = connectSPPDevice(device);
        // A result of 0x6b leaves mCurrentDevice set; any other non-zero result clears it so a new
        // connect can be tried, and is reported as a failed connection (1).
        if ((ret != 0) && (0x6b != ret)) {
            mCurrentDevice = null;
            onDeviceConnection(device, CONNECTION_FAILED);
        }
        // Returns 0 even when the transport call failed; the caller learns of the failure only
        // through onDeviceConnection.
        return 0;
    }



    // 处理Profile蓝牙设备的连接事件的回调接口
    @Override
    public void onSerialCommConnection(android.bluetooth.BluetoothDevice device, int status) {
            // The base class is notified first, so it sees every event, including those this class
            // ignores below.
            super.onSerialCommConnection( device, status );
        if ( mCurrentDevice == null )
            return;

        if ( !deviceEquals( mCurrentDevice, device) ) {
            return;
        }

        // Intermediate CONNECTING reports change nothing. SPP needs no further setup, so OK marks
        // the device connected at once.
        if ( CONNECTION_CONNECTING == status )
            return;

        if (status == CONNECTION_OK)
            mConnectedDevice = device;
        else {
            mConnectedDevice = null;
            mCurrentDevice = null;
        }
        onDeviceConnection(device, status);
    }
    //  处理Ble连接事件的回调接口
    @Override
    public void onBleConnection(BluetoothDevice device, int status) {
        super.onBleConnection(device, status);
       if ( mCurrentDevice == null )
           return ;

        if ( !deviceEquals( mCurrentDevice, device) )
            return;

        if ( CONNECTION_CONNECTING == status )
            return;

        if ( CONNECTION_OK != status ) {
            mConnectedDevice = null;
            mCurrentDevice = null;
            onDeviceConnection(device, status);
            return ;
        }

        // A BLE link is not usable yet. Discovery is posted to mHandler, and the device is
        // reported connected only once notifications are enabled.
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                discoverBLEDeviceServices(device);
            }
        });
    }
    // 处理服务发现事件的回调接口
    @Override
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> gattServices) {
        super.onBleServiceDiscovery(device, status, gattServices);

        if ( mCurrentDevice == null )
            return;

        if ( !deviceEquals( mCurrentDevice, device) )
            return;

        // Set only if a service with UUID_SERVICE has both the write and notification
        // characteristics. Otherwise the link is dropped, and this method reports no result.
        boolean discovery = false;

        for ( BluetoothGattService gattService : gattServices ){
            UUID u = gattService.getUuid();
            if ( u.equals( UUID_SERVICE ) ){
                BluetoothGattCharacteristic cw = gattService.getCharacteristic( UUID_WRITE );
                BluetoothGattCharacteristic cn = gattService.getCharacteristic( UUID_NOTIFICATION );
                if ( cw != null && cn != null )
                    discovery = true;
            }
        }

        if (!discovery) {
            disconnectBLEDevice(device);
            return;
        }
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                // The retry counter is reset before the first enable, so each connection gets its
                // own set of retries.
                mBleNotificationCount = 0;
                enableBLEDeviceNotification( device, UUID_SERVICE, UUID_NOTIFICATION );
            }
        });

    }
    // 处理通知使用成功的状态回调接口
    @Override
    public void onBleNotificationStatus(BluetoothDevice device, boolean enable) {
        super.onBleNotificationStatus(device, enable);
        if ( mCurrentDevice == null )
            return;
        // Matches by address rather than through deviceEquals.
        if ( !device.getAddress().equals( mCurrentDevice.getAddress() ))
            return;
        if ( !enable ){
            mHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // The count starts at 0, so failures seen at counts 0 through 4 each trigger
                    // another enable 100 ms later, five retries in all. The sixth failure, at
                    // count 5, disconnects instead.
                    if ( mBleNotificationCount++ < 5 )
                        enableBLEDeviceNotification( device, UUID_SERVICE, UUID_NOTIFICATION );
                    else
                        disconnectBLEDevice(device);
                }
            }, 100);
            return;
        }
        // This is the only place a BLE connection sets mConnectedDevice and reports CONNECTION_OK.
        mConnectedDevice = device;
        onDeviceConnection(device, CONNECTION_OK);
    }

    private int  mBleNotificationCount;
}
