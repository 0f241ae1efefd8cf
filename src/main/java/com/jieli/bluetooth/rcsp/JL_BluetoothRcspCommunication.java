/*
 * Connects a native command engine, reached through JNI, with the Android Bluetooth link of the
 * base class. Raw SPP or BLE bytes from the connected device, and command sends and writes, are
 * posted onto one worker looper thread, so the native calls run in a fixed order. The native
 * results come back through the package-private callbacks, which cache values in DeviceStateInfos
 * and pass them to each JL_BluetoothRcspCallback in mCallbackList through mHandler. While a device
 * is connected, a self-reposting runnable asks the native layer to expire unanswered commands, and
 * an optional single chain of inquiry commands polls the device every mDeviceInquireTimeInterval
 * ms. Connection changes, disabling and mode-set commands clear the native command cache on the
 * worker thread.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 蓝牙连接类封装 - 命令发送(使用JNI接口向设备发送数据)
 *               - 命令接收(从JNI接口获取设备的回传)
 */
abstract class JL_BluetoothRcspCommunication extends JL_BluetoothRcspConnection
{
    private final String TAG = JL_BluetoothRcspCommunication.class.getSimpleName();

    /**
     * The single worker thread; it is started in the constructor, and every handler() call blocks
     * until its looper has a handler.
     */
    ReceiveDataThread mProfileWorkThread = new ReceiveDataThread();
    /**
     * Gate for the three-argument sendCommandToDevice: while false, that method returns 12 without
     * queuing anything; set through setState.
     */
    boolean mRcspState  = true;
    /**
     * Passed to both the Java logger and the native module in the constructor.
     */
    int mLogStatus      = 0;
    /**
     * Static, so one value is shared by every instance; 0 turns polling off, and the inquiry
     * runnable reads it each time it runs, so clearing it ends the chain at its next step.
     */
    static int mDeviceInquireTimeInterval = 0;  //设备信息获取间隔（间隔时间为0则不查询）
    /**
     * Milliseconds between timeout checks, also used as the delay before the first check after a
     * connection.
     */
    private int mDeviceCommandTimeoutInterval = 600;
    /**
     * Runs on the worker looper and reposts itself every mDeviceCommandTimeoutInterval ms while
     * a device is connected, so the loop ends by itself after mConnectedDevice becomes null.
     */
    private Runnable mCommandTimeoutCheckingRunnable = new Runnable() {
        @Override
        public void run() {
            // A non-zero result restarts the inquiry chain, because that chain otherwise continues
            // only from a reply to the previous inquiry.
            int timedOutCount = commandListTimeoutCheck();
            if (timedOutCount != 0 && mDeviceInquireTimeInterval != 0) { //下达超时命令后，继续查询设备
                postDeviceInquire(mDeviceInquireTimeInterval);
            }
            if (mConnectedDevice != null) {
                mProfileWorkThread.handler().postDelayed(mCommandTimeoutCheckingRunnable, mDeviceCommandTimeoutInterval);  /*检查间隔*/
            }
        }
    };

