/*
 * Controls the device's lights on top of the music commands it inherits. Each public light method
 * fills in only the int[] slot for its setting, leaves every other slot null, and posts the native
 * send to the inherited mProfileWorkThread handler. Scene mode turns each
 * JL_BluetoothRcspLightSceneData into flat start/end/time triples. iCurrentMode records the last
 * mode: it is set when a command is queued and again whenever the device reports its mode. No
 * light method checks the connection state or the mode index; every one returns 0 once the send is
 * queued.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

/*
 * 这个类封装里设备的有关彩灯相关的各种操作。
 *
 * */

class JL_BluetoothRcspLight extends JL_BluetoothRcspDeviceMusic {


    public static final  byte JL_LIGHT_COMMAND_DATA_PUSH = 0x0;
    private static final int  JL_BTBOX_LIGHT_OFF         = 0X0;
    private static final int  JL_BTBOX_LIGHT_MODE_WHITE  = 0X1;
    private static final int  JL_BTBOX_LIGHT_MODE_COLOR  = 0X2;
    private static final int  JL_BTBOX_LIGHT_MODE_COLOR_BLINK  = 0X3;

    /**
     * Separate from the music mode index in the superclass; both start at -1 and are set on their
     * own. The light commands send this value unchecked.
     */
    private byte  mModeIndex = -1; //分配给本命令的命令号
    /**
     * Brightness changes resend this mode, so it has to follow what the device is actually
     * showing.
     */
    private int   iCurrentMode;


    public JL_BluetoothRcspLight(@NonNull Context context){
        super(context);
        // By this point the superclass constructor has already run its own jniModuleInitialize, so
        // both native modules are set up.
        jniModuleInitialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }

    @Deprecated
    public int getCurrentLightMode(){
        return iCurrentMode;
    }


    //  设置灯光命令
    public int setLightModeIndex ( byte  modeIndex){
        mModeIndex = modeIndex;
        return 0;
    }

    public byte  getLightModeIndex( ){
        return mModeIndex;
    }

    // 记录设备上报的当前灯光模式
    @Override
    void onDeviceLightModeCallback(int mode) {
        // A mode reported by the device replaces any mode recorded when a command was queued.
        iCurrentMode = mode;
        super.onDeviceLightModeCallback(mode);
    }


    // 灯光控制调节命令
    public int lightOff(JL_BluetoothRcspRespond respond){
          // All value slots are null, so the off command carries the mode alone.
          iCurrentMode = JL_BTBOX_LIGHT_OFF;
        return setDeviceLightColorMode(respond,mModeIndex, JL_BTBOX_LIGHT_OFF, null, null,  null,null, null,null);
    }

    /**
     * Brightness keeps the current mode and sends only the value, in the first (brightness) buffer
     * slot.
     */
    public int setLightBrightness(int value, JL_BluetoothRcspRespond respond) {
        int[]  valueBuffer= new int[1];
        valueBuffer[0] = value;
        return setDeviceLightColorMode(respond,mModeIndex, iCurrentMode, valueBuffer, null,  null,null, null,null);
    }

    /**
     * The value goes in the white slot, the third buffer after brightness and blink.
     */
    public int setLightWhite(int value, JL_BluetoothRcspRespond respond){
        int [] valueBuffer= new int[1];
        valueBuffer[0] = value;
        iCurrentMode = JL_BTBOX_LIGHT_MODE_WHITE;
        return setDeviceLightColorMode(respond,mModeIndex, JL_BTBOX_LIGHT_MODE_WHITE, null, null, valueBuffer, null, null, null);
    }


    public int setLightColor(int redValue, int greenValue, int blueValue, JL_BluetoothRcspRespond respond){
        int [] redBuffer= new int[1];
        int [] greenBuffer= new int[1];
        int [] blueBuffer= new int[1];
        redBuffer[0] = redValue;
        greenBuffer[0] = greenValue;
        blueBuffer[0] = blueValue;
        // The mode is recorded when the command is queued, whether or not the device accepts it.
        iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR;
        return setDeviceLightColorMode(respond,mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR, null, null, null, redBuffer, greenBuffer, blueBuffer);
    }


    public  int setLightColorBlink(int blinkFrequency, JL_BluetoothRcspRespond respond){
        int[]  blinkBuffer = new int[1];
        blinkBuffer[0] = blinkFrequency;
        iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR_BLINK;
        return setDeviceLightColorMode(respond, mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR_BLINK, null, blinkBuffer, null, null, null, null);
    }


    private int [] getSceneValue(JL_BluetoothRcspLightSceneData data){
        // Three ints per entry; two entries (10, 20, 300) and (20, 0, 100) give [10, 20, 300, 20,
        // 0, 100].
        int [] dataBuf = new int[3*data.mSceneValue.size()];
        int i = 0;
       for (int s = 0; s < data.mSceneValue.size(); s++) {
            dataBuf[i++] = data.mSceneValue.get(s).mStartValue;
           dataBuf[i++] = data.mSceneValue.get(s).mEndValue;
           dataBuf[i++] = data.mSceneValue.get(s).mTime;
       }
        return dataBuf;
    }

    public int setLightSceneMode(int sceneTimer, List<JL_BluetoothRcspLightSceneData> sceneData, JL_BluetoothRcspRespond respond){
        // sceneData must hold at least four entries. Entries 0 to 3 go to the red, green, cl and
        // white slots in that order, and the timer and blink slots are null.
        return setLightSceneMode(respond, mModeIndex, sceneTimer, null, getSceneValue(sceneData.get(0)), getSceneValue(sceneData.get(1)),
                                                         getSceneValue(sceneData.get(2)), null, getSceneValue(sceneData.get(3)) );
    }


    private int setDeviceLightColorMode(final Object respond, final int modeIndex, final int lightMode,
                                       final int [] brightnessBuffer,  final int [] blinkBuffer,
                               final int [] whiteBuffer, final int [] redBuffer,final int [] greenBuffer,
                               final int [] blueBuffer){

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // Clears the inherited protocol cache before each color or mode command; the scene
                // path below skips this step.
                JL_bluetoothProtocolCleanupCache();
                sendDeviceLightControlCommand(respond, modeIndex, lightMode, brightnessBuffer, blinkBuffer, whiteBuffer, redBuffer, greenBuffer, blueBuffer);
            }
        });
        return 0;
    }

    private int setLightSceneMode(final Object respond,final int modeIndex,final int sceneTimer,
                                  final int [] timerBuf, final int [] redBuf,final int [] greenBuf,
                                  final int [] clBuf,final int [] blinkBuf,final int [] whiteBuf)
    {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // All arguments are final and captured when this method is called, so the command
                // reflects the values at that moment.
                sendDeviceLightSceneModeCommand(respond, modeIndex, sceneTimer, timerBuf, redBuf,greenBuf, clBuf, blinkBuf, whiteBuf);
            }
        } );
        return 0;
    }

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();
    private native int sendDeviceLightControlCommand(Object respond, int modeIndex, int lightMode,
                                                     int[] brightnessBuffer, int[] blinkBuffer, int[] whiteBuffer,
                                                     int[] redBuffer, int[] greenBuffer, int[] blueBuffer);
    private native int sendDeviceLightSceneModeCommand(Object respond, int modeIndex, int sceneTimer,
                                                       int[] timerBuf, int[] redBuf, int[] greenBuf,
                                                       int[] clBuf, int[] blinkBuf, int[] whiteBuf);
}
