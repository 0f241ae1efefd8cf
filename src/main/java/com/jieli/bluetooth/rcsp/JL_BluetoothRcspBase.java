/*
 * Shared base for the control API: it keeps the GATT service, write and notification UUIDs, the
 * command opcodes and the four-letter attribute tags, and it holds the registered callbacks.
 * Callbacks are added and removed through the register and unregister methods, which also pass
 * them to the superclass. The package-level event methods fan each event out to the callbacks.
 * Connection changes and device commands are posted to mHandler, while notification data and write
 * status run at once on the caller's thread. Each fan-out loops over a copy of the list, so a
 * callback may register or unregister others while it runs.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @ClassName: JL_BluetoothRcspBase.java
 * @Description:
 * JL灯手表蓝牙API
 */
class JL_BluetoothRcspBase extends JL_BluetoothRcspError {
    private final String TAG = getClass().getSimpleName();

    /**
     * Standard Bluetooth base UUIDs for 16-bit IDs AE00, AE01 and AE02; they are not final so
     * setUuid can replace all three.
     */
    UUID UUID_SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    UUID UUID_WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    UUID UUID_NOTIFICATION = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds this
     * object; that thread must have one.
     */
    Handler mHandler = new Handler();
    BluetoothDevice mConnectedDevice;
    /**
     * Starts at -1, which getCurrentDeviceMode returns until the field is assigned.
     */
    byte mCurrentDeviceMode = -1;
    /**
     * Ordered list without duplicates, kept that way by registerBluetoothCallback.
     */
    List<JL_BluetoothRcspCallback> mCallbackList = new ArrayList<>();

    /*////////////////////////////////////////////////////////////////////////
     *                             JL COMMAND                                 *
     * /////////////////////////////////////////////////////////////////////  */
    public static final byte JL_COMMAND_SUB_MOD = 0x01;
    /**
     * Opcodes of 0x80 and above need the byte cast, since they exceed Byte.MAX_VALUE; 0x88 is
     * stored as -120.
     */
    public static final byte JL_COMMAND_EQ_CONTROL = (byte) 0x88;//EQ控制
    public static final byte JL_COMMAND_EQ_SELECT = 0x00;//EQ选择
    public static final byte JL_COMMAND_EQ_SET = 0x01;//EQ设置
    public static final byte JL_COMMAND_EQ_SAVE = 0x02;//EQ保存
    public static final byte JL_COMMAND_EQ_RESET = 0x03;//EQ复位
    public static final byte JL_COMMAND_EQ_NEXT = 0x04;//设置下一组EQ

    public static final byte JL_COMMAND_VOLUME_ADD = (byte) 0x81; //音量加指令
    public static final byte JL_COMMAND_VOLUME_SUB = (byte) 0x82; //音量减指令
    public static final byte JL_COMMAND_VOLUME_SET = (byte) 0x83; //设置音量指令
    public static final byte JL_COMMAND_MODE_GET = (byte) 0x85;
    public static final byte JL_COMMAND_MODE_SET = (byte) 0x84;
    public static final byte JL_COMMAND_DEVICE_INQUIRE = (byte) 0x90;
    public static final byte JL_COMMAND_VERSION_GET = (byte) 0x80; //获取远端版本
    public static final byte JL_COMMAND_FIRMWARE_UPDATE = (byte) 0x8A; //进入固件升级
    public static final byte JL_COMMAND_REQUEST_DEVICE_INDETIFINE= (byte) 0x95;
    public static final byte JL_COMMAND_LIGHT_POINT_SET = (byte) 0x89; //设置灯光
    public static final byte JL_COMMAND_APP_NOT_MATCH = (byte) 0x86; //app 不支持
    public static final byte JL_COMMAND_TIME_OUT = (byte) 0x87; //命令接收失败


