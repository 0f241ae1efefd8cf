package com.jieli.bluetooth.rcsp;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DeviceStateInfos.java
 * @Description:
 * 设备状态信息
 */
public class DeviceStateInfos {
    public int maxVolume;       //最大音量值
    public int currentVolume;   //当前音量值
    public boolean mute;        //是否静音
    public int EQSL;            //EQ种类数
    /**
     * Each element is one EQ preset's value array; the list starts empty rather than null, so
     * iteration needs no null check.
     */
    public List<int[]> eqValues = new ArrayList<>();
    public int currentEq;       //当前EQ
    public int playMode;        //播放模式
    public int currentPlayMode; //当前播放模式
    public int deviceIndex;     //设备编号
    public int fileIndex;       //播放文件的文件序号
    public String fileName = "";  //当前播放文件的文件名
    public SparseIntArray channelList = new SparseIntArray();
    public int currentChannel;  //当前耳机频道
    public int currentFreq;     //当前频点
    public int lightEffects;  //当前灯光特效
    public int lightBright;   //当前灯光亮度
    public int lightMode;     //当前灯光模式
    public int red;           //灯光颜色红
    public int green;         //灯光颜色绿
    public int blue;           //灯光颜色蓝
    /**
     * Plain mutable holder; every field is public with no synchronization, so readers and writers
     * must agree on the thread that updates it.
     */
    public int cluster;
}
