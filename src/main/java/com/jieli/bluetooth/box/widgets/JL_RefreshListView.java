/*
 * Resizes a TextView header by its height and a JL_RefreshListViewFooter by its bottom margin as
 * the finger pulls. onTouchEvent follows the finger through mLastY and consumes moves while it
 * resizes either one. On release it decides from the size reached whether to start a refresh or a
 * load. bRefreshing and bLoading block new pulls until stopRefresh or stopLoadMore, and the footer
 * works only after setPullLoadEnable(true).
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;

/**
 * A list with pull-down refresh and pull-up load more. Pulling the top of the list down past the
 * header's height and letting go calls onRefresh() until stopRefresh(); pulling the footer
 * (JL_RefreshListViewFooter) up, or tapping it, calls onLoadMore() until stopLoadMore().
 */
public class JL_RefreshListView extends ListView {
    // A pull moves the header or footer by this fraction of the finger's way.
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Footer bottom margin in px beyond which a release starts loading.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListViewListener;
    private TextView mHeaderView;
    private JL_RefreshListViewFooter mFooterView;
    private final int mHeaderHeight;
    /**
     * -1 marks that no finger position is stored.
     */
    private float mLastY = -1;
    private boolean bPullRefreshEnable;
    private boolean bPullLoadEnable;
    private boolean bRefreshing;
    private boolean bLoading;
    private String mRefreshTime = "";

    public JL_RefreshListView(Context context) {
        this(context, null);
    }

    public JL_RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The full header height, 60 dp, which a pull must exceed to refresh.
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        // A ListView measures a header of height 0 as unspecified: the height is set inside a container.
        LinearLayout header = new LinearLayout(context);
        // The header starts at height 0, so it is hidden until pulled.
        header.addView(mHeaderView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // The header is not selectable, so it takes no clicks or focus as a row.
        addHeaderView(header, null, false);
        mFooterView = new JL_RefreshListViewFooter(context);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooterView, null, false);
        // Hidden until setPullLoadEnable(true).
        mFooterView.hide();
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        bPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        bPullLoadEnable = enable;
        if (enable) {
            mFooterView.show();
            mFooterView.setState(JL_RefreshListViewFooter.STATE_NORMAL);
        } else {
            mFooterView.hide();
        }
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
    }

    public void stopRefresh() {
        bRefreshing = false;
        // Collapses the header and resets its hint text.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        bLoading = false;
        mFooterView.setState(JL_RefreshListViewFooter.STATE_NORMAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose ACTION_DOWN the list did not get, so the first move starts from
        // here.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's way is damped, e.g. 90 px down gives deltaY 50.
                float deltaY = (ev.getRawY() - mLastY) / OFFSET_RATIO;
                mLastY = ev.getRawY();
                // Only at the top of the list, and only while the header is already open or the
                // finger moves down; moving up then shrinks it.
                if (bPullRefreshEnable && !bRefreshing && getFirstVisiblePosition() == 0
                        && (mHeaderView.getLayoutParams().height > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (mHeaderView.getLayoutParams().height + deltaY));
                    // Keeps the list pinned to its first row while the header grows.
                    setSelection(0);
                    // Consumed, so the list does not also scroll.
                    return true;
                }
                // Only with the last row visible, and while the footer is already raised or the
                // finger moves up.
                if (bPullLoadEnable && !bLoading && getLastVisiblePosition() == getCount() - 1
                        && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Moving up makes deltaY negative and grows the margin, e.g. margin 40 and
                    // deltaY -30 give 70, which is over 50 and so READY.
                    int margin = (int) (mFooterView.getBottomMargin() - deltaY);
                    mFooterView.setBottomMargin(margin);
                    mFooterView.setState(margin > PULL_LOAD_MORE_DELTA
                            ? JL_RefreshListViewFooter.STATE_READY : JL_RefreshListViewFooter.STATE_NORMAL);
                    return true;
                }
                break;
            default:
                // Every action other than down and move ends the gesture and clears the stored
                // position.
                mLastY = -1;
                if (mHeaderView.getLayoutParams().height > 0 && !bRefreshing) {
                    // Needs a pull past the full header height and a listener; otherwise the
                    // header springs back.
                    if (mHeaderView.getLayoutParams().height > mHeaderHeight && mListViewListener != null) {
                        bRefreshing = true;
                        // The header stays open at full height while refreshing.
                        setHeaderHeight(mHeaderHeight);
                        mListViewListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (mFooterView.getBottomMargin() > 0) {
                    if (mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        // startLoadMore still returns early if loading is disabled, already
                        // running, or has no listener.
                        startLoadMore();
                    }
                    // The margin resets whether or not loading started.
                    mFooterView.setBottomMargin(0);
                }
                break;
        }
        // The list still gets each event, so plain scrolls and clicks keep working.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        // A pull upwards past zero clamps to 0.
        height = Math.max(0, height);
        mHeaderView.getLayoutParams().height = height;
        // Hint text: loading while refreshing, ready once past full height, normal otherwise, with
        // the time text on a second line.
        mHeaderView.setText(getResources().getString(bRefreshing ? R.string.refresh_listview_header_hint_loading
                : height > mHeaderHeight ? R.string.refresh_listview_header_hint_ready
                : R.string.refresh_listview_header_hint_normal) + "\n" + mRefreshTime);
        // Needed because the height is changed directly on the layout params.
        mHeaderView.requestLayout();
    }

    private void startLoadMore() {
        // Shared by tap and pull, so a tap during a load does not start a second one.
        if (!bPullLoadEnable || bLoading || mListViewListener == null) {
            return;
        }
        bLoading = true;
        mFooterView.setState(JL_RefreshListViewFooter.STATE_LOADING);
        mListViewListener.onLoadMore();
    }
}
