/*
 * Manages the classic Bluetooth audio links (HFP and A2DP) of remote devices, on top of the BLE
 * connection layer it extends. The constructor asks the adapter for the A2DP and headset profile
 * proxies; they arrive later through mBTServiceListener and are cleared again when the service
 * goes away, so each method that uses a proxy first checks it for null. Connect and disconnect go
 * through reflection to the proxies' connect/disconnect methods and only report whether the
 * request was accepted. The real connection changes come back as system broadcasts, which the
 * inner receiver turns into onHfpStatus, onA2dpStatus and onDeviceUuidsDiscovery calls. Profile
 * support is judged from the SDP service UUIDs cached on the device, which startServicesDiscovery
 * refreshes.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙经典指令相关逻辑封装类
 */
class JL_BluetoothBreProfiles extends JL_BluetoothBleConnect {

    private final static String TAG = JL_BluetoothBreProfiles.class.getSimpleName();

    /**
     * Both UUIDs are matched, in string form, against the service UUIDs a remote device reports
     * over SDP.
     */
    UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805F9B34FB");
    UUID UUID_A2DP = UUID.fromString("0000110b-0000-1000-8000-00805F9B34FB");

    /**
     * Set and cleared only by mBTServiceListener, so it is null until the headset proxy connects
     * and again after its service disconnects.
     */
    private BluetoothHeadset mBluetoothHfp;
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * Non-null exactly while the receiver is registered; registerReceiver and unregisterReceiver
     * use it to avoid registering or unregistering twice.
     */
    private JL_BluetoothHandFreeReceiver m_BluetoothHandFreeReceiver = null;

