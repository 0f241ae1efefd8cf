/*
 * Manages BLE GATT links and chunked writes on top of the pairing base class. Connecting stops any
 * scan, closes handles for other devices and opens a new GATT; the shared callback then tracks
 * connected devices and passes connection, service, notification, data, write and block-size
 * events to the onBle* hooks. A write is split into blocks of mWriteDataBlockSize bytes and
 * queued, and each onCharacteristicWrite sends the next block. The GATT list, connected devices
 * and queue share the instance lock, which the callback thread also takes. Calls must follow the
 * order connect, wait for CONNECTION_OK, discover services, then enable notification or write,
 * because getService finds nothing before discovery and 109 is returned.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙BLE连接
 */
class JL_BluetoothBleConnect extends JL_BluetoothPair {

    private static final String TAG = JL_BluetoothBleConnect.class.getSimpleName();

    /**
     * Payload bytes per write; 20 is the default 23-byte ATT MTU less its 3-byte header.
     * onMtuChanged replaces it with mtu - 3, and any failed or ended connection resets it to 20.
     */
    private int mWriteDataBlockSize = 20;
    /**
     * Standard Bluetooth UUID of the client characteristic configuration descriptor, matched in
     * enableBLEDeviceNotification.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * GATT handles opened or reported as connected, guarded by this. connectBLEDevice closes
     * entries for other devices before opening a new one, so normally only one device's handle is
     * kept.
     */
    private List<BluetoothGatt> mBluetoothGatts = new ArrayList<>();
    /**
     * Blocks still waiting to be written. While it is non-empty a transfer is in progress, and
     * writeDataToBLEDevice refuses new data with 5.
     */
    private List<byte[]> mPendingBlocks = new ArrayList<>();
    /**
     * Holds the block most recently handed to writeCharacteristic.
     */
    private byte[] mCurrentBlock = null;

    /**
     * Devices that reached STATE_CONNECTED, kept unique by address and removed on failure or
     * disconnect; the first entry is what getConnectedBLEDevice returns.
     */
    private List<BluetoothDevice> mConnectedDevices = new ArrayList<>();

    /**
     * Passed as autoConnect to connectGatt; when true, a disconnected handle stays in
     * mBluetoothGatts instead of being closed.
     */
    private boolean mAutoConnect = false;
    /**
     * 原始数据
     */
    private byte[] mOrigData;

    JL_BluetoothBleConnect(Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setBleAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
    }

    /**
     * Matches by address string, so any BluetoothDevice instance for the same address finds the
     * handle; a null device gives null.
     */
    private BluetoothGatt getDeviceGatt(BluetoothDevice device) {
        if (null == device) return null;
        synchronized (this) {
            for (BluetoothGatt gatt : mBluetoothGatts) {
                if (device.getAddress().equals(gatt.getDevice().getAddress())) {
                    return gatt;
                }
            }
        }
        return null;
    }

    /**
     * Returns 101 for a null device, 107 if this device is already connected, 112 if a handle for
     * it exists but is not connected yet, 1 if connectGatt gives no handle, and 0 once connection
     * has started.
     */
    public int connectBLEDevice(BluetoothDevice device) {
        if (null == device) return 101;
        if (isBleScanning()) {
            stopBLEScan();
        }

        synchronized (this) {
            BluetoothDevice connectedDevice = getConnectedBLEDevice();
            // Walks from the head: each handle for another device is disconnected, closed and
            // removed until this device's handle is met. Example: list [A, B] and connecting to B
            // closes A, then returns 107 or 112 for B with B kept.
            while (mBluetoothGatts.size() > 0) {
                BluetoothGatt gatt = mBluetoothGatts.get(0);
                if (device.getAddress().equals(gatt.getDevice().getAddress())) {
                    if (null != connectedDevice && connectedDevice.getAddress().equals(device.getAddress())) {
                        return 107;
                    }

                    return 112;
                }
                gatt.disconnect();
                gatt.close();
                mBluetoothGatts.remove(0);
            }
        }

        // The outcome arrives asynchronously in onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(mContext, mAutoConnect, mBluetoothGattCallback);
        if (gatt == null) {
            return 1;
        }
        if (mAutoConnect) {
            gatt.connect();
        }

        // The callback may already have added this handle if the connection came up quickly, hence
        // the contains check.
        synchronized (this) {
            if (!mBluetoothGatts.contains(gatt)) {
                mBluetoothGatts.add(gatt);
            }
        }

        return 0;
    }

