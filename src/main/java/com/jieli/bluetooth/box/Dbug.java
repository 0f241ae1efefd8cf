package com.jieli.bluetooth.box;

import android.util.Log;

/**
 * The app's debug log: messages reach Logcat only while debugging is switched on.
 */
public class Dbug {
    /**
     * Output stays on until openOrCloseDebug(false) is called.
     */
    private static boolean bDebug = true;

    public static void openOrCloseDebug(boolean open) {
        bDebug = open;
    }

    public static void e(String tag, String msg) {
        if (bDebug) {
            Log.e(tag, msg);
        }
    }
}