    JL_BluetoothBreProfiles(Context context) {
        super(context);
        // getProfileProxy only starts binding, and the proxy is delivered later to
        // onServiceConnected, so right after construction both proxy fields may still be null.
        // mBTServiceListener is a field initializer and is already set when this body runs. A
        // false return is only logged and construction goes on.
        if (!mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.A2DP)) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }
        if (!mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.HEADSET)) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }
        registerReceiver();
    }

    /**
     * 获取远程设备服务UUIDs。
     *
     * @param device 远程设备。
     * @return 错误码。
     */
    public int startServicesDiscovery(BluetoothDevice device) {
        if (device == null) {
            return 101;
        }
        // A true result means only that the SDP query was started; the UUIDs come later in an
        // ACTION_UUID broadcast that the receiver passes to onDeviceUuidsDiscovery.
        if (!device.fetchUuidsWithSdp()) {
            return 1;
        }
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // The receiver stays registered with the context until the garbage collector finalizes
        // this object.
        unregisterReceiver();
        super.finalize();
    }

    /**
     * 获取蓝牙经典通道已经连接的设备列表。
     *
     * @return 已连接的设备列表。
     */
    public List<BluetoothDevice> getDevicesConnectedByBreProfile() {
        // A device connected on both profiles appears once: A2DP devices already listed by HFP
        // are not added again.
        List<BluetoothDevice> hfpDevices = null;
        List<BluetoothDevice> a2dpDevices = null;
        // The result is an empty list, not null, when neither proxy is connected.
        List<BluetoothDevice> devices = new ArrayList<>();
        if (mBluetoothHfp != null) {
            hfpDevices = mBluetoothHfp.getConnectedDevices();
        }
        if (hfpDevices != null) {
            devices.addAll(hfpDevices);
        }
        if (mBluetoothA2dp != null) {
            a2dpDevices = mBluetoothA2dp.getConnectedDevices();
        }
        if (a2dpDevices != null) {
            for (BluetoothDevice dev : a2dpDevices) {
                // contains uses BluetoothDevice.equals, which compares addresses.
                if (!devices.contains(dev)) {
                    devices.add(dev);
                }
            }
        }
        return devices;
    }

    /**
     * 判断蓝牙经典设备是否支持HFP通道。
     *
     * @param device 远程设备。
     * @return True：支持，False：不支持。
     */
    public boolean deviceHasHfp(BluetoothDevice device) {
        boolean hasHfp = false;
        if (device == null) {
            return hasHfp;
        }
        // getUuids gives the UUIDs cached from the device's last SDP query, or null if there are
        // none, in which case the device counts as not supporting HFP.
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) {
            return hasHfp;
        }
        for (ParcelUuid uuid : uuids) {
            // The loop stops at the first match; each side is reduced to text with UUID.toString,
            // so the case of the hex digits matches.
            if (uuid.toString().equals(UUID_HFP.toString())) {
                hasHfp = true;
                break;
            }
        }
        return hasHfp;
    }

    /**
     * 判断蓝牙经典设备是否支持A2DP通道。
     *
     * @param device 远程设备。
     * @return True：支持，False：不支持。
     */
    public boolean deviceHasA2dp(BluetoothDevice device) {
        boolean hasA2dp = false;
        if (device == null) {
            return hasA2dp;
        }
        // Same lookup as deviceHasHfp, against the A2DP UUID.
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) {
            return hasA2dp;
        }
        for (ParcelUuid uuid : uuids) {
            if (uuid.toString().equals(UUID_A2DP.toString())) {
                hasA2dp = true;
                break;
            }
        }
        return hasA2dp;
    }

    /**
     * 连接蓝牙设备的蓝牙经典通道（优先HFP，失败时再尝试A2DP）。
     *
     * @param device 远程设备对象。
     * @return 错误码。
     */
    public int connectByBreProfiles(BluetoothDevice device) {
        if (device == null) {
            return 101;
        }
        int ret;
        // HFP is tried first; if the device lacks the HFP UUID or connectByHfp returns nonzero,
        // A2DP is tried when advertised. Example: both UUIDs present but the headset proxy not yet
        // bound, so connectByHfp returns 102 and the A2DP result is returned instead.
        if (deviceHasHfp(device)) {
            ret = connectByHfp(device);
            if (ret == 0) {
                return ret;
            }
        }
        if (deviceHasA2dp(device)) {
            return connectByA2dp(device);
        }
        // Reached also when the HFP attempt failed and the device has no A2DP UUID; the HFP error
        // code is then replaced by 101.
        return 101;
    }

    /**
     * 连接蓝牙设备的蓝牙经典通道（支持HFP时连接HFP，否则连接A2DP）。
     *
     * @param address 设备地址。
     * @return 错误码。
     */
    public int connectByBreProfiles(String address) {
        if (address == null) {
            return 101;
        }
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        int ret;
        // Unlike the device overload, a failed HFP attempt does not fall back to A2DP: a device
        // with both UUIDs gets only the HFP result.
        if (deviceHasHfp(device)) {
            ret = connectByHfp(device);
        } else if (deviceHasA2dp(device)) {
            ret = connectByA2dp(device);
        } else {
            ret = 101;
        }
        return ret;
    }

    /**
     * 断开蓝牙经典连接。
     *
     * @param device 远程设备对象。
     * @return 错误码。
     */
    public int disconnectFromBreProfiles(BluetoothDevice device) {
        if (device == null) {
            return 101;
        }
        int ret = 101;
        // The return value of each disconnect call is ignored; 0 is returned whenever the device
        // advertises either UUID. Example: an HFP-only device that is not connected makes
        // disconnectFromHfp return 113, yet this method returns 0.
        if (deviceHasHfp(device)) {
            disconnectFromHfp(device);
            ret = 0;
        }
        if (deviceHasA2dp(device)) {
            disconnectFromA2dp(device);
            ret = 0;
        }
        return ret;
    }

    /**
     * 断开蓝牙经典连接。
     *
     * @param address 远程设备地址。
     * @return 错误码。
     */
    public int disconnectFromBreProfiles(String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        return disconnectFromBreProfiles(device);
    }

    /**
     * 判断蓝牙设备是否通过蓝牙经典通道连接。
     *
     * @param device 远程设备对象。
     * @return True：已连接，False：未连接。
     */
    public boolean isConnectedByBreProfile(@NonNull BluetoothDevice device) {
        // A device connected by A2DP alone counts as connected too.
        if (isConnectedByA2dp(device)) {
            return true;
        }
        if (mBluetoothHfp == null) {
            return false;
        }
        List<BluetoothDevice> list = mBluetoothHfp.getConnectedDevices();
        if (list == null) {
            return false;
        }
        for (BluetoothDevice dev : list) {
            // Devices are matched by address string rather than by object.
            if (dev.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 连接HFP蓝牙通道。
     *
     * @param device 远程设备对象。
     * @return 错误码。
     */
    public int connectByHfp(@NonNull BluetoothDevice device) {
        log(TAG, "connectByHfp  ------------" + isConnectedByHfp(device));
        if (mBluetoothHfp == null) {
            return 102;
        }
        // When the device is already connected, the callback is fired at once with
        // STATE_CONNECTED, so the caller sees the same notice as after a new connection.
        if (isConnectedByHfp(device)) {
            onHfpStatus(device, BluetoothProfile.STATE_CONNECTED);
            return 0;
        }
        boolean execute = false;
        Method method;
        // 通过反射调用隐藏的 connect 方法
        try {
            // The method is looked up on the proxy's runtime class. Any exception, such as a
            // missing method or a failed invoke, leaves execute false and yields 1.
            method = mBluetoothHfp.getClass().getMethod("connect", new Class[]{BluetoothDevice.class});
            execute = (boolean) method.invoke(mBluetoothHfp, new Object[]{device});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 means only that the request was accepted; the outcome arrives later through the
        // headset connection broadcast and onHfpStatus.
        if (!execute) {
            return 1;
        }
        return 0;
    }

    /**
     * 连接HFP蓝牙通道。
     *
     * @param address 远程设备地址。
     * @return 错误码。
     */
    public int connectByHfp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        return connectByHfp(device);
    }

    /**
     * 断开HFP蓝牙通道。
     *
     * @param device 远程设备对象。
     * @return 错误码。
     */
    public int disconnectFromHfp(@NonNull BluetoothDevice device) {
        if (mBluetoothHfp == null) {
            return 102;
        }
        // Returns 113 without calling disconnect when the proxy does not list the device as
        // connected.
        if (!isConnectedByHfp(device)) {
            return 113;
        }
        boolean execute = false;
        Method method;
        try {
            // Unlike connectByHfp, the method is looked up on BluetoothHeadset itself, then
            // invoked on the proxy.
            method = BluetoothHeadset.class.getMethod("disconnect", new Class[]{BluetoothDevice.class});
            execute = (boolean) method.invoke(mBluetoothHfp, new Object[]{device});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!execute) {
            return 1;
        }
        return 0;
    }

    /**
     * 断开HFP蓝牙通道。
     *
     * @param address 远程设备地址。
     * @return 错误码。
     */
    public int disconnectFromHfp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        return disconnectFromHfp(device);
    }

    /**
     * 判断HFP通道是否连接。
     *
     * @param device 远程蓝牙设备对象。
     * @return True：已连接，False：未连接。
     */
    public boolean isConnectedByHfp(@NonNull BluetoothDevice device) {
        if (mBluetoothHfp == null) {
            return false;
        }
        List<BluetoothDevice> list = mBluetoothHfp.getConnectedDevices();
        if (list == null) {
            return false;
        }
        for (BluetoothDevice dev : list) {
            if (dev.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 连接A2DP通道。
     *
     * @param device 远程蓝牙设备对象。
     * @return 错误码。
     */
    public int connectByA2dp(@NonNull BluetoothDevice device) {
        if (mBluetoothA2dp == null) {
            return 102;
        }
        // Mirrors connectByHfp: an already connected device gets an immediate onA2dpStatus with
        // STATE_CONNECTED.
        if (isConnectedByA2dp(device)) {
            onA2dpStatus(device, BluetoothProfile.STATE_CONNECTED);
            return 0;
        }
        boolean execute = false;
        Method method;
        try {
            // Any reflection failure leaves execute false; 0 means only that the request was
            // accepted, with the result reported later through onA2dpStatus.
            method = mBluetoothA2dp.getClass().getMethod("connect", new Class[]{BluetoothDevice.class});
            execute = (boolean) method.invoke(mBluetoothA2dp, new Object[]{device});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!execute) {
            return 1;
        }
        return 0;
    }

    /**
     * 连接A2DP通道。
     *
     * @param address 远程蓝牙设备地址。
     * @return 错误码。
     */
    public int connectByA2dp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        return connectByA2dp(device);
    }

    /**
     * 断开A2DP连接。
     *
     * @param device 远程设备对象。
     * @return 错误码。
     */
    public int disconnectFromA2dp(@NonNull BluetoothDevice device) {
        if (mBluetoothA2dp == null) {
            return 102;
        }
        // Returns 113 without calling disconnect when the A2DP proxy does not list the device.
        if (!isConnectedByA2dp(device)) {
            return 113;
        }
        boolean execute = false;
        Method method;
        try {
            method = BluetoothA2dp.class.getMethod("disconnect", new Class[]{BluetoothDevice.class});
            execute = (boolean) method.invoke(mBluetoothA2dp, new Object[]{device});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!execute) {
            return 1;
        }
        return 0;
    }

    /**
     * 断开A2DP连接。
     *
     * @param address 远程设备地址。
     * @return 错误码。
     */
    public int disconnectFromA2dp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return 101;
        }
        return disconnectFromA2dp(device);
    }

    /**
     * 判断A2DP通道是否已连接。
     *
     * @param device 远程设备对象。
     * @return True：已连接，False：未连接。
     */
    public boolean isConnectedByA2dp(@NonNull BluetoothDevice device) {
        if (mBluetoothA2dp == null) {
            return false;
        }
        // Matches by address, as isConnectedByHfp does.
        List<BluetoothDevice> list = mBluetoothA2dp.getConnectedDevices();
        if (list == null) {
            return false;
        }
        for (BluetoothDevice dev : list) {
            if (dev.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each profile ID updates only its own field, and IDs other than A2DP and HEADSET are ignored.
     */
    private BluetoothProfile.ServiceListener mBTServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profileID, BluetoothProfile profile) {
            log(TAG, "------------onServiceConnected--------profile=" + profileID);
            if (BluetoothProfile.A2DP == profileID) {
                mBluetoothA2dp = (BluetoothA2dp) profile;
            } else if (BluetoothProfile.HEADSET == profileID) {
                mBluetoothHfp = (BluetoothHeadset) profile;
            }
        }

        @Override
        public void onServiceDisconnected(int profileID) {
            log(TAG, "------------onServiceDisconnected--------");
            if (BluetoothProfile.A2DP == profileID) {
                mBluetoothA2dp = null;
            } else if (BluetoothProfile.HEADSET == profileID) {
                mBluetoothHfp = null;
            }
        }
    };

    /**
     * Calling it again while registered does nothing, and it always returns 0.
     */
    private int registerReceiver() {
        if (m_BluetoothHandFreeReceiver == null) {
            m_BluetoothHandFreeReceiver = new JL_BluetoothHandFreeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            // Playing-state broadcasts are delivered, but onReceive has no branch for them, so
            // nothing is reported for them.
            filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(m_BluetoothHandFreeReceiver, filter);
        }
        return 0;
    }

    private int unregisterReceiver() {
        if (m_BluetoothHandFreeReceiver != null) {
            mContext.unregisterReceiver(m_BluetoothHandFreeReceiver);
            m_BluetoothHandFreeReceiver = null;
        }
        return 0;
    }

    private class JL_BluetoothHandFreeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is read for all three handled actions, including ACTION_UUID.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    try {
                        // A missing EXTRA_STATE is passed on as -1. The try block catches any
                        // exception thrown by the callback, so it does not leave onReceive.
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        onHfpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    try {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        onA2dpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    // A broadcast without the UUID extra is still reported, with a null array.
                    if (uuids == null) {
                        onDeviceUuidsDiscovery(device, null);
                        log(TAG, "onReceive: ACTION_UUID no uuids");
                    } else {
                        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
                        for (int i = 0; i < uuids.length; i++) {
                            // Each element is rebuilt from its string form into a ParcelUuid,
                            // keeping the order of the broadcast.
                            parcelUuids[i] = ParcelUuid.fromString(uuids[i].toString());
                            log(TAG, "onReceive: ACTION_UUID " + parcelUuids[i].toString());
                        }
                        onDeviceUuidsDiscovery(device, parcelUuids);
                        log(TAG, "onReceive: ACTION_UUID " + parcelUuids.toString());
                    }
                }
            }
        }
    }
}