    /*本地主动询问设备信息线程*/
    private Runnable mDeviceInquireCommandRunnable = new Runnable() {
        @Override
        public void run() {
            // Also stops a run that was queued before polling was switched off.
            if (mDeviceInquireTimeInterval == 0) {
                return;
            }
            // Goes through the public sendCommandToDevice, so the send is queued again behind work
            // already on this looper; while mRcspState is false nothing is sent, no reply comes
            // and the chain stops.
            sendCommandToDevice(new byte[]{JL_COMMAND_DEVICE_INQUIRE}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int reason) {
                    log(TAG, "90 onRespond: "+status+"  data="+reason);
                    // A reply that arrives after disconnection ends the chain.
                    if (mConnectedDevice == null) {
                        return;
                    }
                    // A non-zero reason in the reply ends polling instead of rescheduling it.
                    if (reason != 0) {
                        return;
                    }
                    // Read again because polling may have been switched off while the reply was
                    // pending; a zero here ends the chain.
                    if (mDeviceInquireTimeInterval != 0) {
                        postDeviceInquire(mDeviceInquireTimeInterval);
                    }
                }

                @Override
                public void onRespond(byte[] data) {

                }
            });
        }
    };

    /**
     * 工作线程
     * 作用:保证命令发送、接收在同一线程中处理
     */
    class ReceiveDataThread extends Thread {
        @Override
        public void run() {
            // Must come before the handler is created, since a Handler built on a thread without a
            // Looper throws.
            Looper.prepare();
            // mHandler is null until this line runs on the new thread, so handler() waits for it.
            mHandler = new ReceiveDataHandler(this);
            // Releases every caller blocked in handler().
            mHandlerReady.countDown();
            Looper.loop();
            // Reached only after the looper quits.
            log(ReceiveDataHandler.class.getSimpleName(), "loop: ");
        }

        /**
         * Blocks the caller until run() has created the handler; the latch also makes the handler
         * written on the worker thread visible to the waiting thread.
         */
        ReceiveDataHandler handler() {
            try {
                mHandlerReady.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; mHandler may then still be null if
                // run() has not yet assigned it.
                Thread.currentThread().interrupt();
            }
            return mHandler;
        }

        ReceiveDataHandler mHandler;
        private final CountDownLatch mHandlerReady = new CountDownLatch(1);
    }

    /**
     * Static and holding the thread only weakly, so it keeps no implicit reference to the outer
     * instance; messages get default Handler behaviour, because all work here arrives as posted
     * Runnables.
     */
    static class ReceiveDataHandler extends Handler {
        private final WeakReference<ReceiveDataThread> mThreadReference;

        ReceiveDataHandler(ReceiveDataThread thread) {
            mThreadReference = new WeakReference<>(thread);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }



    /**
     * Last values reported by the native callbacks; each callback writes its field on the calling
     * thread before posting the notification, so a reader can see a new value before listeners are
     * told.
     */
    DeviceStateInfos mStateInfos;

    /**
     * 构造函数
     * @param context
     */
    JL_BluetoothRcspCommunication(@NonNull Context context)
    {
        super(context);
        //设置log状态
        setLogStatus(mLogStatus);
        jniSetLogStatus(mLogStatus);
        jniModuleInitialize();
        // The thread starts after native initialisation, so posted work never reaches an
        // uninitialised native module. The handler appears a little later; handler() waits for it.
        mProfileWorkThread.start();
        mStateInfos = new DeviceStateInfos();
    }

    /**
     * Returns the live cache object, not a copy, so its fields keep changing as callbacks arrive.
     */
    public DeviceStateInfos getStateInfos() {
        return mStateInfos;
    }

    //类被销毁的时候，调用该函数
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the native module when the garbage collector finalizes this instance; no other
        // code in this class calls jniModuleFinalize.
        jniModuleFinalize();
    }

    /**
     * Its result is only tested against 0, by the timeout runnable.
     */
    private synchronized native int commandListTimeoutCheck();

    private native void jniModuleFinalize();

    private native int jniModuleInitialize();

    private native int jniSetLogStatus(int status);

    /**
     * Called only from the public three-argument overload on the worker thread, always with
     * noReply false; a return of 5 is forwarded to the callback there.
     */
    private synchronized native int sendCommandToDevice(JL_BluetoothRcspRespond callBack, boolean noReply, byte[] cmd, byte[] param);

    /**
     * 设置rcsp模块状态
     *
     * @param rcspState
     */
    public void setState(boolean rcspState)
    {
        // While disabled, pending native commands are dropped on the worker thread and polling
        // stops for every instance because the interval is static; setting true again only reopens
        // sendCommandToDevice and does not restart polling.
        mRcspState = rcspState;
        if(this.mRcspState == false)
        {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
            mDeviceInquireTimeInterval = 0;
        }
    }

    /**
     * 接收原始SPP数据(未解析),作为JNI模块的输入
     *
     * @param data 数据
     */
    @Override
    public void onSerialCommDataNotification(BluetoothDevice device, final byte[] data)
    {
        // super runs first, so the base class sees every packet, even from devices other than the
        // connected one.
        super.onSerialCommDataNotification(device, data);

        // Data from any other device is dropped.
        if(deviceEquals(mConnectedDevice, device) == false)
        {
            return;
        }
        // Parsing runs on the worker thread, in order with sends, because handleReceivedData and
        // the native send share that thread.
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                if (onDeviceNotificationData(data)) { //下发数据直接抛给设备自处理，不交给rcsp库处理
                    return;
                }
                handleReceivedData(data);
            }
        });

    }

    /**
     * 接收原始BLE数据(未解析),作为JNI模块的输入
     *
     * @param data 数据
     */
    @Override
    public void onBleDataNotification(BluetoothDevice device, final byte[] data)
    {
        // Same path as the SPP handler above: filter by the connected device, then parse on the
        // worker thread unless onDeviceNotificationData consumes the data.
        super.onBleDataNotification(device, data);

        if(deviceEquals(mConnectedDevice, device) == false)
        {
            return;
        }
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                if (onDeviceNotificationData(data)) { //下发数据直接抛给设备自处理，不交给rcsp库处理
                    return;
                }
                handleReceivedData(data);
            }
        });
    }

    /**
     * Called only from the worker thread, through the two notification handlers above.
     */
    private synchronized native int handleReceivedData(byte[] data);

    /**
     * Returns 111 for a device that is not the connected one and 0 once the write is queued; the
     * real write result arrives later through onDeviceDataWriteStatus.
     */
    public synchronized int writeDataToDevice(final BluetoothDevice device, final byte[] data)
    {
        //连接类型为BLE时，写BLE数据到BLE设备
        if(deviceEquals(mConnectedDevice, device) == false) {
            return 111;
        }
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                // LE and dual-mode devices are written through the GATT write characteristic; any
                // other type goes over SPP.
                int deviceType = device.getType();
                if (deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    ret = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE, data);
                    // A failing BLE write is reported at once; a successful one is reported only
                    // when onBleWriteStatus arrives, so it is not reported twice.
                    if (ret != 0) {
                        onDeviceDataWriteStatus(device, data, ret);
                    }
                } else {
                    // The SPP result is reported at once, success or failure.
                    ret = writeDataToSppDevice(device, data);
                    onDeviceDataWriteStatus(device, data, ret);
                }
            }
        });
        return 0;
    }

    @Override
    public void onBleWriteStatus(BluetoothDevice device, final byte[] data, int status) {
        super.onBleWriteStatus(device, data, status);
        // Write completions for other devices are dropped.
        if(!deviceEquals(mConnectedDevice, device) ) {
            return;
        }
        onDeviceDataWriteStatus(device, data, status);
    }

    public synchronized int sendCommandToDevice(byte[] cmd, JL_BluetoothRcspRespond callBack)
    {
        // Same as the three-argument overload with no parameter bytes.
        return sendCommandToDevice(cmd, null, callBack);
    }

    public synchronized void cleanCommandCache(){
        // Posted so the clearing cannot interleave with a send or parse running on the worker
        // thread.
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
              JL_bluetoothProtocolCleanupCache();
            }
        });
    }

    /**
     * 向设备下发命令，send command to device
     * @param cmd 命令
     * @param param 命令后面携带的参数
     * @param callBack 设备回复的回调
     * @return
     */
    public synchronized int sendCommandToDevice(final byte[] cmd, final byte[] param, final JL_BluetoothRcspRespond callBack)
    {

        // Returns 0 as soon as the command is queued, so the caller learns only of the disabled
        // state (12); later native results reach the callback instead.
        if (!mRcspState) {
            return 12;
        }

            mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // cmd must hold at least one byte; a mode-set command clears the command cache
                // before it is sent.
                if(JL_COMMAND_MODE_SET == cmd[0])
                {
                    JL_bluetoothProtocolCleanupCache();
                }
                int ret = sendCommandToDevice(callBack, false, cmd, param);
                // Only native result 5 is reported back, as onRespond(5, 0); any other non-zero
                // result gives no callback from here.
                if (5 == ret) {
                    if (callBack != null) {
                        callBack.onRespond(ret, 0);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * 在工作线程中向当前连接的设备发送数据
     * @param data
     * @throws IOException 不在工作线程中调用时
     * @return
     */
    int sendDataToDevice(final byte[] data) throws IOException {
        // Callers must already be on the worker thread; any other thread gets an IOException and
        // nothing is written.
        if (Thread.currentThread().getId() != mProfileWorkThread.getId()) {
            log(TAG, "sendDataToDevice: wrong g_pThread");
            throw new IOException("Thread error: please use mProfileWorkThread to do work!");
        }

        // 113 means no device is connected.
        if (mConnectedDevice == null) {
            return 113;
        }
        // Posted rather than written inline, so the write runs after the current worker task; the
        // device is checked again because it may disconnect in between, and the write results are
        // ignored.
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                if (mConnectedDevice == null){
                    return;
                }
                int deviceType = mConnectedDevice.getType();
                if (deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    writeDataToBLEDevice(mConnectedDevice, UUID_SERVICE, UUID_WRITE, data);
                } else {
                    writeDataToSppDevice(mConnectedDevice, data);
                }
            }
        });
        return 0;
    }

    int onCommandCswRespond(final Object object, final int status, final int reason) {
        // The object is delivered only if it is a JL_BluetoothRcspRespond; null or any other type
        // is ignored, and delivery goes through mHandler rather than the worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (object instanceof JL_BluetoothRcspRespond) {
                    ((JL_BluetoothRcspRespond) object).onRespond(status, reason);
                }
            }
        });
        return 0;
    }

    int onCommandDataRespond(final Object object, final byte[] data) {
        // Same delivery as onCommandCswRespond, for data replies.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (object instanceof JL_BluetoothRcspRespond) {
                    ((JL_BluetoothRcspRespond) object).onRespond(data);
                }
            }
        });
        return 0;
    }

    /**
     * descriptions - rcsp设备命令回调，JNI模块 ——> JAVA
     *
     * @param command   命令的数据
     * @param parameter 命令的参数
     * @return int - 错误的描述
     */
    int onDeviceCommand(byte[] command, byte[] parameter) {
        // When the first byte is the mode-set code, command must hold a second byte, which becomes
        // mCurrentDeviceMode; the command cache is then cleared on the worker thread.
        if (command[0] == JL_COMMAND_MODE_SET) {
            mCurrentDeviceMode = command[1];
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        }
        onDeviceCommandNotify(command, parameter);//暴露接口给用户
        // Any device-initiated command schedules a 0x90 query 100 ms later, in place of one already
        // pending, which also restarts polling that had stopped.
        postDeviceInquire(100);

        // Always 0.
        return 0;
    }

    /**
     * Each device callback from here on follows one pattern: store the value in mStateInfos on the
     * calling thread, then post one runnable through mHandler that passes the same value to each
     * callback in mCallbackList.
     */
    void onDeviceMaxVolumeCallback(final int iMax) {
        mStateInfos.maxVolume = iMax;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onMaxVolumeCallback(iMax);
                }
            }
        });
    }
    void onDeviceCurrentVolumeCallback(final int iCurrent) {
        mStateInfos.currentVolume = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentVolumeCallback(iCurrent);
                }
            }
        });
    }
    void onDeviceCurrentMuteCallback(final int iCurrent) {
        // Stored inverted: a device value of 0 gives mute true, and any other value, such as 1,
        // gives false; listeners receive the same boolean.
        mStateInfos.mute = iCurrent==0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentMuteCallback(iCurrent==0);
                }
            }
        });
    }
    void onDeviceCurrentEQCallback(final int iCurrent) {
        mStateInfos.currentEq = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentEQCallback(iCurrent);
                }
            }
        });
    }
    void onDeviceEQValuesCallback(final int iEQSL, final List<int[]> eqValues) {
        mStateInfos.EQSL = iEQSL;
        // The list is stored and passed on by reference, so later changes to it show in both
        // places.
        mStateInfos.eqValues = eqValues;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onEQSLCallback(iEQSL, eqValues);
                }
            }
        });
    }
    void onDeviceCurrentChannelCallback(final int iCurrentChannel) {
        mStateInfos.currentChannel = iCurrentChannel;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentChannelCallback(iCurrentChannel);
                }
            }
        });
    }
    void onDeviceCurrentFreqCallback(final int iCurrentFreq) {
        mStateInfos.currentFreq = iCurrentFreq;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentFreqCallback(iCurrentFreq);
                }
            }
        });
    }
    void onDeviceChannelListCallback(final SparseIntArray channelList) {
        // Stored and passed on by reference, like the EQ list.
        mStateInfos.channelList = channelList;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onChannelListCallback(channelList);
                }
            }
        });
    }
    void onDeviceLightModeCallback(final int iMode) {
        mStateInfos.lightMode = iMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeCallback(iMode);
                }
            }
        });
    }
    void onDeviceLightModeBrightCallback(final int iBright) {
        mStateInfos.lightBright = iBright;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeBrightCallback(iBright);
                }
            }
        });
    }
    void onDeviceLightModeEffectsCallback(final int iEffects) {
        mStateInfos.lightEffects = iEffects;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeEffectsCallback(iEffects);
                }
            }
        });
    }
    void onDeviceLightColorRedCallback(final int iRed) {
        mStateInfos.red = iRed;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorRedCallback(iRed);
                }
            }
        });
    }
    void onDeviceLightColorGreenCallback(final int iGreen) {
        mStateInfos.green = iGreen;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorGreenCallback(iGreen);
                }
            }
        });
    }
    void onDeviceLightColorBlueCallback(final int iBlue) {
        mStateInfos.blue = iBlue;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorBlueCallback(iBlue);
                }
            }
        });
    }
    void onDeviceMusicDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> list) {
        // Copied before posting, so later changes the caller makes to list do not reach listeners.
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files = new ArrayList<>(list);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceDirInfoCallback(files);
                }
            }
        });
    }

    void onDeviceMusicCurrentFileClusterNumberCallback(final int iCluster) {
        mStateInfos.cluster = iCluster;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentFileClusterNumberCallback(iCluster);
                }
            }
        });
    }
    void onDeviceMusicPlayFileNameCallback(final String fileName) {
        mStateInfos.fileName = fileName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileNameCallback(fileName);
                }
            }
        });
    }
    void onDeviceMusicDeviceIndexNumCallback(final int iDeviceIndex) {
        // The cast keeps only the low 8 bits, so 300 becomes 44, while mStateInfos keeps the full
        // int.
        setDeviceMusicDeviceIndex((byte)iDeviceIndex);
        mStateInfos.deviceIndex = iDeviceIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicDeviceIndexNumCallback(iDeviceIndex);
                }
            }
        });
    }
    void onDeviceMusicPlayFileIndexNumCallback(final int iFileIndex) {
        mStateInfos.fileIndex = iFileIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileIndexNumCallback(iFileIndex);
                }
            }
        });
    }
    /**
     * File count, play time, start time and total time are only forwarded and never stored in
     * mStateInfos.
     */
    void onDeviceMusicFileTotalNumCallback(final int iTotalFile) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicFileTotalNumCallback(iTotalFile);
                }
            }
        });
    }
    void onDeviceMusicCurrentPlayTimeCallback(final int iCurrentTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentPlayTimeCallback(iCurrentTime);
                }
            }
        });
    }
    void onDeviceMusicStartTimeCallback(final int iStartTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicStartTimeCallback(iStartTime);
                }
            }
        });
    }
    void onDeviceMusicTotalTimeCallback(final int iTotalTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicTotalTimeCallback(iTotalTime);
                }
            }
        });
    }
    void onDeviceMusicPlayModeCallback(final int iPlayMode) {
        mStateInfos.playMode = iPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayModeCallback(iPlayMode);
                }
            }
        });
    }
    void onDeviceMusicCurrentPlayModeCallback(final int iCurrentPlayMode) {
        mStateInfos.currentPlayMode = iCurrentPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentPlayModeCallback(iCurrentPlayMode);
                }
            }
        });
    }
    /**
     * Not stored in mStateInfos; the list is passed on by reference.
     */
    void onDeviceModeListCallback(final List<String> modeLists) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceModeListCallback(modeLists);
                }
            }
        });
    }

    /**
     * A null data array is what getModeAttributeValue sends when all attributes are wanted.
     */
    native int sendGetModeAttrsCommand(JL_BluetoothRcspRespond callback,  byte no, int[] data);

    public abstract byte getDeviceMusicModeIndex();
    /**
     * Receives the device index from onDeviceMusicDeviceIndexNumCallback, already cut to a byte.
     */
    abstract void setDeviceMusicDeviceIndex(byte deviceIndex);

    /**
     * 设备命令应答超时检查间隔(单位：毫秒)
     * @param timeout 检查间隔
     */
    public void setDeviceCommandTimeout(int timeout) {
        // Read at each repost, so the new interval applies from the next scheduled check; a check
        // already queued keeps its old delay.
        mDeviceCommandTimeoutInterval = timeout;
    }

    /**
     * 连接状态变化时清理命令缓存，连接当前设备时启动命令超时检查
     * @param device
     * @param status
     */
    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        // Only a successful connection to mCurrentDevice starts the timeout loop; polling is
        // switched off and the cache cleared on the worker thread, so the new connection starts
        // with no leftover commands.
        if (status == CONNECTION_OK && deviceEquals(device, mCurrentDevice)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    mDeviceInquireTimeInterval = 0;
                    JL_bluetoothProtocolCleanupCache();
                }
            });
            // First timeout check after one interval; the runnable then keeps rescheduling itself
            // while connected.
            mProfileWorkThread.handler().postDelayed(mCommandTimeoutCheckingRunnable, mDeviceCommandTimeoutInterval);

        }
        // On disconnection or failure the cache is cleared and polling stopped; the timeout loop
        // is left to end on its own.
        if (CONNECTION_DISCONNECT == status || CONNECTION_FAILED == status) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    mDeviceInquireTimeInterval = 0;
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        }
        // The base class is told after the cleanup has been queued.
        super.onDeviceConnection(device, status);
    }

    /**
     * Posts the 0x90 query after the delay in place of one already pending, so polling runs as a
     * single chain.
     */
    private void postDeviceInquire(long delay) {
        mProfileWorkThread.handler().removeCallbacks(mDeviceInquireCommandRunnable);
        mProfileWorkThread.handler().postDelayed(mDeviceInquireCommandRunnable, delay);
    }

    /**
     * Each call with a non-zero value posts a query in place of one already pending, so repeated
     * calls keep a single polling chain.
     */
    public void setDeviceInquireTimeInterval(int timeInterval) {
        mDeviceInquireTimeInterval = timeInterval;
        // Passing 0 leaves a queued query in place, but that query returns at once.
        if (timeInterval != 0) {
            postDeviceInquire(mDeviceInquireTimeInterval);
        }
    }

    /**
     * Synchronized like the other native entry points, so it cannot run at the same time as a
     * native send, parse or timeout check on this instance.
     */
    synchronized native int JL_bluetoothProtocolCleanupCache();

    /**
     * Always returns 0; the outcome arrives through callback.
     */
    public int getModeAttributeValue(final int[] attrs, final byte modeIndex, final JL_BluetoothRcspRespond callback) {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int ret;
                // An empty array asks for all attributes and is sent as null; a null array also
                // reaches the native call as null.
                if (attrs != null && attrs.length == 0) {//获取模式的所有属性，数组为空
                    ret = sendGetModeAttrsCommand(callback, modeIndex, null);
                } else {
                    ret = sendGetModeAttrsCommand(callback, modeIndex,attrs);
                }
                // A non-zero native result is reported as onRespond(ret, 0); a result of 0 gives
                // no callback from here.
                if (callback != null && ret != 0) {
                    callback.onRespond(ret, 0);
                }
            }
        });
        return 0;
    }

}
