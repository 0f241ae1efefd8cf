package com.jieli.bluetooth.speaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the speaker device, on Robolectric's Bluetooth shadows (test scope only). A
 * dual-mode speaker that speaks RCSP over BLE (GATT service AE00: the app writes AE01, the speaker
 * notifies on AE02) and advertises the HFP and A2DP profiles, and a classic-only speaker that
 * speaks RCSP over SPP (the one RFCOMM socket Robolectric shares). Both run one JL_SpeakerState,
 * whose framing is the one described at the top of stubs/jni/libjlbluetooth.c. The speaker works
 * on a thread of its own; what it sends the app is posted there, never answered inline.
 */
public class JL_Speaker {

    /** The dual-mode speaker's address reads the same once its byte order is reversed. */
    public static final String BLE_ADDRESS = "11:22:33:33:22:11";
    public static final String SPP_ADDRESS = "22:33:44:44:33:22";
    public static final String NAME = "JL Speaker";
    /** The time the speaker takes to settle in a new mode before it pushes the mode's data. */
    static final long SETTLE_MILLIS = 300;

    static final UUID UUID_SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_NOTIFICATION = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805F9B34FB");
    static final UUID UUID_A2DP = UUID.fromString("0000110b-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final BluetoothDevice mSppDevice;
    private final HandlerThread mThread = new HandlerThread("JL_Speaker");
    private final Handler mHandler;
    final JL_SpeakerState mState = new JL_SpeakerState(this);

    // BLE link: the app's gatt, its own callback and the notify characteristic.
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mNotification;
    private boolean mBleLinked;
    private int mBlockSize = 20;

    // SPP link: the shared socket's two pipes.
    private final BluetoothSocket mSocket;
    private OutputStream mToApp;
    private InputStream mFromApp;
    private volatile boolean mSppLinked;
    private volatile boolean mOn = true;

    private final byte[] mReceived = new byte[8192];
    private int mReceivedLength;

    private JL_Speaker() throws IOException {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(BLE_ADDRESS);
        ShadowBluetoothDevice device = Shadow.extract(mDevice);
        device.setName(NAME);
        device.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        device.setUuids(new ParcelUuid[]{new ParcelUuid(UUID_HFP), new ParcelUuid(UUID_A2DP)});
        device.setCreatedBond(true);
        device.setFetchUuidsWithSdpResult(true);
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                acceptGatt(gatt);
            }
        });

        mSppDevice = adapter.getRemoteDevice(SPP_ADDRESS);
        ShadowBluetoothDevice sppDevice = Shadow.extract(mSppDevice);
        sppDevice.setName(NAME + " SPP");
        sppDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        sppDevice.setUuids(new ParcelUuid[]{new ParcelUuid(UUID_SPP), new ParcelUuid(UUID_A2DP)});
        sppDevice.setCreatedBond(true);
        sppDevice.setFetchUuidsWithSdpResult(true);
        mSocket = mSppDevice.createRfcommSocketToServiceRecord(UUID_SPP);
        ShadowBluetoothSocket socket = Shadow.extract(mSocket);
        mToApp = socket.getInputStreamFeeder();
        mFromApp = socket.getOutputStreamSink();
        Thread sppReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readSpp();
            }
        }, "JL_Speaker SPP");
        sppReader.setDaemon(true);
        sppReader.start();
    }

    /** Whether the device is one of the stand-in's two speakers. */
    static boolean isSpeaker(BluetoothDevice device) {
        return BLE_ADDRESS.equals(device.getAddress()) || SPP_ADDRESS.equals(device.getAddress());
    }

    /** The stack's broadcast of a profile link's new state (HFP, A2DP). */
    static void sendProfileState(String action, BluetoothDevice device, int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous));
    }

    /** Switches a speaker on: both devices become known to the adapter and accept links. */
    public static JL_Speaker switchOn() {
        try {
            return new JL_Speaker();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops its links and stops. */
    public void switchOff() {
        mOn = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBleLinked) {
                    ((ShadowBluetoothGatt) Shadow.extract(mGatt)).notifyDisconnection(BLE_ADDRESS);
                }
                closeQuietly(mToApp);
                closeQuietly(mFromApp);
                mThread.quit();
            }
        });
    }

    /** The dual-mode speaker, for BLE. */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The classic-only speaker, for SPP. */
    public BluetoothDevice getSppDevice() {
        return mSppDevice;
    }

    public JL_SpeakerState getState() {
        return mState;
    }

    /**
     * Advertises once: the BLE scan callbacks the adapter holds see the dual-mode speaker, and a
     * running classic discovery finds both speakers (ACTION_FOUND).
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        // Advertising data: flags, complete local name, 16-bit service UUID AE00.
        byte[] name = NAME.getBytes();
        byte[] record = new byte[9 + name.length];
        byte[] head = {2, 0x01, 0x06, (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, name.length);
        byte[] service = {3, 0x03, 0x00, (byte) 0xAE};
        System.arraycopy(service, 0, record, head.length + name.length, service.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadow.getLeScanCallbacks())) {
            // Every sighting reports a fixed RSSI of -50 dBm, where a real speaker's varies with
            // its distance from the phone.
            callback.onLeScan(mDevice, -50, record);
        }
        if (adapter.isDiscovering()) {
            for (BluetoothDevice device : new BluetoothDevice[]{mDevice, mSppDevice}) {
                // The real stack's ACTION_FOUND always carries EXTRA_CLASS; these broadcasts carry
                // only the device and its name.
                Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                intent.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
        }
    }

    /** The user switches the speaker's mode on the speaker itself. */
    public void pushModeChange(final int mode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.changeMode(mode, -1);
            }
        });
    }

    /** A phone-music button on the speaker: 0 previous, 1 next, 2 play, 3 pause. */
    public void pressPhoneMusicButton(final int action) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pushCommand(new byte[]{1, JL_SpeakerState.MODE_PHONE_MUSIC, 2, (byte) action});
            }
        });
    }

    /** The play/pause button on the speaker, in device-music, line-in or USB-disk mode: the state flips and is pushed. */
    public void pressPlayPauseButton() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.togglePlay();
            }
        });
    }

    /** Takes a medium (JL_SpeakerState.MEDIUM_*) out or puts it back. */
    public void setMedium(final int medium, final boolean present) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.setMedium(medium, present);
            }
        });
    }

    /** A silent speaker keeps its links but answers nothing. */
    public void setSilent(final boolean silent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState.mSilent = silent;
            }
        });
    }

    // ---- GATT ----

    private void acceptGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        if (!mOn) {
            // Nothing answers a switched-off speaker: the stack gives the attempt up (GATT_ERROR).
            final BluetoothGattCallback callback = shadow.getGattCallback();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notification.addDescriptor(new BluetoothGattDescriptor(UUID_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notification);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notification);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new GattSide(appCallback));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mOn) return;
                mGatt = gatt;
                mAppCallback = appCallback;
                mNotification = notification;
                mBlockSize = 20;
                shadow.notifyConnection(BLE_ADDRESS);
            }
        });
    }

    /** Passes every event on to the app's callback, and sees what the app writes and enables. */
    private class GattSide extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        GattSide(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBleLinked = false;
                        mReceivedLength = 0;
                    }
                });
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (UUID_WRITE.equals(characteristic.getUuid())) {
                receive(characteristic.getValue().clone());
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final boolean enabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBleLinked = enabled && status == BluetoothGatt.GATT_SUCCESS;
                    if (mBleLinked) {
                        mState.onLinked();
                    }
                }
            });
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBlockSize = mtu - 3;
                    }
                });
            }
            mApp.onMtuChanged(gatt, mtu, status);
        }
    }

    // ---- SPP ----

    /** Reads what the app writes; notices the app's connect and close by the socket's state. */
    private void readSpp() {
        byte[] buffer = new byte[1024];
        try {
            while (mOn) {
                if (!mSppLinked && mSocket.isConnected()) {
                    mSppLinked = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mReceivedLength = 0;
                            mState.onLinked();
                        }
                    });
                } else if (mSppLinked && !mSocket.isConnected()) {
                    mSppLinked = false;
                    closeQuietly(mToApp);
                } else if (mFromApp.available() > 0) {
                    receive(Arrays.copyOf(buffer, mFromApp.read(buffer)));
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            mSppLinked = false;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    // ---- frames ----

    private void receive(final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReceivedLength + data.length > mReceived.length) {
                    mReceivedLength = 0;
                }
                System.arraycopy(data, 0, mReceived, mReceivedLength, data.length);
                mReceivedLength += data.length;
                takeFrames();
            }
        });
    }

    /** Hands each whole frame to the state; skips bytes that start no valid frame. */
    private void takeFrames() {
        int start = 0;
        while (mReceivedLength - start >= 7) {
            if ((mReceived[start] & 0xFF) != 0xA5 || (mReceived[start + 1] & 0xFF) != 0x5A) {
                start++;
                continue;
            }
            int length = ((mReceived[start + 4] & 0xFF) << 8 | (mReceived[start + 5] & 0xFF)) + 7;
            if (mReceivedLength - start < length) break;
            int sum = 0;
            for (int i = start + 2; i < start + length - 1; i++) sum += mReceived[i];
            if ((byte) sum != mReceived[start + length - 1]) {
                start++;
                continue;
            }
            byte[] payload = Arrays.copyOfRange(mReceived, start + 6, start + length - 1);
            int type = mReceived[start + 2] & 0xFF;
            int seq = mReceived[start + 3] & 0xFF;
            start += length;
            if (!mState.mSilent) {
                mState.onFrame(type, seq, payload);
            }
        }
        System.arraycopy(mReceived, start, mReceived, 0, mReceivedLength - start);
        mReceivedLength -= start;
    }

    /** Frames a payload and sends it over the link that is up, BLE in blocks of the MTU. */
    void send(int type, int seq, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x5A;
        frame[2] = (byte) type;
        frame[3] = (byte) seq;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) sum;
        if (mBleLinked) {
            for (int i = 0; i < frame.length; i += mBlockSize) {
                mNotification.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mBlockSize)));
                mAppCallback.onCharacteristicChanged(mGatt, mNotification);
            }
        } else if (mSppLinked) {
            try {
                mToApp.write(frame);
                mToApp.flush();
            } catch (IOException ignored) {
                // the app's reading end is gone
            }
        }
    }

    /** Runs the action on the speaker's thread once it has settled in a new mode. */
    void later(Runnable action) {
        mHandler.postDelayed(action, SETTLE_MILLIS);
    }

    /** Sends a command of the speaker's own (DEVCMD). */
    void pushCommand(byte[] command) {
        byte[] payload = new byte[command.length + 1];
        payload[0] = (byte) command.length;
        System.arraycopy(command, 0, payload, 1, command.length);
        send(0x83, 0, payload);
    }
}
