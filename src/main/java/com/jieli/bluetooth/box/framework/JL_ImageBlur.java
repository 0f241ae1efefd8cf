/*
 * Java entry points for blur routines implemented in the native library ImageBlur, which the
 * static block loads when the class is first used.
 */
package com.jieli.bluetooth.box.framework;

import android.graphics.Bitmap;

/**
 * 使用C程序实现的高斯模糊
 */
public class JL_ImageBlur {

    static {
        System.loadLibrary("ImageBlur");
    }

    /**
     * 模糊图片
     *
     * @param original  需要模糊的图片
     * @param radius    模糊半径
     */
    public static native void blurBitmap(Bitmap original, int radius);

    public static native void blurIntArray(int[] pRgb, int width, int height, int radius);

}
