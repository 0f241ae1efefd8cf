/*
 * Application subclass that, when the process starts, gets the RCSP Bluetooth instance with the
 * application context, sets its log status to 0 and turns debug output off. It then acts as a
 * process-wide holder for two shared objects: a mode-list adapter and the popup window last
 * recorded by JL_BTBoxModeFragment.showPopFromBottom. Fragments reach both through
 * getApplication() and a cast to this class.
 */
package com.jieli.bluetooth.box.application;

import android.app.Application;

import com.jieli.bluetooth.box.Dbug;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/**
 * 存储全局参数
 */
public class JL_Application extends Application {
    private static final String TAG = "JL_Application";

    /**
     * Kept as a plain Object, so a reader must cast it back to whatever type was stored through
     * setModeListAdapter; it stays null until that setter runs.
     */
    private Object mModeListAdapter;
    private JL_PopWindow mPopWindow;

    @Override
    public void onCreate() {
        super.onCreate();

        JL_BluetoothRcsp.instantiate(getApplicationContext()).setLogStatus(0);

        Dbug.openOrCloseDebug(false);
    }

    public void setModeListAdapter(Object modeListAdapter) {
        mModeListAdapter = modeListAdapter;
    }

    public Object getModeListAdapter() {
        return mModeListAdapter;
    }

    /**
     * Holds the last popup shown through showPopFromBottom; it is never cleared here, so a
     * reference to the window survives until replaced.
     */
    public void setPopWindow(JL_PopWindow popWindow) {
        mPopWindow = popWindow;
    }

    public JL_PopWindow getPopWindow() {
        return mPopWindow;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
