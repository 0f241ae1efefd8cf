package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.util.SparseIntArray;

import com.jieli.bluetooth.JL_BluetoothCallback;

import java.util.List;

/**
 * @ClassName: JL_BluetoothRcspCallback.java
 * @Description:
 * JL手表蓝牙API回调接口
 */
public abstract class JL_BluetoothRcspCallback extends JL_BluetoothCallback{
    /**
     * Base with empty defaults; subclasses override only the events they need.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * 蓝牙连接结果回调
     *
     * @param device         蓝牙连接状态变化时的蓝牙设备对象{@link BluetoothDevice}
     * @param connectState   当前连接结果
     */
    public void onConnection(BluetoothDevice device, int connectState) {

    }

    /**
     * 蓝牙设备数据通知回调
     *
     * @param data 蓝牙数据
     * @return boolean [是否拦截此命令]
     */
    public boolean onDeviceDataNotification(byte[] data) {
        return false;
    }

    /**
     * 蓝牙数据写入状态通知回调
     *
     * @param device 蓝牙状态{@link BluetoothDevice}
     * @param data   蓝牙数据
     * @param status 数据状态
     */
    public void onDeviceDataWriteStatus(BluetoothDevice device, byte[] data, int status) {
    }

    /**
     * 蓝牙设备命令回调
     *
     * @param command  蓝牙设备命令
     * @param contents 命令内容
     */
    public boolean onDeviceCommand(byte[] command, byte[] contents) {
        return false;
    }

    /**
     * 蓝牙设备支持的模式列表回调
     *
     * @param listModes 蓝牙设备模式列表
     */
    public void onDeviceModeListCallback(List<String> listModes) {

    }

    /**
     * 蓝牙设备最大音量回调
     *
     * @param max 最大音量
     */
    public void onMaxVolumeCallback(int max) {

    }

    /**
     * 蓝牙设备音量变化回调
     *
     * @param volume 设备当前音量
     */
    public void onCurrentVolumeCallback(int volume) {
    }

    /**
     * 蓝牙设备EQ变化回调
     *
     * @param index 当前EQ
     */
    public void onCurrentEQCallback(int index) {
    }

    /**
     * 蓝牙设备EQ种类回调
     *
     * @param count      EQ种类数
     * @param listValues EQ数值列表
     */
    public void onEQSLCallback(int count, List<int[]> listValues) {

    }

    /**
     * 蓝牙设备音乐总文件数回调
     *
     * @param total 当前设备中文件总数
     */
    public void onDeviceMusicFileTotalNumCallback(int total) {
    }

    /**
     * 蓝牙设备音乐正在播放文件序号回调
     *
     * @param index 当前播放设备文件序号
     */
    public void onDeviceMusicPlayFileIndexNumCallback(int index) {
    }

    /**
     * 蓝牙设备音乐正在播放文件名字回调
     *
     * @param name 当前播放设备文件名称
     */
    public void onDeviceMusicPlayFileNameCallback(String name) {

    }


    /**
     * 蓝牙设备音乐文件夹列表回调
     *
     * @param listDirs 当前设备音乐文件夹列表
     */
    public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> listDirs) {

    }

    /**
     * 蓝牙设备音乐总播放时长回调
     *
     * @param time 当前设备音乐文件播放文件总时长
     */
    public void onDeviceMusicTotalTimeCallback(int time) {
    }

    /**
     * 蓝牙设备音乐开始播放时长时间回调
     *
     * @param time 当前设备音乐文件中已经播放时长
     */
    public void onDeviceMusicStartTimeCallback(int time) {
    }

    /**
     * 蓝牙设备音乐当前播放时长时间回调
     *
     * @param time 当前设备音乐文件播放时长
     */
    public void onDeviceMusicCurrentPlayTimeCallback(int time) {
    }


    /**
     * 蓝牙设备音乐当前播放模式回调
     *
     * @param playmode 当前设备音乐播放模式
     */
    public void onDeviceMusicCurrentPlayModeCallback(int playmode) {

    }

    /**
     * 蓝牙设备音乐播放模式回调
     */
    public void onDeviceMusicPlayModeCallback(int playMode) {

    }

    /**
     * 蓝牙设备音乐文件簇号回调
     *
     * @param cluster 当前播放音乐文件簇号
     */
    public void onDeviceMusicCurrentFileClusterNumberCallback(int cluster) {

    }

    /**
     * 蓝牙设备列表回调
     */
    public void onDeviceMusicDeviceIndexNumCallback(int deviceIndexNumber) {

    }

    /**
     * 蓝牙频道回调
     *
     * @param channelList 设备支持的频道详细
     */
    public void onChannelListCallback(SparseIntArray channelList) {
    }

    /**
     * 蓝牙设备当前频率回调
     *
     * @param currentFreq 当前设备频率
     */
    public void onCurrentFreqCallback(int currentFreq) {
    }

    /**
     * 蓝牙设备当前频道回调
     *
     * @param currentChannel 当前设备频道
     */
    public void onCurrentChannelCallback(int currentChannel) {
    }


    /**
     * 蓝牙设备静音状态回调
     *
     * @param mute 当前静音状态
     */
    public void onCurrentMuteCallback(boolean mute) {
    }

    /**
     * 蓝牙灯光模式回调 [返回设备当前灯光模式]
     *
     * @param mode 灯光模式
     */
    public void onDeviceLightModeCallback(int mode) {
    }

    /**
     * 蓝牙灯光亮度回调
     *
     * @param brightness 灯光亮度
     */
    public void onDeviceLightModeBrightCallback(int brightness) {
    }

    /**
     * 蓝牙灯光特效回调
     *
     * @param effects 灯光特效
     */
    public void onDeviceLightModeEffectsCallback(int effects) {
    }

    /**
     * 蓝牙灯光红灯回调
     *
     * @param red 红灯亮度
     */
    public void onDeviceLightColorRedCallback(int red) {
    }

    /**
     * 蓝牙灯光绿灯回调
     *
     * @param green 绿灯亮度
     */
    public void onDeviceLightColorGreenCallback(int green) {
    }

    /**
     * 蓝牙灯光蓝灯回调
     *
     * @param blue 蓝灯亮度
     */
    public void onDeviceLightColorBlueCallback(int blue) {
    }
}
