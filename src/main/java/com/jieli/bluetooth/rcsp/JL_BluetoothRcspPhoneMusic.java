/*
 * Keeps the mode index for phone music mode and defines its command codes; unlike its parent
 * classes it builds no command frames itself. Its index is a private field of its own, so setting
 * it leaves the USB disk, line-in and radio indexes unchanged.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

class JL_BluetoothRcspPhoneMusic extends JL_BluetoothRcspUsbDisk{

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////PHONE_MUSIC 模式特殊功能信息数据
    ////////////////////////////////////////////////////////////////////////////////////////
    //命令参数[1]
    public static final byte JL_PHONE_MUSIC_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_PHONE_MUSIC_COMMAND_DATA_GET = 0x01;
    public static final byte JL_PHONE_MUSIC_PLAY_CONTROL = 0x02;

    //命令参数[2]
    public static final byte JL_PHONE_MUSIC_PLAY_PREV = 0x00;
    public static final byte JL_PHONE_MUSIC_PLAY_NEXT = 0x01;
    public static final byte JL_PHONE_MUSIC_PLAY = 0x02;
    public static final byte JL_PHONE_MUSIC_PAUSE = 0x03;

    private byte mModeIndex = -1;
    JL_BluetoothRcspPhoneMusic(Context context){
        super(context);
    }

    protected void finalize() throws Throwable {

        super.finalize();
    }

    /**
     * Stores any byte, including -1, and returns 0.
     */
    public int setPhoneMusicModeIndex(byte index){
        mModeIndex = index;
        return 0;
    }

    public byte getPhoneMusicModeIndex(){
        return mModeIndex;
    }
}
