/*
 * Builds USB disk play, pause, previous and next command frames and passes each to the inherited
 * sendCommandToDevice with the caller's respond object. Each frame is four bytes: data-get marker,
 * mode index, control group, then the action code. The mode index is a private field separate from
 * the line-in and radio ones and must be set through setUDiskModeIndex before any command, or the
 * call returns 102 without sending.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

class JL_BluetoothRcspUsbDisk extends JL_BluetoothRcspLineIn {

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////USB_DISK 模式特殊功能信息
    ////////////////////////////////////////////////////////////////////////////////////////
    //命令参数[1]
    public static final int JL_UDISK_DATA_PUSH = 0x00;
    /**
     * Unlike the other mode classes these codes are ints; they still fit in the byte arrays below
     * because they are constants within byte range, which Java narrows to byte at compile time.
     */
    public static final int JL_UDISK_DATA_GET = 0x01;
    public static final int JL_UDISK_COMMAND_CONTROL = 0x02;

    //命令参数[2]
    public static final int JL_UDISK_CONTROL_PLAY = 0x00;
    public static final int JL_UDISK_CONTROL_PAUSE = 0x01;
    public static final int JL_UDISK_CONTROL_PREV = 0x02;
    public static final int JL_UDISK_CONTROL_NEXT = 0x03;
    private byte mModeIndex = -1;
    JL_BluetoothRcspUsbDisk(Context context) {
        super(context);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Stores any byte, -1 included, and returns 0.
     */
    public int setUDiskModeIndex(byte index){
        mModeIndex = index;
        return 0;
    }

    public byte getUDiskModeIndex(){
        return mModeIndex;
    }

    ////////////////////////////////////////////////////////////
    ////////USB Disk 模式操作命令
    /////////////////////////////////////////////////////////
    public int udiskPlay(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_UDISK_DATA_GET,mModeIndex,
                JL_UDISK_COMMAND_CONTROL,JL_UDISK_CONTROL_PLAY};

        return sendCommandToDevice(data,respond);
    }

    public int udiskPause(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_UDISK_DATA_GET,mModeIndex,
                JL_UDISK_COMMAND_CONTROL,JL_UDISK_CONTROL_PAUSE};

        return sendCommandToDevice(data,respond);
    }

    /**
     * Previous and next use action codes 0x02 and 0x03, following play at 0x00 and pause at 0x01.
     */
    public int udiskPlayPrev(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_UDISK_DATA_GET,mModeIndex,
                JL_UDISK_COMMAND_CONTROL,JL_UDISK_CONTROL_PREV};

        return sendCommandToDevice(data,respond);
    }

    public int udiskPlayNext(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_UDISK_DATA_GET,mModeIndex,
                JL_UDISK_COMMAND_CONTROL,JL_UDISK_CONTROL_NEXT};

        return sendCommandToDevice(data,respond);
    }
}
