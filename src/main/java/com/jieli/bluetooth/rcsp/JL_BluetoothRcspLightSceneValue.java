/*
 * Holds one light change step as a start value, an end value and a duration, all set once through
 * the constructor and never changed here.
 */
package com.jieli.bluetooth.rcsp;

////////////////////////////////////
/////灯光冥爱变化值对应结构体
////////////////////////////////////
public class JL_BluetoothRcspLightSceneValue {
    //起点值
    int mStartValue;
    //终点值
    int mEndValue;
    //持续时间
    int mTime;

    public JL_BluetoothRcspLightSceneValue(int startValue, int endValue, int time){
        mStartValue = startValue;
        mEndValue = endValue;
        mTime = time;
    }
}