    //////////////////////////////////////////////////////////////////////////
    //                         JL ATTRIBUTE VALUE                           //
    //////////////////////////////////////////////////////////////////////////
    //四字符属性名按字节拼成整型，长度不为4时返回0
    public static int ATTR(String str) {
        // Strings not exactly 4 characters long give 0, so a 0 tag means the name had the wrong
        // length.
        int ret = 0;
        if (4 != str.length()) {
            return ret;
        }
        byte[] b = str.getBytes();
        // Each byte shifts into its place, high byte first; for "MODN" the bytes
        // 0x4D,0x4F,0x44,0x4E give 0x4D4F444E.
        ret |= (b[0] << 24);
        ret |= (b[1] << 16);
        ret |= (b[2] << 8);
        ret |= (b[3] << 0);
        return ret;
    }

    public static final int ATTR_MODE_NUMBER = ATTR("MODN");
    public static final int ATTR_MODE_NAMES = ATTR("MODI");

    //music
    public static final int ATTR_TOTAL_FILES = ATTR("TOTF");        //文件总数
    public static final int ATTR_CURRENT_FILE_INDEX = ATTR("CURF"); //当前文件序号
    public static final int ATTR_FILE_NAME = ATTR("FILN");          //文件名
    public static final int ATTR_TOTAL_TIME = ATTR("TOTT");         //总时长
    public static final int ATTR_START_TIME = ATTR("SATT");         //开始时间
    public static final int ATTR_CURRENT_TIME = ATTR("CURT");       //当前时间
    public static final int ATTR_SAMPLING_RATE = ATTR("SART");      //采样率
    public static final int ATTR_BIT_RATE = ATTR("BTRT");           //比特率
    public static final int ATTR_CHANNEL = ATTR("CHAL");            //声道
    //volume
    public static final int ATTR_MAX_VOLUME = ATTR("MVOL");         //最大音量
    public static final int ATTR_CURRENT_VOLUME = ATTR("CVOL");     //当前音量

    public static final int ATTR_DEVICE_TOTAL_NUMBER = ATTR("MDEV");//设备总数
    public static final int ATTR_CURRENT_DEVICE = ATTR("CDEV");//当前设备
    public static final int ATTR_DEVICE_NAME = ATTR("DEVN");   //设备名称

    public static final int ATTR_EQ_SL = ATTR("EQSL");           //EQ种类数
    public static final int ATTR_EQ_VALUE = ATTR("EQVL");        //EQ数值
    public static final int ATTR_CURRENT_EQ = ATTR("EQCU");      //当前EQ

    public static final int ATTR_FM_TOTAL_CHANNEL = ATTR("FMTF");        //FM总频道
    public static final int ATTR_FM_CURRENT_CHANNEL = ATTR("FMCF");      //当前频道
    public static final int ATTR_FM_CURRENT_FREQ_POINT = ATTR("FMCP");   //当前频点


    public static final int ATTR_PATH = ATTR("PATH");           //路径
    public static final int ATTR_FILE_TYPE = ATTR("FITP");      //文件类别

    public static final int ATTR_REQUEST_JLID = ATTR("JLID");      //JLID验证请求

    //light
    public static final int ATTR_LIGHT_MODE = ATTR("LMOD");         //灯光模式
    public static final int ATTR_LIGHT_BRIGHTNESS = ATTR("LBRI");   //灯光亮度
    public static final int ATTR_LIGHT_EFFECTS = ATTR("LEFF");      //灯光效果
    public static final int ATTR_LIGHT_WHITE = ATTR("LWHI");        //白灯亮度
    public static final int ATTR_LIGHT_RED = ATTR("LRED");          //红灯亮度
    public static final int ATTR_LIGHT_GREEN = ATTR("LGRR");        //绿灯亮度
    public static final int ATTR_LIGHT_BLUE = ATTR("LBLU");         //蓝灯亮度
    public static final int ATTR_LIGHT_SCENE_MODE = ATTR("LSCE");   //灯光特效组模式
    public static final int ATTR_LIGHT_BLINK = ATTR("LBLK");        //灯光闪烁度


