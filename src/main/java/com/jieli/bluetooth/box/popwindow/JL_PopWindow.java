/*
 * Base for the popups: inflates a layout into a window that fills its parent, gets the
 * JL_BluetoothRcsp instance, and closes the window when the link disconnects or when the user taps
 * above the pop_layout view. Both close paths go through closeWindow. closeWindow first calls
 * onPopWindowsDismiss so subclasses can drop their own callbacks, then clears the application's
 * popup reference and dismisses the window.
 */
package com.jieli.bluetooth.box.popwindow;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public abstract class JL_PopWindow extends PopupWindow {

    Context mContext;
    View mView;
    /**
     * Bound to the looper of the thread that builds the window; subclasses post toasts and delayed
     * volume resets to it.
     */
    Handler mHandler = new Handler( );
    JL_BluetoothRcsp mJLBluetoothRcsp;

    JL_PopWindow(Context context, int layout) {

        mContext = context;
        mView = LayoutInflater.from(mContext).inflate(layout, null);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(context.getApplicationContext());
        mJLBluetoothRcsp.registerBluetoothCallback(mCallback);
        setOutsideTouchable(true);
        this.setContentView(this.mView);
        // Filling the parent makes mView cover the area above pop_layout, which lets the touch
        // listener see taps there.
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = mView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                // A tap above the popup content closes the window
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only ACTION_UP counts; e.g. with pop_layout's top at 600 px, a release at y
                    // 200 closes the window and one at 700 does not.
                    if (y < height) {
                        closeWindow();
                    }
                }
                // Returning true claims the gesture at ACTION_DOWN, which is needed for the later
                // ACTION_UP to be delivered here.
                return true;
            }
        });

    }

    /** Stops listening, lets the application forget this window and dismisses it. */
    private void closeWindow() {
        // Runs before dismiss so each subclass removes its callbacks first; the cast below needs
        // mContext to be an Activity whose application is a JL_Application, or it throws
        // ClassCastException.
        onPopWindowsDismiss();
        ((JL_Application) ((Activity) mContext).getApplication()).setPopWindow(null);
        dismiss();
    }

    /**
     * Subclasses override this, call super first and then unregister their own callback.
     */
    void onPopWindowsDismiss() {
        mJLBluetoothRcsp.unregisterBluetoothCallback(mCallback);
    }

    /** A window shown again listens again; onPopWindowsDismiss stops it. */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mJLBluetoothRcsp.registerBluetoothCallback(mCallback);
    }

    /**
     * Connection statuses other than CONNECTION_DISCONNECT are ignored.
     */
    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);

            // Closes as a tap above the content does.
            if (status == JL_BluetoothRcsp.CONNECTION_DISCONNECT) {
                closeWindow();
            }
        }

    };
}
