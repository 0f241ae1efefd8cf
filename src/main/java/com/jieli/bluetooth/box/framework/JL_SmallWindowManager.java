/*
 * Keeps all state in static fields, so one floating button serves the whole process.
 * createSmallWindow builds the view, its layout params and a connection callback once. Each setter
 * stores its flag and calls updateSmallWindowState, which adds or removes the view only when the
 * combined condition differs from bShown. createSmallWindow does not call that update itself, so
 * the button first appears at the next setter call after creation. setLightEnabled changes only
 * the view's selected state.
 */
package com.jieli.bluetooth.box.framework;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/**
 * A small floating light button over the app (a window overlay, which needs the
 * SYSTEM_ALERT_WINDOW permission). It shows while the app is in front (light switch), a speaker is
 * connected and the screen in front has not said it is "in light fragment"; it looks lit while the
 * speaker's light is enabled, and a tap runs the click listener.
 */
public class JL_SmallWindowManager {
    private static final String TAG = "JL_SmallWindowManager";

    private static WindowManager sWindowManager;
    private static TextView sSmallWindow;
    private static WindowManager.LayoutParams sLayoutParams;
    private static View.OnClickListener sOnClickListener;
    private static boolean bLightSwitch;
    private static boolean bDeviceConnected;
    private static boolean bInLightFragment;
    private static boolean bShown;
    private static boolean bLightEnabled;

    public static void createSmallWindow(Context context) {
        // A second call does nothing; the view and window manager from the first call stay in use.
        if (sSmallWindow != null) {
            return;
        }
        sWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        sSmallWindow = new TextView(context);
        sSmallWindow.setGravity(Gravity.CENTER);
        sSmallWindow.setText(R.string.small_window_light);
        sSmallWindow.setTextColor(Color.BLACK);
        sSmallWindow.setBackgroundResource(R.drawable.small_window_light);
        // Applies a setLightEnabled call made before the view existed.
        sSmallWindow.setSelected(bLightEnabled);
        sSmallWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so setOnClickListener works before or after
                // creation.
                if (sOnClickListener != null) {
                    sOnClickListener.onClick(v);
                }
            }
        });
        // A square of 48 dp, e.g. 96 px at density 2.0.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        sLayoutParams = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the right edge, vertically centred.
        sLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Follows the speaker's connection: 0 connected, 2 disconnected.
        JL_BluetoothRcsp rcsp = JL_BluetoothRcsp.instantiate(context.getApplicationContext());
        // Reads the current state so a speaker that is already connected counts without waiting
        // for a callback.
        bDeviceConnected = rcsp.getConnectedDevice() != null;
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onConnection(BluetoothDevice device, int connectState) {
                // Any other state leaves bDeviceConnected unchanged.
                if (JL_BluetoothRcsp.CONNECTION_OK == connectState) {
                    setDeviceConnected(true);
                } else if (JL_BluetoothRcsp.CONNECTION_DISCONNECT == connectState) {
                    setDeviceConnected(false);
                }
            }
        });
    }

    public static void updateSmallWindowState() {
        if (sSmallWindow == null) {
            return;
        }
        // All three conditions are needed, e.g. a connected speaker with the switch off keeps the
        // button hidden.
        boolean show = bLightSwitch && bDeviceConnected && !bInLightFragment;
        try {
            // Comparing with bShown keeps the view from being added twice or removed while not
            // attached.
            if (show && !bShown) {
                sWindowManager.addView(sSmallWindow, sLayoutParams);
            } else if (!show && bShown) {
                sWindowManager.removeView(sSmallWindow);
            }
            // Reached only when the add or remove succeeded, so after a failure bShown keeps its
            // old value and the next update tries again.
            bShown = show;
        } catch (RuntimeException e) {
            // Without the overlay permission the window cannot be shown.
            Log.e(TAG, "updateSmallWindowState: " + e);
        }
    }

    public static void setOnClickListener(View.OnClickListener listener) {
        sOnClickListener = listener;
    }

    public static void setLightSwitch(boolean lightSwitch) {
        bLightSwitch = lightSwitch;
        updateSmallWindowState();
    }

    public static void setDeviceConnected(boolean connected) {
        bDeviceConnected = connected;
        updateSmallWindowState();
    }

    public static void setInLightFragment(boolean inLightFragment) {
        bInLightFragment = inLightFragment;
        updateSmallWindowState();
    }

    public static void setLightEnabled(boolean enabled) {
        bLightEnabled = enabled;
        if (sSmallWindow != null) {
            // Shows the change at once; before creation the flag is applied when the view is
            // built.
            sSmallWindow.setSelected(enabled);
        }
    }
}