    /**
     * Returns 108 when there is no handle for the device; an exception is printed and still yields
     * 0.
     */
    public int disconnectBLEDevice(final BluetoothDevice device) {
        if (isBleScanning()) {
            stopBLEScan();
        }

        try {
            BluetoothGatt gatt = getDeviceGatt(device);
            if (null != gatt) {
                gatt.disconnect();
                synchronized (this) {
                    if (mBluetoothGatts.contains(gatt)) {
                        mBluetoothGatts.remove(gatt);
                        // A connected device's handle is only dropped from the list here; the
                        // disconnect callback then finds it unlisted and closes it. A device not
                        // yet connected is reported as disconnected and closed at once.
                        if (!mConnectedDevices.contains(device)) {
                            onBleConnection(device, CONNECTION_DISCONNECT);
                            gatt.close();
                        }
                    }
                }
            } else {
                return 108;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * One callback serves every handle; hooks are called outside the lock, except that
     * onBleWriteStatus is called while it is held.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            log(TAG, "onConnectionStateChange:status:" + status + " newState:" + newState);
            // Any non-success status or a disconnected state goes to the failure branch below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {        //无错误发生
                if (newState == BluetoothProfile.STATE_CONNECTED) {//2 连接状态
                    synchronized (JL_BluetoothBleConnect.this) {
                        if (!mBluetoothGatts.contains(gatt)) {//只获取连接的gatt
                            mBluetoothGatts.add(gatt);
                        }
                        // A new connection drops blocks left from an earlier transfer, so the next
                        // write is not refused with 5.
                        mPendingBlocks.clear();
                        mCurrentBlock = null;

                        boolean listed = false;
                        for (BluetoothDevice listedDevice : mConnectedDevices) {
                            if (listedDevice.getAddress().equals(device.getAddress())) {
                                listed = true;
                                break;
                            }
                        }
                        if (!listed) {
                            mConnectedDevices.add(device);
                        }
                    }
                    onBleConnection(device, CONNECTION_OK);
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {//1 正在连接
                    onBleConnection(device, CONNECTION_CONNECTING);
                }
            } else {
                // Whether the device was listed decides the report: listed means it had been
                // connected, giving DISCONNECT, otherwise the attempt never connected, giving
                // FAILED.
                boolean connected = false;
                synchronized (JL_BluetoothBleConnect.this) { //失败或断开
                    for (BluetoothDevice listedDevice : mConnectedDevices) {
                        if (listedDevice.getAddress().equals(device.getAddress())) {
                            mConnectedDevices.remove(listedDevice);
                            connected = true;
                            break;
                        }
                    }

                    // An unlisted handle was already removed by disconnectBLEDevice, so it is
                    // closed here. A listed one is kept only when auto-connect is on.
                    if (!mBluetoothGatts.contains(gatt)) {
                        gatt.close();
                    } else {
                        if (!mAutoConnect) {
                            gatt.close();
                            mBluetoothGatts.remove(gatt);
                        }
                    }
                }

                if (connected) {
                    onBleConnection(device, CONNECTION_DISCONNECT);//断开连接
                } else {
                    onBleConnection(device, CONNECTION_FAILED);//连接失败
                }
                // The negotiated MTU applies only to one connection, so the block size returns to
                // the default.
                mWriteDataBlockSize = 20;//默认
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothDevice device = gatt.getDevice();
            List<BluetoothGattService> services = gatt.getServices();
            // The status is passed through unchanged; on failure the service list may be empty.
            onBleServiceDiscovery(device, status, services);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value is read at once and captured, so the posted logger sees these bytes.
            final byte[] data = characteristic.getValue();
            final BluetoothDevice device = gatt.getDevice();
            onBleDataNotification(device, data);

            // The data is formatted as space-separated two-digit hex on the handler
            // thread only when logging is on, keeping the callback thread short.
            if (mLogStatus != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String hexText = "";
                        for (int i = 0; i < data.length; i++) {
                            // Masking with 0xFF stops negative bytes from sign-extending; e.g.
                            // 0x0A gives "a", padded to "0a ".
                            String hex = Integer.toHexString(data[i] & 0xFF);
                            if (1 == hex.length()) {
                                hex = '0' + hex;
                            }
                            hexText += hex + " ";
                        }
                        log(TAG + " receive " + " data  ", " : " + hexText);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each successful write sends the next queued block, so blocks go out one per callback
            // in order; the final report fires only once the queue is empty or a write fails. The
            // queue is taken under the same lock as writeDataToBLEDevice.
            synchronized (JL_BluetoothBleConnect.this) {
                // status is the result of the block just written; a failure here ends the transfer
                // through the else branch.
                if (status == BluetoothGatt.GATT_SUCCESS && mPendingBlocks.size() != 0) {
                    mCurrentBlock = mPendingBlocks.get(0);
                    mPendingBlocks.remove(0);
                    characteristic.setValue(mCurrentBlock);
                    // Same 3-try, 10 ms retry as the first block, because the stack can refuse a
                    // write that comes right after the previous one completes. If all tries fail,
                    // the chain ends: the queue is dropped and GATT_FAILURE reported.
                    boolean written = false;
                    for (int i = 0; i < 3; i++) {
                        if (gatt.writeCharacteristic(characteristic)) {
                            written = true;
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!written) {
                        mPendingBlocks.clear();
                        onBleWriteStatus(gatt.getDevice(), mOrigData, BluetoothGatt.GATT_FAILURE);
                    }
                } else {
                    // Reports the whole original payload rather than the last block, together with
                    // the status of the write that ended the chain; blocks left after a failed
                    // write are dropped.
                    mPendingBlocks.clear();
                    onBleWriteStatus(gatt.getDevice(), mOrigData, status);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BluetoothDevice device = gatt.getDevice();
            // Reports on every descriptor write on this handle, not only the notification
            // descriptor written by enableBLEDeviceNotification.
            onBleNotificationStatus(device, (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Example: an MTU of 185 gives 182-byte blocks. On failure the old size is kept
                // but still reported together with the failing status.
                mWriteDataBlockSize = mtu - 3;
            }

            BluetoothDevice device = gatt.getDevice();
            onBleDataBlockChanged(device, mWriteDataBlockSize, status);
        }

    };

    /**
     * 是否已连接设备
     */
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        // Both conditions are needed: a handle alone also exists while connecting, before the
        // device is listed.
        return null != getDeviceGatt(device) && getConnectedDevices().contains(device);
    }

    /**
     * 获取所有连接设备
     *
     * @return : 返回的是一个List
     */
    public List<BluetoothDevice> getConnectedDevices() {
        synchronized (this) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(mConnectedDevices);
        }
    }


    /**
     * 获取连接的第一个设备
     */
    public BluetoothDevice getConnectedBLEDevice() {
        synchronized (this) {
            // Reads under the lock; returns null when nothing is connected.
            if (mConnectedDevices.size() == 0) return null;
            // The earliest device still listed as connected.
            return mConnectedDevices.get(0);
        }
    }


    /*
     * 发现蓝牙服务
     */
    public int discoverBLEDeviceServices(BluetoothDevice device) {
        // Returns 0 when discovery started, 1 if the stack refused it, 108 without a handle;
        // results come through onServicesDiscovered.
        BluetoothGatt gatt = getDeviceGatt(device);
        if (null != gatt) {
            if (gatt.discoverServices()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 108;
        }
    }

    /**
     * 设置通知
     */
    public int enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUUID, UUID receiveUUID) {
        // Returns 108 without a handle and 109 if the service or characteristic is absent. 0 is
        // returned whenever the characteristic was found, even if enabling or the descriptor write
        // did not take place.
        BluetoothGatt gatt = getDeviceGatt(device);
        if (null == gatt) {
            return 108;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            return 109;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(receiveUUID);

        if (characteristic == null) {
            return 109;
        }

        boolean isEnableNotification = gatt.setCharacteristicNotification(characteristic, true);

        if (isEnableNotification) {
            List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
            // The client characteristic configuration descriptor (0x2902) gets
            // ENABLE_NOTIFICATION_VALUE; the write outcome is reported through onDescriptorWrite.
            for (BluetoothGattDescriptor descriptor : list) {
                if (!UUID_CCC.equals(descriptor.getUuid())) {
                    continue;
                }
                if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    continue;
                }
                gatt.writeDescriptor(descriptor);
            }
        }
        return 0;
    }

    /**
     * 写通道数据
     *
     * @return ：0 成功，其他为错误码
     */
    public synchronized int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUUID, UUID writeUUID, final byte[] writeData) {
        // Synchronized on this, the lock the write callback takes, so queue setup cannot
        // interleave with a block completion.
        BluetoothGatt gatt = getDeviceGatt(device);
        if (null == gatt) {
            return 108;
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            return 109;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeUUID);
        if (characteristic == null) {
            return 109;
        }

        // Checks run in order: 108 no handle, 109 missing service or characteristic, 101 empty
        // data, then 5 if a transfer is pending.
        if (writeData == null || writeData.length == 0) {
            return 101;
        }
        log(TAG, "write data-->" + CHexConver.byte2HexStr(writeData, writeData.length));

        //不为空说明还没发送完
        if (!mPendingBlocks.isEmpty()) {
            return 5;
        }

        int dataSize = writeData.length;
        // Example: 45 bytes with 20-byte blocks gives packetCount 2, blocks at offsets 0 and 20,
        // then a 5-byte tail from offset 40.
        int packetCount = dataSize / mWriteDataBlockSize;
        // Kept so the final write report carries the whole payload rather than its last block.
        mOrigData = writeData;
        mPendingBlocks.clear();
        for (int i = 0; i < packetCount; i++) {
            byte[] block = new byte[mWriteDataBlockSize];
            System.arraycopy(writeData, mWriteDataBlockSize * i, block, 0, block.length);
            mPendingBlocks.add(block);
        }
        if (dataSize % mWriteDataBlockSize != 0) {
            byte[] block = new byte[dataSize % mWriteDataBlockSize];
            System.arraycopy(writeData, dataSize - dataSize % mWriteDataBlockSize, block, 0, block.length);
            mPendingBlocks.add(block);
        }

        if (mLogStatus != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String hexText = "";
                    for (int i = 0; i < writeData.length; i++) {
                        String hex = Integer.toHexString(writeData[i] & 0xFF);
                        if (1 == hex.length()) {
                            hex = '0' + hex;
                        }
                        hexText += hex + " ";
                    }
                    log(TAG + " data change", "writeDataToBLEDevice: " + hexText);
                }
            });
        }

        // Only the first block is written here; onCharacteristicWrite sends each later one.
        mCurrentBlock = mPendingBlocks.get(0);
        mPendingBlocks.remove(0);
        characteristic.setValue(mCurrentBlock);
        // writeCharacteristic returns false while another GATT operation is pending, so it is
        // tried up to 3 times, 10 ms apart; if all tries fail, no callback arrives, so the queue is
        // dropped and 1 returned.
        for (int i = 0; i < 3; i++) {
            if (gatt.writeCharacteristic(characteristic)) {
                return 0;
            }
            try {
                Thread.sleep(10);
            } catch (Exception ignored) {

            }
        }
        mPendingBlocks.clear();
        return 1;
    }

    /**
     * 设置BLE设备通道传输数据块大小
     *
     * @param blockSize 设置的大小(Android 5.0以下不支持)
     * @return ：0 成功，113 设备未连接
     */
    public int setBleDataBlockSize(final BluetoothDevice device, final int blockSize) {
        // Returns 113 without a handle and otherwise 0, which means only that the request was
        // posted. The result arrives via onMtuChanged and onBleDataBlockChanged.
        final BluetoothGatt gatt = getDeviceGatt(device);
        if (gatt == null) {
            return 113;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The 3 added bytes are the ATT header, so a block size of 244 asks for MTU
                    // 247. A refused request, or a platform below Lollipop, reports the unchanged
                    // size with status 1.
                    if (!gatt.requestMtu(blockSize + 3)) {
                        onBleDataBlockChanged(device, mWriteDataBlockSize, 1);
                    }
                } else {
                    onBleDataBlockChanged(device, mWriteDataBlockSize, 1);
                }
            }
        });
        return 0;
    }
}
