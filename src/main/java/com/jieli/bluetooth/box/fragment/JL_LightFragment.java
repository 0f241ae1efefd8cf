/*
 * Hosts a two-tab ViewPager for the light mode: tab 0 holds a JL_LightControlFragment and tab 1 a
 * JL_LightSceneFragment. The starting tab is picked from the cached lightMode of mJLBluetoothRcsp.
 * A Bluetooth callback registered in onCreate does three things: it switches tabs when the device
 * reports a new mode, it toggles the light state, and it dismisses the message box when a matching
 * data push arrives. Unless the fragment was opened with the "fromTop" argument, onPause empties
 * the pager and onResume refills it from mFragments. Every tab change asks both children to redraw
 * from the cached state.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.box.Dbug;
import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.MainActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.framework.JL_SlidingTabLayout;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.ArrayList;
import java.util.List;

public class JL_LightFragment extends JL_BTBoxModeFragment {
    public String TAG = this.getClass().getSimpleName();

    private View mFragmentView;
    private JL_SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private List<Fragment> mFragments;
    private PagerAdapter mPagerAdapter;
    private boolean mFromTop;
    private boolean mRequestData = false;

    public JL_LightFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_light, container, false);

        mSlidingTabLayout = (JL_SlidingTabLayout) mFragmentView.findViewById(R.id.tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.green));
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Both children are refreshed on every page change, whichever page was chosen, so
                // a mode change received while a tab was off screen shows once that tab is
                // reached.
                mJL_LightControlFragment.updateViews(mJLBluetoothRcsp.getStateInfos().lightMode);
                mJL_LightSceneFragment.updateViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.pager);
        mFragments = new ArrayList<Fragment>();
        // The children are kept in fields as well as in the list because the page listener and the
        // mode callback reach them directly; their order in mFragments fixes control at position 0
        // and scene at position 1.
        mJL_LightControlFragment = new JL_LightControlFragment();
        mJL_LightSceneFragment = new JL_LightSceneFragment();
        mFragments.add(mJL_LightControlFragment);
        mFragments.add(mJL_LightSceneFragment);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mPagerAdapter);
        // All of bits 8 to 15 must be set to open the scene tab: lightMode 0xff02 masks to 0xff00
        // and selects tab 1, while 0x0102 masks to 0x0100 and 0x0003 masks to 0, both selecting
        // tab 0.
        if(0xff00 == (0xff00 & mJLBluetoothRcsp.getStateInfos().lightMode)){
            mViewPager.setCurrentItem(1);
        }else{
            mViewPager.setCurrentItem(0);
        }
        mSlidingTabLayout.setViewPager(mViewPager);
        mPagerAdapter.notifyDataSetChanged();
        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            mFromTop = bundle.getBoolean("fromTop");
        }else{
            mFromTop = false;
        }
        // Registered here and unregistered in onDestroy, so the callback lives across view
        // recreation. A mode callback that arrives before onCreateView leaves the tab to
        // onCreateView, which picks it from the cached lightMode.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mFromTop){
            // add copies mFragments into the adapter afresh, restoring the pages onPause removed;
            // onCreateView runs before onResume in the fragment lifecycle, so mPagerAdapter is
            // already set here.
            mPagerAdapter.add(mFragments);
            mPagerAdapter.notifyDataSetChanged();
        }
        JL_SmallWindowManager.setInLightFragment(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mFromTop){
            // clear empties only the adapter's own copy, so mFragments still holds both children
            // for the next onResume.
            mPagerAdapter.clear();
            mPagerAdapter.notifyDataSetChanged();
        }
        JL_SmallWindowManager.setInLightFragment(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    /**
     * Page list for the ViewPager, kept apart from the outer mFragments so it can be emptied and
     * refilled; titles come from the light_mode_tabs_name string array by position.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragments = null;

        private String[] mTabTitles;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mTabTitles = getResources().getStringArray(R.array.light_mode_tabs_name);
            mFragments = new ArrayList<Fragment>(fragments);
        }

        public void clear() {
            mFragments.clear();
            notifyDataSetChanged();
        }

        public void add(List<Fragment> fragments) {
            mFragments = new ArrayList<Fragment>(fragments);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return this.mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title array needs an entry for every page position, or this throws
            // ArrayIndexOutOfBoundsException.
            return this.mTabTitles[position];
        }

        @Override
        public int getCount() {
            return this.mFragments == null ? 0 : this.mFragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and recreate every page on each
            // notifyDataSetChanged, which is what lets clear and add take effect on screen.
            return POSITION_NONE;
        }

        public void setSelected(int pos) {
        }
    }

    private JL_LightControlFragment mJL_LightControlFragment;
    private JL_LightSceneFragment mJL_LightSceneFragment;

    @Override
    protected void initTopView() {
        super.initTopView();
    }

    private void enableLightState(boolean enable){
        // The small-window flag is set in every case; the top-right icon is touched only when the
        // host is a MainActivity and the view is found.
        JL_SmallWindowManager.setLightEnabled(enable);
        if(getActivity() == null || !(getActivity() instanceof MainActivity)){
            return;
        }
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.iv_top_right);
        if(imageView != null){
            imageView.setSelected(enable);
        }
    }

    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           JL_LightControlActivity.startActivity(getContext());
        }
    };

    @Override
    public String getInternalName() {
        return "light.app";
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_light;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_light_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.light;
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] contents) {
            // Only commands whose first byte is 1 are examined, and those must hold at least three
            // bytes. A command for a different light mode index goes straight to the superclass,
            // while a data push for the current index dismisses the progress box that
            // JL_LightSceneFragment shows while a scene is being set. Every path returns the
            // superclass result.
            if (1 == command[0]) {
                if (mJLBluetoothRcsp.getLightModeIndex() != command[1]) {
                    return super.onDeviceCommand(command, contents);
                }
                if (JL_BluetoothRcsp.JL_LIGHT_COMMAND_DATA_PUSH == command[2]) {
                    Dbug.e(TAG, "onDeviceCommand-------->+"
                            + CHexConver.byte2HexStr(command, command.length));
                    JL_MessageBox.dismiss();
                }
            }
            return super.onDeviceCommand(command, contents);
        }

        @Override
        public void onDeviceLightModeCallback(int mode) {
            Dbug.e(TAG, "onDeviceLightModeCallback-------->"+mode);
            // Switches to the scene tab for modes with 0xFF00 set, once the pager exists. A mode of
            // 0 switches the light state off; any other mode switches it on.
            if (null != mViewPager) {
                if (0xFF00 == (0xFF00 & mode)) {
                    mViewPager.setCurrentItem(1);
                } else {
                    mViewPager.setCurrentItem(0);
                }
            }
            enableLightState(mode != 0);
        }
    };

    @Override
    public int setModeIndex(int modeIndex) {
        // The index is narrowed to a byte, so values above 127 wrap to negatives (200 becomes
        // -56); the method always reports 0.
        mJLBluetoothRcsp.setLightModeIndex((byte) modeIndex);
        return 0;
    }
}
