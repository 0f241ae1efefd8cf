/*
 * Builds radio command frames and sends each through sendCommandToDevice, inherited from the light
 * class, passing the caller's respond object along. Every frame begins with
 * JL_RADIO_COMMAND_DATA_GET, then the stored mode index, then a command group byte and a
 * sub-command byte, with a two-byte big-endian number appended for the save, remove and select
 * commands. Callers must set the mode index first; while it is -1 each command returns 102 and
 * sends nothing. The line-in, USB disk and phone music classes extend this chain, and line-in
 * reuses JL_RADIO_COMMAND_DATA_GET as its own first byte.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

class JL_BluetoothRcspRadio extends JL_BluetoothRcspLight {

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////Radio 信息数据
    ////////////////////////////////////////////////////////////////////////////////////////
    //命令参数[1]
    public static final byte JL_RADIO_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_RADIO_COMMAND_DATA_GET = 0x01;
    public static final byte JL_RADIO_COMMAND_CHANNEL_SCAN = 0x02;  //频道扫描控制
    public static final byte JL_RADIO_COMMAND_CHANNEL_CONTROL = 0x03;  //频率或频道控制
    public static final byte JL_RADIO_COMMAND_RECORD_CONTROL = 0x04;  //录音控制


    //命令参数[2]
    public static final byte JL_RADIO_CHANNEL_SCAN_ALL = 0x00;  //扫描所有频道
    public static final byte JL_RADIO_CHANNEL_SCAN_UP = 0x01;  //向上搜台
    public static final byte JL_RADIO_CHANNEL_SCAN_DOWN = 0x02;  //向下搜台
    public static final byte JL_RADIO_CHANNEL_SCAN_START = 0x03;  //开始扫描
    public static final byte JL_RADIO_CHANNEL_SCAN_STOP = 0x05;  //停止扫描
    /**
     * Channel-control sub-commands reuse values from the scan group, such as 0x01 for both SCAN_UP
     * and CHANNEL_NEXT, so only the group byte placed before them tells them apart.
     */
    public static final byte JL_RADIO_CHANNEL_NEXT = 0x01;  //播放下一个频道
    public static final byte JL_RADIO_CHANNEL_PREV = 0x00;  //播放上一个频道
    public static final byte JL_RADIO_FREQUENCY_NEXT = 0x03;  //播放下一个频率
    public static final byte JL_RADIO_FREQUENCY_PREV = 0x02;  //播放上一个频率
    public static final byte JL_RADIO_FREQUENCY_TO_CHANNEL = 0x04;  //保存到频道,紧跟保存的频道号(2个字节,大端)
    public static final byte JL_RADIO_CHANNEL_REMOVE = 0x05;  //从频道删除,紧跟保存的频道号(2个字节,大端)
    public static final byte JL_RADIO_CHANNEL_SELECT = 0x06;  //按频道号选择,紧跟频道号(2个字节,大端)
    public static final byte JL_RADIO_FREQUENCY_SELECT = 0x07;  //按频率选择,紧跟频率(2个字节,大端)
    public static final byte JL_RADIO_PLAY = 0x08;  //播放
    public static final byte JL_RADIO_PAUSE = 0x09;  //暂停

    //命令参数[2]
    public static final byte JL_RADIO_RECORD_START = 0x00;
    public static final byte JL_RADIO_RECORD_STOP = 0x01;
    public static final byte JL_RADIO_RECORD_CANCEL = 0x02;


    private byte mModeIndex = -1;  //模式序号，用以区分当前所选择的模式，-1 表示未设置

    JL_BluetoothRcspRadio(Context context){
        super(context);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Any byte is accepted and 0 is returned; passing -1 makes every command below stop sending
     * again.
     */
    public int setRadioModeIndex(byte mode){
        mModeIndex = mode;
        return 0;
    }

    public byte getRadioModeIndex(){
        return mModeIndex;
    }

    ////////////////////////////////////////////////////////////
    //////Radio操作命令
    ///////////////////////////////////////////////////////////
    public int radioScanAll(JL_BluetoothRcspRespond respond){
        // Guard repeated in every command: with no mode index the frame would carry -1 in its
        // second byte, so the call stops here and returns 102.
        if(-1 == mModeIndex)
            return 102;

        // Four-byte frame: data-get marker, mode index, scan group, scan-all sub-command; the
        // result of sendCommandToDevice is returned unchanged.
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,JL_RADIO_CHANNEL_SCAN_ALL};

        return sendCommandToDevice(data,respond);

    }

    /**
     * Sends scan sub-code 0x05 to stop a scan begun by radioScanAll, radioScanUp or radioScanDown.
     */
    public int radioStopScan(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,JL_RADIO_CHANNEL_SCAN_STOP};

        return sendCommandToDevice(data,respond);
    }

    /**
     * Up and down scans differ only in the fourth byte, 0x01 or 0x02.
     */
    public int radioScanUp(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,JL_RADIO_CHANNEL_SCAN_UP};

        return sendCommandToDevice(data,respond);
    }

    public int radioScanDown(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,JL_RADIO_CHANNEL_SCAN_DOWN};

        return sendCommandToDevice(data,respond);
    }

    /**
     * Channel and frequency stepping share the channel-control group; previous and next channel
     * send 0x00 and 0x01, previous and next frequency send 0x02 and 0x03.
     */
    public int radioPlayPrevChannel(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_CHANNEL_PREV};

        return sendCommandToDevice(data,respond);
    }

    public int radioPlayNextChannel(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_CHANNEL_NEXT};

        return sendCommandToDevice(data,respond);
    }

    public int radioPlayPrevFreq(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_FREQUENCY_PREV};

        return sendCommandToDevice(data,respond);
    }

    public int radioPlayNextFreq(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_FREQUENCY_NEXT};

        return sendCommandToDevice(data,respond);
    }

    /**
     * Appends the channel as two big-endian bytes built from its low 16 bits; higher bits are
     * dropped, so 291 (0x0123) becomes 0x01 0x23 and 70000 (0x11170) becomes 0x11 0x70.
     */
    public int radioSaveFreqToChannel(int channel, JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        //低16位，大端
        byte[] values = {(byte) ((0xff00 & channel) >> 8), (byte) (channel & 0xff)};
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_FREQUENCY_TO_CHANNEL,values[0],values[1]};

        return sendCommandToDevice(data,respond);
    }

    public int radioRemoveChannel(int channel, JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        // Same two-byte channel encoding as radioSaveFreqToChannel, here following the remove
        // sub-command.
        byte[] values = {(byte) ((0xff00 & channel) >> 8), (byte) (channel & 0xff)};
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_CHANNEL_REMOVE,values[0],values[1]};

        return sendCommandToDevice(data,respond);
    }

    public int radioSelectChannel(int channel, JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        // Selects a stored channel by number; the frame is six bytes with the channel's high byte
        // before its low byte.
        byte[] values = {(byte) ((0xff00 & channel) >> 8), (byte) (channel & 0xff)};
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_CHANNEL_SELECT,values[0],values[1]};

        return sendCommandToDevice(data,respond);
    }

    public int radioSelectFreq(int freq, JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        // The frequency uses the same six-byte layout; a value above 65535 keeps only its low 16
        // bits, and a negative int keeps its low 16 two's-complement bits.
        byte[] values = {(byte) ((0xff00 & freq) >> 8), (byte) (freq & 0xff)};
        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_FREQUENCY_SELECT,values[0],values[1]};

        return sendCommandToDevice(data,respond);
    }

    /**
     * Play and pause go in the channel-control group with sub-codes 0x08 and 0x09, not in a group
     * of their own.
     */
    public int radioPlay(JL_BluetoothRcspRespond respond){
        if (-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET, mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL, JL_RADIO_PLAY};

        return sendCommandToDevice(data, respond);
    }

    public int radioPause(JL_BluetoothRcspRespond respond){
        if(-1 == mModeIndex)
            return 102;

        byte[] data = {JL_RADIO_COMMAND_DATA_GET,mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,JL_RADIO_PAUSE};

        return sendCommandToDevice(data,respond);
    }
}
