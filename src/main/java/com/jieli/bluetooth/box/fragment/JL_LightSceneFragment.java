/*
 * Shows six light scenes in a grid. When a scene is tapped, it shows a progress box, sets white to
 * 255, and sends that scene's per-channel value lists through JL_BluetoothRcsp.setLightSceneMode.
 * The highlighted cell follows the low byte of the cached lightMode whenever bits 8 to 15 of it
 * are all set; this is applied on view creation, in the respond callback, in the device mode
 * callback and in updateViews, which the parent pager calls on page changes. Any response writes
 * 0xff00|position back into the cached lightMode and turns the light state on. Each scene is a
 * fixed table built in one of six send methods chosen by grid position.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.jieli.bluetooth.box.MainActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.adapter.JL_LightSceneGridViewAdapter;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneData;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneValue;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class JL_LightSceneFragment extends Fragment {
    private static final String TAG = "JL_LightSceneFragment";
    private View mFragmentView;

    private GridView mGridView;
    private JL_LightSceneGridViewAdapter mAdapter;

    private JL_BluetoothRcsp mJLBluetoothRcsp;
    /**
     * Grid index of the highlighted scene, or -1 before any is known; written on tap, on response,
     * on view creation and from device mode reports.
     */
    private int mSelected = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance gets its own reference from instantiate using the application context; a
        // null result is only logged and onCreate continues.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if(null == mJLBluetoothRcsp) {
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_light_scene, container, false);
        mGridView = (GridView)mFragmentView.findViewById(R.id.gridView1);
        mAdapter = new JL_LightSceneGridViewAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        // Cells are added in the order their positions are passed to setLightSceneMode, so cell 0
        // sends the first scene command and cell 5 the sixth; adding or reordering cells must be
        // matched in that switch and in getPageTitle-style resources.
        mAdapter.add(getResources().getString(R.string.scene_mode_1), R.drawable.scene_mode_1);
        mAdapter.add(getResources().getString(R.string.scene_mode_2), R.drawable.scene_mode_2);
        mAdapter.add(getResources().getString(R.string.scene_mode_3), R.drawable.scene_mode_3);
        mAdapter.add(getResources().getString(R.string.scene_mode_4), R.drawable.scene_mode_4);
        mAdapter.add(getResources().getString(R.string.scene_mode_5), R.drawable.scene_mode_5);
        mAdapter.add(getResources().getString(R.string.scene_mode_6), R.drawable.scene_mode_6);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position is recorded before the request; each response highlights the position
                // it answers.
                mSelected = position;
                JL_MessageBox.showProcess(view, R.string.msg_set_scene_mode);
                // White is set to 255 with no respond callback, so only the scene command's
                // response updates the highlight and the cached mode.
                mJLBluetoothRcsp.setLightWhite(255, null);
                setLightSceneMode(position, new JL_BluetoothRcspRespond() {

                    @Override
                    public void onRespond(int type, int value) {
                        mSelected = position;
                        mAdapter.setSelectedIndex(mSelected);
                        // The stored mode is 0xff00|position, e.g. position 3 gives 0xff03; it is
                        // never 0, so the light state below is always switched on.
                        mJLBluetoothRcsp.getStateInfos().lightMode = 0xff00|position;
                        enableLightState(mJLBluetoothRcsp.getStateInfos().lightMode != 0);
                        JL_MessageBox.dismiss();
                    }
                });
            }
        });

        // Restores the highlight when the view is rebuilt: lightMode 0xff04 selects cell 4, while
        // a mode without all of bits 8 to 15 set leaves the adapter's own default selection.
        if(0xff00 == (0xff00 & mJLBluetoothRcsp.getStateInfos().lightMode)) {
            mSelected = 0xff&mJLBluetoothRcsp.getStateInfos().lightMode;
            mAdapter.setSelectedIndex(mSelected);
        }
        // Registered each time the view is created and removed in onDestroy.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        return mFragmentView;
    }

    /**
     * Same steps as the parent's helper: always sets the small-window flag, and updates the
     * top-right icon only when hosted by a MainActivity that has that view.
     */
    private void enableLightState(boolean enable){
        JL_SmallWindowManager.setLightEnabled(enable);
        if(getActivity() == null || !(getActivity() instanceof MainActivity)){
            return;
        }
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.iv_top_right);
        if(imageView != null){
            imageView.setSelected(enable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is removed before the reflection step, so no device report reaches this
        // fragment once it is destroyed.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
        try{
            // Sets the support Fragment's private mChildFragmentManager field to null on this
            // instance; if the field is absent or inaccessible, the exception is printed and
            // destruction continues.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * 情景灯模式
     * @param  mode: index
     * @return -1   param error
     */
    public int setLightSceneMode(int mode, JL_BluetoothRcspRespond respond) {
        // Maps grid positions 0 to 5 onto the six send methods; any other value returns -1 without
        // sending anything or calling respond, and the click handler does not look at the result.
        switch (mode) {
            case 0:
                return sendDeviceLightSceneModeCommand_1(respond);
            case 1:
                return sendDeviceLightSceneModeCommand_2(respond);
            case 2:
                return sendDeviceLightSceneModeCommand_3(respond);
            case 3:
                return sendDeviceLightSceneModeCommand_4(respond);
            case 4:
                return sendDeviceLightSceneModeCommand_5(respond);
            case 5:
                return sendDeviceLightSceneModeCommand_6(respond);
            default:
                return -1;
        }
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onDeviceLightModeCallback(int mode) {
            // For mode 0xff02, mode&0xff gives 2 and cell 2 is highlighted; a mode without all of
            // bits 8 to 15 set clears the highlight with -1 but leaves mSelected as it was.
            if (0xFF00 == (0xFF00 & mode)) {
                mSelected = mode&0xff;
                mAdapter.setSelectedIndex(mSelected);
            } else {
                mAdapter.setSelectedIndex(-1);
            }
            enableLightState(mode != 0);
        }
    };

    private int sendDeviceLightSceneModeCommand_1(JL_BluetoothRcspRespond respond) {

        // Builds one value list per channel, here holding 5, 6, 3 and 1 entries, each entry taking
        // three int arguments; tmpList pairs them with their attribute in the fixed order red,
        // green, blue, blink.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 3));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x7c, 0x7c, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xa, 0xa, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x61, 0x61, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 2));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xfc, 0xfc, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x20, 0x20, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0x00, 0x00, 5));
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 1));
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xf0, 0xf0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0xe, 0x0, 7));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        // modeIndex equals the grid position that selects this method, so the first cell sends 0.
        int modeIndex = 0;

        // Returns whatever setLightSceneMode returns; respond is passed through unchanged so the
        // click handler's onRespond is the one invoked.
        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    private int sendDeviceLightSceneModeCommand_2(JL_BluetoothRcspRespond respond) {

        // Same structure as the first scene with two entries for each colour channel and one blink
        // entry; only the table values and modeIndex 1 differ.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xf0, 0xff, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xc, 0x8, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xf0, 0xff, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xf0, 0xff, 1));
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0x4, 0x0, 2));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        int modeIndex = 1;

        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    private int sendDeviceLightSceneModeCommand_3(JL_BluetoothRcspRespond respond) {
        // One of two scenes, with the fifth, whose four channel lists each hold a single entry;
        // modeIndex 2 matches the third cell.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xe6, 0xff, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xe6, 0xff, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xe6, 0xff, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0x3, 0x0, 1));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        int modeIndex = 2;

        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    private int sendDeviceLightSceneModeCommand_4(JL_BluetoothRcspRespond respond) {
        // Red, green and blue lists hold two entries each and blink one; within a list the third
        // argument can differ, e.g. blue uses 1 then 2. modeIndex 3 matches the fourth cell.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 2));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 1));
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 2));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0x9, 0x0, 3));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        int modeIndex = 3;

        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    private int sendDeviceLightSceneModeCommand_5(JL_BluetoothRcspRespond respond) {
        // Single-entry lists for all four channels, as in the third scene; modeIndex 4 matches the
        // fifth cell.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xff, 0x32, 2));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 2));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 2));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0x4, 0x0, 2));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        int modeIndex = 4;

        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    private int sendDeviceLightSceneModeCommand_6(JL_BluetoothRcspRespond respond) {
        // Three entries for red and green, two for blue and one for blink; modeIndex 5 matches the
        // last cell, the highest index setLightSceneMode accepts.
        List<JL_BluetoothRcspLightSceneValue> tmplArray1 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 1));
        tmplArray1.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray2 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xc8, 0xff, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0xff, 0xff, 1));
        tmplArray2.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray3 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0x0, 0x0, 2));
        tmplArray3.add(new JL_BluetoothRcspLightSceneValue(0xc8, 0xff, 1));

        List<JL_BluetoothRcspLightSceneValue> tmplArray4 = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        tmplArray4.add(new JL_BluetoothRcspLightSceneValue(0x3, 0x0, 3));

        List<JL_BluetoothRcspLightSceneData> tmpList = new ArrayList<JL_BluetoothRcspLightSceneData>();
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED, tmplArray1));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN, tmplArray2));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE, tmplArray3));
        tmpList.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK, tmplArray4));

        int modeIndex = 5;

        return mJLBluetoothRcsp.setLightSceneMode(modeIndex, tmpList, respond);
    }

    /**
     * Called by JL_LightFragment on every page change, possibly before this fragment's view
     * exists, which is why both references are checked; a mode such as 0x0003, lacking the high
     * bits, shows no cell selected.
     */
    void updateViews(){
        if(mAdapter != null && mJLBluetoothRcsp != null){
            if(0xff00 == (0xff00 & mJLBluetoothRcsp.getStateInfos().lightMode)) {
                mSelected = 0xff&mJLBluetoothRcsp.getStateInfos().lightMode;
                mAdapter.setSelectedIndex(mSelected);
            } else {
                mAdapter.setSelectedIndex(-1);
            }
        }
    }
}
