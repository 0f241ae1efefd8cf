/*
 * Abstract base for the device-mode pages: subclasses supply the mode's title string id, internal
 * name, index setter and normal and selected image ids. onCreate reads the request argument and
 * fetches the RCSP instance with the activity's application context; when request is true,
 * onCreateView asks the device for the current mode's attribute values. On each resume inside
 * MainActivity, the shared top bar is reset for this page and its right icon is wired to open
 * JL_LightControlActivity. showPopFromBottom shows a popup at the bottom centre and records it in
 * JL_Application.
 */
package com.jieli.bluetooth.box.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.MainActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.application.JL_Application;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public abstract class JL_BTBoxModeFragment extends Fragment {

    private static final String TAG = JL_BTBoxModeFragment.class.getSimpleName();

    public boolean mRequestData = false;

    // 封装的公开的api RCSP类
    public JL_BluetoothRcsp mJLBluetoothRcsp;

    /**
     * Runs before any context is available and passes null; onCreate fetches the instance again
     * with the application context.
     */
    JL_BTBoxModeFragment() {
        if (null == mJLBluetoothRcsp) {
            mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        }
    }

    //获取对应常量模式的资源名字的ID
    public abstract int getModeNameId();

    //获取对应常量模式的模式名字字符串
    public abstract String getInternalName();

    //设置模式索引
    public abstract int setModeIndex(int index);

    public abstract int getModeImageId();

    public abstract int getModeImageSelectedId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JL_MessageBox.setContext(getActivity());
        Bundle bundle = this.getArguments();
        // Without arguments no attribute request is made when the view is created.
        if (bundle != null) {
            mRequestData = bundle.getBoolean("request");
        } else {
            mRequestData = false;
        }
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if (null == mJLBluetoothRcsp) {
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }
    }

    //fragment视图创建接口
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs each time the view is created, using whatever mode the device currently reports.
        if (mRequestData) {
            mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getCurrentDeviceMode(), null);

        }

        // Fragment's default onCreateView returns null, so a subclass that calls this must inflate
        // and return its own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //fragment生命周期回调接口
    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume so the shared top bar shows this page's title and buttons after
        // another page has changed them.
        initTopView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showPopFromBottom(View view, JL_PopWindow popWindow) {
        // A null popup or one already showing is ignored and is not recorded in JL_Application.
        if (popWindow != null && !popWindow.isShowing()) {
            popWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            ((JL_Application) getActivity().getApplication()).setPopWindow(popWindow);
        }
    }

    protected void initTopView() {
        Activity activity = getActivity();
        // The top bar views are looked up only in MainActivity; any other host activity is left
        // untouched.
        if (null != activity && activity instanceof MainActivity) {
            activity.findViewById(R.id.tv_top_left).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.iv_top_left).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.iv_top_right).setVisibility(View.VISIBLE);
            ImageView ibRight = (ImageView) activity.findViewById(R.id.iv_top_right);
            ibRight.setOnClickListener(rightClickListener);
            ibRight.setImageResource(R.drawable.btn_light_switce_selecetor);
            ibRight.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            TextView textView = (TextView) activity.findViewById(R.id.tv_top_title);
            // The title comes from the subclass through getModeNameId().
            textView.setText(getString(getModeNameId()));
        }
    }

    /**
     * Created with the fragment and reused on each resume, so repeated initTopView calls attach
     * the same listener.
     */
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

}
