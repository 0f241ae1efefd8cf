/*
 * Pairs a Flash change type with a list of light scene values; the constructor stores both as
 * given, with no checks and no copy of the list.
 */
package com.jieli.bluetooth.rcsp;

import java.util.List;

////////////////////////////////////
/////灯光音效对于结构体
////////////////////////////////////
public class JL_BluetoothRcspLightSceneData {
    //Flash变化类型
    int mType;
    //灯光数据
    List<JL_BluetoothRcspLightSceneValue> mSceneValue;

    public JL_BluetoothRcspLightSceneData(int type, List<JL_BluetoothRcspLightSceneValue> sceneValue){
        mType = type;
        mSceneValue = sceneValue;
    }
}
