/*
 * Shows a single shared popup with a message and zero, one or two buttons, plus a shared toast.
 * setContext must run first: it builds the popup once from the application context. Each show
 * method rewrites the popup's rows, text and click listeners and then calls showDialog, which
 * centers the popup on the parent, captures the back key and, when no button is visible, arms a
 * ten-second auto-dismiss. Because one popup is reused, a new call replaces the content of any
 * message already on screen.
 */
package com.jieli.bluetooth.box.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.box.R;

/**
 * 消息提示框，支持信息显示，带有按钮，自动消失
 */
public class JL_MessageBox {
    /**
     * Created without a looper argument, so it posts to the looper of the thread that first loads
     * this class.
     */
    private static Handler mHandler = new Handler();    //用于自动隐藏提示框

    /**
     * The one popup every show method reuses; null until setContext runs.
     */
    private static PopupWindow mMessageBox;

    static Context mContext;
    static Toast mToast;
    /**
     * Time of the latest show. Delayed dismissals and the back key compare against it, so a newer
     * message restarts the ten-second window.
     */
    private static long mShowTime;

    /**
     * 在程序初始化时调用
     *
     * @param context 应用程序上下文
     */
    public static void setContext(Context context) {
        // Only the first call builds the popup; later calls, even with another context, change
        // nothing.
        if (mMessageBox == null) {
            // The application context outlives any single activity, and this static field holds
            // it.
            mContext = context.getApplicationContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);

            View layout = inflater.inflate(R.layout.layout_message_box, null);
            // The last argument makes the popup focusable, which lets its content view receive the
            // back key.
            mMessageBox = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        }
    }

    public static void showExit(View parent, String msg, String strBtn1, final View.OnClickListener listener) {
        if (mMessageBox == null) {
            return;
        }
        View layout = mMessageBox.getContentView();

        RelativeLayout btnL2 = layout.findViewById(R.id.button_2_layout);
        btnL2.setVisibility(View.GONE);

        RelativeLayout btnL1 = layout.findViewById(R.id.button_1_layout);
        btnL1.setVisibility(View.VISIBLE);

        Button btn = layout.findViewById(R.id.msg_button_1);
        btn.setText(strBtn1);
        // Without a listener the button ends the whole process through System.exit(0).
        if (listener == null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            });
        } else {
            btn.setOnClickListener(listener);
        }

        TextView txv = layout.findViewById(R.id.message);
        txv.setText(msg);

        showDialog(parent);
    }

    /**
     * 显示弹窗，没有按钮时10秒后自动隐藏
     *
     * @param parent 显示弹窗的位置
     */
    private static void showDialog(View parent) {
        if (mMessageBox == null) {
            return;
        }
        // Recorded before the activity check, so the time resets even when the popup is not shown.
        mShowTime = System.currentTimeMillis();
        if (parent.getContext() == null || parent.getContext() instanceof Activity) {
            Activity activity = (Activity) parent.getContext();
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        // If the popup is already on screen, its content has been updated in place and it is not
        // shown again.
        if (!mMessageBox.isShowing()) {
            mMessageBox.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }

        //获取焦点，响应返回键
        mMessageBox.getContentView().setFocusable(true);
        mMessageBox.getContentView().setFocusableInTouchMode(true);
        mMessageBox.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // With a button visible, back dismisses at once; with no buttons, back dismisses
                // only once ten seconds have passed since the last show.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    RelativeLayout btnL1 = mMessageBox.getContentView().findViewById(R.id.button_1_layout);
                    RelativeLayout btnL2 = mMessageBox.getContentView().findViewById(R.id.button_2_layout);
                    if (btnL1.getVisibility() == View.GONE && btnL2.getVisibility() == View.GONE) {
                    } else {
                        mMessageBox.dismiss();
                    }

                    if (10000 < (System.currentTimeMillis() - mShowTime)) {
                        mMessageBox.dismiss();
                    }
                }
                // Returns true for every key, so no key event reaches views behind the popup.
                return true;
            }
        });

        RelativeLayout btnL1 = mMessageBox.getContentView().findViewById(R.id.button_1_layout);
        RelativeLayout btnL2 = mMessageBox.getContentView().findViewById(R.id.button_2_layout);
        // Only the button-less progress message gets the automatic timeout; popups with buttons
        // stay until dismissed.
        if (!(btnL1.getVisibility() == View.GONE && btnL2.getVisibility() == View.GONE)) {
            return;
        }
        // The runnable rechecks the elapsed time, so a timer armed for an earlier message does
        // nothing once a newer show has reset mShowTime.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (10000 < (System.currentTimeMillis() - mShowTime)) {
                    mMessageBox.dismiss();
                }
            }
        }, 10000);
    }

    public static void showExit(View parent, String msg, View.OnClickListener listener) {
        // The overloads that resolve strings or resource ids need mContext, which only setContext
        // assigns.
        showExit(parent, msg, mContext.getString(R.string.button_text_quit), listener);
    }

    public static void showExit(View parent, int nMsg, int nStrBtn1, View.OnClickListener listener) {
        showExit(parent, mContext.getString(nMsg), mContext.getString(nStrBtn1), listener);
    }

    public static void showExit(View parent, int nMsg, View.OnClickListener listener) {
        showExit(parent, mContext.getString(nMsg), listener);
    }

    /**
     * 显示信息弹窗，点击“ok”或者按返回退出
     *
     * @param parent  显示弹窗的位置
     * @param msg     显示的信息
     * @param strBtn1 按钮文字
     */
    public static void showInformation(View parent, String msg, String strBtn1) {
        if (mMessageBox == null) {
            return;
        }
        View layout = mMessageBox.getContentView();

        RelativeLayout btnL2 = layout.findViewById(R.id.button_2_layout);
        btnL2.setVisibility(View.GONE);

        RelativeLayout btnL1 = layout.findViewById(R.id.button_1_layout);
        btnL1.setVisibility(View.VISIBLE);

        Button btn = layout.findViewById(R.id.msg_button_1);
        btn.setText(strBtn1);
        // Unlike showExit, this button always just closes the popup.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageBox.dismiss();
            }
        });

        TextView txv = layout.findViewById(R.id.message);
        txv.setText(msg);

        showDialog(parent);
    }

    /**
     * 显示信息弹窗，点击"ok"或者按返回退出
     *
     * @param parent 显示弹窗的位置
     * @param nMsg   显示的信息
     */
    public static void showInformation(View parent, int nMsg) {
        showInformation(parent, mContext.getString(nMsg), mContext.getString(R.string.button_text_ok));
    }

    /**
     * 短暂弹窗
     *
     * @param nMsg 显示信息
     */
    public static void showToastShort(int nMsg) {
        showToastShort(mContext.getString(nMsg));
    }

    public static void showToastShort(String msg) {
        // Cancels the previous toast so quick repeated calls replace the message instead of
        // queuing.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * 较长时间的弹窗
     *
     * @param nMsg 显示信息
     */
    public static void showToastLong(int nMsg) {
        if (mToast != null) {
            mToast.cancel();
        }
        // Passes the resource id straight to makeText, which resolves the string itself.
        mToast = Toast.makeText(mContext, nMsg, Toast.LENGTH_LONG);
        mToast.show();
    }


    /**
     * 显示信息，没有按钮，用于处理过程的显示
     *
     * @param parent 显示弹窗的位置
     * @param msg    显示的信息
     */
    public static void showProcess(View parent, String msg) {
        if (mMessageBox == null) {
            return;
        }
        View layout = mMessageBox.getContentView();

        // Hiding both rows puts showDialog into progress mode: the timeout is armed and back alone
        // does not close it early.
        RelativeLayout btnL1 = layout.findViewById(R.id.button_1_layout);
        btnL1.setVisibility(View.GONE);
        RelativeLayout btnL2 = layout.findViewById(R.id.button_2_layout);
        btnL2.setVisibility(View.GONE);

        TextView txv = layout.findViewById(R.id.message);
        txv.setText(msg);

        showDialog(parent);
    }

    /**
     * 显示信息，没有按钮，用于处理过程的显示
     *
     * @param parent 显示弹窗的位置
     * @param nMsg   显示的信息
     */
    public static void showProcess(View parent, int nMsg) {
        showProcess(parent, mContext.getString(nMsg));
    }

    /**
     * 显示弹窗信息，自定义按钮，可以控制是否显示按钮（如果设置strBtn1或strBtn2为null，那么就不显示对应的按钮）
     * 按钮监听为null时，点击按钮隐藏弹窗
     *
     * @param parent      显示弹窗的位置
     * @param msg         显示信息
     * @param strBtn1     第1个按钮显示的文字
     * @param listener1   第1个按钮的按下事件监听
     * @param strBtn2     第2个按钮显示的文字
     * @param listener2   第2个按钮的按下事件监听
     */
    public static void showConfirmation(View parent, String msg, String strBtn1, final View.OnClickListener listener1,
                                        String strBtn2, final View.OnClickListener listener2) {
        if (mMessageBox == null) {
            return;
        }
        View layout = mMessageBox.getContentView();

        RelativeLayout btnL1 = layout.findViewById(R.id.button_1_layout);
        // A null label hides that row; a null listener makes the button just dismiss the popup.
        if (strBtn1 != null) {
            btnL1.setVisibility(View.VISIBLE);
            Button btn = layout.findViewById(R.id.msg_button_1);
            btn.setText(strBtn1);
            if (listener1 == null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMessageBox.dismiss();
                    }
                });
            } else {
                btn.setOnClickListener(listener1);
            }
        } else {
            btnL1.setVisibility(View.GONE);
        }

        RelativeLayout btnL2 = layout.findViewById(R.id.button_2_layout);
        if (strBtn2 != null) {
            btnL2.setVisibility(View.VISIBLE);
            Button btn = layout.findViewById(R.id.msg_button_2);
            btn.setText(strBtn2);
            if (listener2 == null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMessageBox.dismiss();
                    }
                });
            } else {
                btn.setOnClickListener(listener2);
            }
        } else {
            btnL2.setVisibility(View.GONE);
        }

        TextView txv = layout.findViewById(R.id.message);
        txv.setText(msg);

        showDialog(parent);
    }

    /**
     * 显示弹窗信息，只带一个确定按钮，点击按钮隐藏弹窗
     *
     * @param parent 显示弹窗的位置
     * @param msg    显示信息
     */
    public static void showConfirmation(View parent, String msg) {
        showConfirmation(parent, msg, mContext.getString(R.string.button_text_ok), null, null, null);
    }

    /**
     * 显示弹窗信息，只带一个确定按钮，点击按钮隐藏弹窗
     *
     * @param parent 显示弹窗的位置
     * @param nMsg   显示信息
     */
    public static void showConfirmation(View parent, int nMsg) {
        showConfirmation(parent, mContext.getString(nMsg), mContext.getString(R.string.button_text_ok), null, null, null);
    }

    /**
     * 显示弹窗信息，带两个按钮
     *
     * @param parent 显示弹窗的位置
     * @param nMsg   显示信息
     */
    public static void showConfirmation(View parent, int nMsg, int nStrBtn1, final View.OnClickListener listener1,
                                  int nStrBtn2, final View.OnClickListener listener2) {
        showConfirmation(parent, mContext.getString(nMsg), mContext.getString(nStrBtn1), listener1, mContext.getString(nStrBtn2), listener2);
    }

    /**
     * 结束当前弹窗显示
     */
    public static void dismiss() {
        // Before setContext there is no popup, so this does nothing.
        if (mMessageBox == null) {
            return;
        }
        mMessageBox.dismiss();
    }

}
