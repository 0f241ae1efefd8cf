/*
 * Builds line-in play and pause command frames and hands each to the inherited sendCommandToDevice
 * along with the caller's respond object. A mode index must be set first; while it is -1 each
 * command returns 102 without sending. The index lives in this class's own private field, separate
 * from the same-named fields in the radio, USB disk and phone music classes, so each mode keeps
 * its own index.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

class JL_BluetoothRcspLineIn extends JL_BluetoothRcspRadio{

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////LINE_IN 模式特殊功能信息数据
    ////////////////////////////////////////////////////////////////////////////////////////
    //命令[1]
    public static final byte JL_LINE_IN_CONTROL = 0x02;

    //命令参数[1]
    public static final byte JL_LINE_IN_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_LINE_IN_COMMAND_APP_PULL = 0x01;

    //命令参数[2]
    public static final byte JL_LINE_IN_COMMAND_PLAY = 0x00;
    public static final byte JL_LINE_IN_COMMAND_PAUSE = 0x01;

    /**
     * -1 marks the index as unset; calling setLineInModeIndex(-1) puts it back into that state,
     * and the play and pause commands then refuse to send.
     */
    private byte mModeIndex = -1;
    JL_BluetoothRcspLineIn(Context context){
        super(context);
    }

    protected void finalize() throws Throwable {

        super.finalize();
    }

    public int setLineInModeIndex(byte mode){
        mModeIndex = mode;
        return 0;
    }

    public byte getLineInModeIndex(){

        return mModeIndex;
    }

    public int lineinPlay(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_LINE_IN_CONTROL,
                JL_LINE_IN_COMMAND_PLAY};

        return sendCommandToDevice(data,respond);
    }

    public int lineinPause(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_LINE_IN_CONTROL,
                JL_LINE_IN_COMMAND_PAUSE};

        return sendCommandToDevice(data,respond);
    }
}
