/*
 * Robolectric tests that drive the app's list adapters and custom widgets inside a plain Activity
 * and check what each one shows or reports. Each test builds one widget, then feeds it data or
 * synthetic touch gestures through the shared drag helper. Listener callbacks are appended to the
 * shared mCalls log, and the test compares that log against an expected sequence. setUp runs
 * before every test, so each test gets a fresh resumed activity with the Bluetooth permissions
 * already granted.
 */
package com.jieli.bluetooth.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.box.adapter.JL_BtDeviceListAdapter;
import com.jieli.bluetooth.box.adapter.JL_FileExplorerAdapter;
import com.jieli.bluetooth.box.framework.JL_SlidingTabLayout;
import com.jieli.bluetooth.box.widgets.JL_RefreshListView;
import com.jieli.bluetooth.box.widgets.JL_SwipeListView;
import com.jieli.bluetooth.box.widgets.JL_VerticalSeekBar;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the device list, device music, equalizer, radio and light pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class JL_ListAndWidgetRulesTest {
    /**
     * The resumed activity every view is built in and shown by show; setUp replaces it before each
     * test.
     */
    private Activity mActivity;
    /**
     * Callback log in arrival order; tests compare it whole or read its first and last entries, so
     * the order of appends matters.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so later setContentView
        // calls land on a live window.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before any test asks the Bluetooth adapter for devices or builds rows from them.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A finger from (x0, y0) to (x1, y1) in ten steps. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // One timestamp is the down time of every event, so the view treats the events as a single
        // gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves 10 ms apart, each i/10 of the way; from y 100 to 400 they land at 130, 160 and
        // so on up to 400, so the last move already reaches the end point.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The UP comes 200 ms after DOWN at the end point; idling the main looper then lets posted
        // scrolls and callbacks finish before the caller asserts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the view as content and idles so it is measured and laid out; the swipe test reads
     * getWidth only after this.
     */
    private void show(View view) {
        mActivity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh row (null convertView) each time, so the mark reflects the adapter's current state
     * rather than a reused view.
     */
    private static boolean connectedMark(JL_BtDeviceListAdapter adapter, int position) {
        return adapter.getView(position, null, null).findViewById(R.id.tv_device_connected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deviceListHasOneRowPerAddressAndMarksTheConnectedOne() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice speaker = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = bluetooth.getRemoteDevice("66:77:88:99:AA:BB");
        JL_BtDeviceListAdapter adapter = new JL_BtDeviceListAdapter(mActivity);
        adapter.add(Arrays.asList(speaker, other));
        // A second lookup of the speaker's address; the count stays 2, so rows are unique per
        // address.
        adapter.addDiscoveredDevice(bluetooth.getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(2, adapter.getCount());

        // The connected device is the second row, so only position 1 may carry the mark.
        adapter.setConnectedDevice(other, true);
        assertFalse(connectedMark(adapter, 0));
        assertTrue(connectedMark(adapter, 1));
        // A new scan lists the connected speaker again with its mark.
        adapter.clear();
        // After clear, rediscovering the connected device shows the mark at once, so the connected
        // state outlives clear.
        adapter.addDiscoveredDevice(other);
        assertTrue(connectedMark(adapter, 0));
        adapter.setConnectedDevice(other, false);
        assertFalse(connectedMark(adapter, 0));
    }

    @Test
    public void fileExplorerHighlightsOnlyThePlayingFile() {
        // JL_FileInfoItem is an inner class, so each item is created through this rcsp instance.
        JL_BluetoothRcsp rcsp = JL_BluetoothRcsp.instantiate(mActivity.getApplicationContext());
        // A folder and a file may share a cluster number; only the file plays.
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files = Arrays.asList(
                rcsp.new JL_FileInfoItem("Folder", 5, 0), rcsp.new JL_FileInfoItem("a.mp3", 5, 1),
                rcsp.new JL_FileInfoItem("b.mp3", 7, 1));
        JL_FileExplorerAdapter adapter = new JL_FileExplorerAdapter(mActivity);
        adapter.addFiles(files);
        // Cluster 5 matches both the folder and a.mp3; the items differ only in their last
        // argument, 0 for the folder and 1 for the files.
        adapter.setCurrentFile(5);
        int highlight = mActivity.getResources().getColor(R.color.item_highlight);
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, null);
            // assertSame: the row's ViewHolder tag holds the very item object passed to addFiles.
            assertSame(files.get(i), ((JL_FileExplorerAdapter.ViewHolder) row.getTag()).mFileInfoItem);
            // Expected true only for row 1, the file at cluster 5.
            assertEquals(i == 1, ((TextView) row.findViewById(R.id.tv_file_name)).getCurrentTextColor() == highlight);
        }
        adapter.setCurrentFile(7);
        // Moving the current file to 7 moves the highlight to row 2.
        assertEquals(highlight, ((TextView) adapter.getView(2, null, null).findViewById(R.id.tv_file_name)).getCurrentTextColor());
    }

    @Test
    public void refreshListCallsRefreshOnPullDownAndLoadMoreOnPullUpOncePerRound() {
        JL_RefreshListView list = new JL_RefreshListView(mActivity);
        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);
        list.setXListViewListener(new JL_RefreshListView.IXListViewListener() {
            public void onRefresh() { mCalls.add("refresh"); }
            public void onLoadMore() { mCalls.add("load"); }
        });
        show(list);
        // A 20 px pull down is too short, so no callback yet.
        drag(list, 50, 100, 50, 120);
        assertEquals(Arrays.asList(), mCalls);
        // A 300 px pull starts a refresh; the same pull again before stopRefresh adds nothing, one
        // call per round.
        drag(list, 50, 100, 50, 400);
        drag(list, 50, 100, 50, 400);
        assertEquals(Arrays.asList("refresh"), mCalls);
        list.stopRefresh();
        // After stopRefresh, a 300 px pull up loads once; the repeat while loading adds nothing.
        drag(list, 50, 400, 50, 100);
        drag(list, 50, 400, 50, 100);
        assertEquals(Arrays.asList("refresh", "load"), mCalls);
        list.stopLoadMore();
        // stopLoadMore ends the round, so the next pull up loads again.
        drag(list, 50, 400, 50, 100);
        assertEquals(Arrays.asList("refresh", "load", "load"), mCalls);
    }

    @Test
    public void verticalSeekBarReportsOnlyTheUsersChanges() {
        JL_VerticalSeekBar bar = new JL_VerticalSeekBar(mActivity, null);
        new FrameLayout(mActivity).addView(bar);
        // Laid out by hand at 40 x 216; the drags run down the middle at x 20.
        bar.layout(0, 0, 40, 216);
        JL_VerticalSeekBar.onProcessChangedListener listener = progress -> mCalls.add("" + progress);
        bar.registerProcessChangedListener(listener);
        // A change made in code; the first report is 24 from the finger at y 8, not 12, so
        // setProgress is not reported.
        bar.setProgress(12);
        // Top to bottom: y 8 reads 24 and y 208 reads 0, so the bar grows upward.
        drag(bar, 20, 8, 20, 208);
        assertEquals(0, bar.getProgress());
        assertEquals("24", mCalls.get(0));
        assertEquals("0", mCalls.get(mCalls.size() - 1));
        // Counted so that any report after unregistering would show as extra entries.
        int reports = mCalls.size();
        bar.unregisterProcessChangedListener(listener);
        // The bar still follows the finger back to 24, but the log does not grow.
        drag(bar, 20, 208, 20, 8);
        assertEquals(24, bar.getProgress());
        assertEquals(reports, mCalls.size());
    }

    @Test
    public void swipeListRevealsTheRightViewWhoseTapRunsItsListener() {
        // Final so the adapter's getView can size each row's right view from the list.
        final JL_SwipeListView list = new JL_SwipeListView(mActivity);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 2; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(mActivity);
                row.addView(new View(mActivity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
                View right = new View(mActivity);
                right.setOnClickListener(v -> mCalls.add("delete " + position));
                // The right view is exactly getRightViewWidth wide, the distance an open row
                // scrolls.
                row.addView(right, new LinearLayout.LayoutParams(list.getRightViewWidth(), 60));
                return row;
            }
        });
        show(list);
        int width = list.getWidth();
        View row = list.getChildAt(0);
        // A 40 px swipe left is too short, and the row snaps back to scrollX 0.
        drag(list, width - 20, 30, width - 60, 30);
        assertEquals(0, row.getScrollX());
        // A 200 px swipe opens the row by the right view's width, not by the 200 px dragged.
        drag(list, width - 20, 30, width - 220, 30);
        assertEquals(list.getRightViewWidth(), row.getScrollX());
        // A tap with no movement at x width - 20 falls inside the revealed right view of row 0.
        drag(list, width - 20, 30, width - 20, 30);
        assertEquals(Arrays.asList("delete 0"), mCalls);
        // A touch on another row closes the open one.
        drag(list, 20, 90, 20, 90);
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void tabStripFollowsThePagerAndATapSelectsAPage() {
        ViewPager pager = new ViewPager(mActivity);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public CharSequence getPageTitle(int position) { return position == 0 ? "Colour" : "Scene"; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(mActivity);
                container.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        JL_SlidingTabLayout tabs = new JL_SlidingTabLayout(mActivity, null);
        // The listener is given to the tab layout, yet it receives the pager's page changes.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) { mCalls.add("page " + position); }
        });
        tabs.setViewPager(pager);
        LinearLayout root = new LinearLayout(mActivity);
        root.addView(tabs);
        // A fixed 200 x 200 size lets the pager lay out and switch pages.
        root.addView(pager, new LinearLayout.LayoutParams(200, 200));
        show(root);
        // Each tab is a TextView child in page order, titled by getPageTitle.
        assertEquals("Scene", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());

        // A tap on a tab moves the pager and the selected state.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        // A change made on the pager moves the selection back without any tab tap.
        pager.setCurrentItem(0);
        assertTrue(tabs.getChildAt(0).isSelected());
        // One callback per change, whether it came from the tap or from code.
        assertEquals(Arrays.asList("page 1", "page 0"), mCalls);
    }
}
