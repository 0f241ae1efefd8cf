/*
 * Hosts the alarm screens as two pages of a custom pager: page 0 lists alarms and page 1 edits
 * one. The top-right button switches between them, and the page-change listener swaps its icon so
 * it matches the page shown. Unless the fromTop argument is true, the adapter's page list is
 * refilled on every resume and emptied on every pause, so the child pages are torn down while the
 * fragment is off screen. Resume and pause also set and clear the light-fragment flag in
 * JL_SmallWindowManager.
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
import android.widget.ImageButton;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.box.widgets.JL_ScrollViewPage;

import java.util.ArrayList;
import java.util.List;

public class JL_AlarmFragment extends Fragment {

    public String TAG = this.getClass().getSimpleName();
    private View mFragmentView;

    private JL_ScrollViewPage mViewPager;//滑动主页
    private ImageButton addIBtn;//创建闹钟按钮
    private PagerAdapter mPagerAdapter;//分页适配器

    /**
     * Master list of the two pages. The adapter works on its own copy, so clearing the adapter
     * leaves this list intact for the next refill.
     */
    private List<Fragment> mFragments;//闹钟布局集合

    private JL_AlarmListFragment mJl_alarmListFragment;//闹钟集合布局
    private JL_AlarmSettingFragment mJl_alarmSettingFragment;//设置闹钟布局

    private boolean mFromTop;// 为true时，恢复和暂停时不重新装载分页
    private boolean mRequestData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_alarm, container, false);

        addIBtn = (ImageButton) mFragmentView.findViewById(R.id.ibtn_right);
        mViewPager = (JL_ScrollViewPage) mFragmentView.findViewById(R.id.alarm_page);

        mFragments = new ArrayList<>();

        mJl_alarmListFragment = new JL_AlarmListFragment();
        mJl_alarmSettingFragment = new JL_AlarmSettingFragment();
        mFragments.add(mJl_alarmListFragment);
        mFragments.add(mJl_alarmSettingFragment);

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mPagerAdapter);
        // Scrolling is turned off on the custom pager, so pages are changed through the button's
        // setCurrentItem calls below.
        mViewPager.setCanScroll(false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the add icon and page 1 the complete icon; any other position
                // leaves the icon unchanged.
                if(position == 0){
                    addIBtn.setImageResource(R.drawable.ic_add);
                }else if(position == 1){
                    addIBtn.setImageResource(R.drawable.ic_complete);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        addIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the page. For example, pressing on page 0 calls setCurrentItem(1), which
                // fires onPageSelected(1) and switches the icon to complete; pressing again
                // returns to page 0 and the add icon.
                if(mViewPager.getCurrentItem() == 0){
                    //添加闹钟
                    mViewPager.setCurrentItem(1);

                } else if (mViewPager.getCurrentItem() == 1) {
                    //完成设置
                    mViewPager.setCurrentItem(0);
                }
            }
        });

        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing arguments bundle is treated the same as fromTop being false.
            mFromTop = bundle.getBoolean("fromTop");
        } else {
            mFromTop = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mFromTop) {
            // onCreateView runs before onResume, so the adapter already exists here; add swaps in
            // a fresh copy of mFragments.
            mPagerAdapter.add(mFragments);
            mPagerAdapter.notifyDataSetChanged();
        }
        // The flag is true only between this fragment's onResume and its onPause.
        JL_SmallWindowManager.setInLightFragment(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mFromTop) {
            // Empties the adapter so getCount returns 0, and together with POSITION_NONE the pager
            // drops every page while paused.
            mPagerAdapter.clear();
            mPagerAdapter.notifyDataSetChanged();
        }

        JL_SmallWindowManager.setInLightFragment(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * State pager adapter over a private copy of the page list, with clear and add used to unload
     * and reload pages across pause and resume.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments = null;
        /**
         * Read while the adapter is constructed from onCreateView, when the fragment is attached
         * and getResources() works. A title is looked up by page position, so the array needs an
         * entry for each page, or a title request throws ArrayIndexOutOfBoundsException.
         */
        private String[] mTabTitles = getResources().getStringArray(R.array.light_mode_tabs_name);

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            // Copies the list so clear() empties only the adapter's copy, never the fragment's
            // master list.
            mFragments = new ArrayList<>(fragments);
        }

        public void clear() {
            mFragments.clear();
            this.notifyDataSetChanged();
        }

        public void add(List<Fragment> fragments) {
            mFragments = new ArrayList<Fragment>(fragments);
            this.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public int getCount() {
            // Returns 0 after clear(), which leaves the pager showing no pages.
            return mFragments == null ? 0 : mFragments.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone on each notifyDataSetChanged, which makes the pager
            // rebuild its pages after clear and add instead of keeping the old ones.
            return POSITION_NONE;
        }

        public void setSelected(int position) {
        }
    }

}
