/*
 * Keeps at most one SPP (RFCOMM) link, to one device at a time. connectSPPDevice claims the slot
 * under the object lock and starts a thread that connects, sets the connected flag, and reads
 * until the stream ends or fails, passing each chunk to onSerialCommDataNotification. That thread
 * alone frees the slot, closes the socket and reports DISCONNECT or FAILED, so disconnecting only
 * closes the socket and lets the thread finish. mSppDevice, mSppSocket and mSppConnected are
 * shared across threads and read or written only under the object lock.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 蓝牙串口(SPP)连接：一个RFCOMM链路，在后台线程连接和读取。
 */
class JL_BluetoothSpp extends JL_BluetoothBreProfiles {

    private static final String TAG = JL_BluetoothSpp.class.getSimpleName();

    /**
     * The standard Serial Port Profile service UUID, used to look up the RFCOMM channel on the
     * remote device.
     */
    UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice mSppDevice;
    private BluetoothSocket mSppSocket;
    private boolean mSppConnected = false;

    JL_BluetoothSpp(Context context) {
        super(context);
    }

    /**
     * Connects on a thread of its own; the outcome arrives through onSerialCommConnection.
     *
     * @return 0 started, 101 null device, 107 already connected, 112 a connection is pending.
     */
    public int connectSPPDevice(final BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        synchronized (this) {
            // A claimed slot rejects a new request: 107 when it is the same device and already
            // connected, 112 otherwise, which covers a connect still in progress as well as a link
            // to another device.
            if (null != mSppDevice) {
                return deviceEquals(mSppDevice, device) && mSppConnected ? 107 : 112;
            }
            // Claiming the slot inside the lock, before the thread starts, makes a second call in
            // the meantime get 112.
            mSppDevice = device;
        }
        onSerialCommConnection(device, CONNECTION_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSppLink(device);
            }
        }, TAG).start();
        return 0;
    }

    private void runSppLink(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            // Discovery is stopped first, since an active scan slows an RFCOMM connect.
            if (isBreScanning()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
            // The socket is published before connect() blocks, so disconnectSPPDevice can close it
            // and abort a pending connect.
            synchronized (this) {
                mSppSocket = socket;
            }
            socket.connect();
            InputStream inputStream = socket.getInputStream();
            synchronized (this) {
                mSppConnected = true;
            }
            onSerialCommConnection(device, CONNECTION_OK);
            // Each read passes on a copy of just the len bytes received, so listeners get their
            // own array while the buffer is reused; a read of -1 at end of stream ends the loop.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                onSerialCommDataNotification(device, Arrays.copyOf(buffer, len));
            }
        } catch (IOException e) {
            log(TAG, "SPP link ended: " + e.getMessage());
        }
        // wasConnected tells a dropped link apart from a connect that never succeeded, choosing
        // DISCONNECT or FAILED below.
        boolean wasConnected;
        synchronized (this) {
            wasConnected = mSppConnected;
            mSppConnected = false;
            mSppSocket = null;
            mSppDevice = null;
        }
        // The socket is closed after the slot is freed and outside the lock.
        closeSocket(socket);
        onSerialCommConnection(device, wasConnected ? CONNECTION_DISCONNECT : CONNECTION_FAILED);
    }

    private void closeSocket(BluetoothSocket socket) {
        if (null == socket) return;
        try {
            socket.close();
        } catch (IOException e) {
            log(TAG, "close: " + e.getMessage());
        }
    }

    /**
     * Closes the link; the reading thread then reports CONNECTION_DISCONNECT.
     *
     * @return 0 closed, 113 when the device has no SPP link.
     */
    public int disconnectSPPDevice(BluetoothDevice device) {
        BluetoothSocket socket;
        synchronized (this) {
            // Only the device in the slot, connected or still connecting, can be disconnected;
            // closing its socket makes the blocked connect or read throw, and the thread then
            // reports.
            if (!deviceEquals(mSppDevice, device)) {
                return 113;
            }
            socket = mSppSocket;
        }
        closeSocket(socket);
        return 0;
    }

    /**
     * @return 0 written, 101 empty data, 113 not connected, 1 write failure.
     */
    public int writeDataToSppDevice(BluetoothDevice device, byte[] data) {
        if (null == data || data.length == 0) {
            return 101;
        }
        BluetoothSocket socket;
        synchronized (this) {
            // A write needs a finished connect; a device still connecting also gets 113.
            if (!mSppConnected || !deviceEquals(mSppDevice, device)) {
                return 113;
            }
            socket = mSppSocket;
        }
        try {
            // The write runs on the caller's thread outside the lock, so it may block on the
            // socket while other calls go on.
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            log(TAG, "write: " + e.getMessage());
            return 1;
        }
        return 0;
    }

}