    //music
    public static final int ATTR_CURRENT_PLAY_TIME = ATTR("CURT");   //当前音乐时间
    public static final int ATTR_CURRENT_PLAY_STAT = ATTR("PLST");   //当前音乐播放状态
    public static final int ATTR_FILE_CLUSTER_NUM = ATTR("CLUS");    //获取播放文件簇号

    public static final int ATTR_PLAY_MODE = ATTR("PLMD");           //播放模式
    public static final int ATTR_PLAY_CURRENT_MODE = ATTR("PLCU");   //当前播放模式

    public byte getCurrentDeviceMode() {
        return mCurrentDeviceMode;
    }

    /**
     * JL 蓝牙API构造方法
     *
     * @param context 应用程序上下文
     */
    public JL_BluetoothRcspBase(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 设置新的UUID通道
     *
     * @param uuidService      UUID服务通道值
     * @param uuidWrite        UUID写通道值
     * @param uuidNotification UUID读通道值
     */
    public void setUuid(@NonNull UUID uuidService, @NonNull UUID uuidWrite, @NonNull UUID uuidNotification) {
        // Only changes the stored UUIDs; code that uses them must read them again to pick up the
        // change.
        UUID_SERVICE = uuidService;
        UUID_WRITE = uuidWrite;
        UUID_NOTIFICATION = uuidNotification;
    }

    /**
     * 注册蓝牙API信息回调
     *
     * @param callback 继承JL_BluetoothRcspCallback回调
     * @see JL_BluetoothRcspCallback
     */
    public boolean registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        log(TAG, "registerBluetoothCallback: " + callback);
        // Null and an already-registered callback both return false and skip the superclass
        // registration.
        if (callback == null) return false;
        if (mCallbackList.contains(callback)) return false;
        mCallbackList.add(callback);
        super.registerBluetoothCallback(callback);
        return true;
    }

    /**
     * 注销蓝牙API信息回调
     *
     * @param callback 继承JL_BluetoothRcspCallback回调
     * @see JL_BluetoothRcspCallback
     */
    public boolean unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        log(TAG, "unregisterBluetoothCallback: " + callback);
        // Unknown callbacks return false without reaching the superclass.
        if (!mCallbackList.contains(callback)) return false;
        mCallbackList.remove(callback);
        super.unregisterBluetoothCallback(callback);
        return true;
    }

    void onDeviceConnection(final BluetoothDevice device, final int status) {
        // Posted so onConnection runs on mHandler's thread, not on the thread that reported the
        // connection change.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Copied inside the posted task, so the copy reflects registrations made before
                // the task runs, not before the post.
                List<JL_BluetoothRcspCallback> tmpList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : tmpList) {
                    callback.onConnection(device, status);
                }
            }
        });
    }

    boolean onDeviceNotificationData(byte[] data) {
        List<JL_BluetoothRcspCallback> tmpList = new ArrayList<>(mCallbackList);
        for (JL_BluetoothRcspCallback callback : tmpList) {
            // The first callback that returns true consumes the data; later callbacks never see it
            // and the method returns true.
            if (callback.onDeviceDataNotification(data)) return true;
        }
        return false;
    }

    /**
     * Runs on the calling thread, and every callback is called whatever the others do.
     */
    void onDeviceDataWriteStatus(BluetoothDevice device, byte[] data, int status) {
        List<JL_BluetoothRcspCallback> tmpList = new ArrayList<>(mCallbackList);
        for (JL_BluetoothRcspCallback callback : tmpList) {
            callback.onDeviceDataWriteStatus(device, data, status);
        }
    }

    boolean onDeviceCommandNotify(final byte[] command, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> tmpList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : tmpList) {
                    // A callback returning true stops delivery to the callbacks after it.
                    if (callback.onDeviceCommand(command, data)) {
                        break;
                    }
                }
            }
        });
        // Always false, because the dispatch runs later on mHandler and its outcome is not known
        // when this returns.
        return false;
    }
}
