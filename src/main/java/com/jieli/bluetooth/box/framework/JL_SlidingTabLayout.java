/*
 * Builds one TextView tab per page when setViewPager is called and keeps mSelectedPosition in step
 * through mInternalListener. That listener also forwards every page event to the listener set from
 * outside. select() recolours the tabs and invalidates, and onDraw then paints the indicator under
 * the child at mSelectedPosition. setDistributeEvenly affects only tabs created afterwards, so it
 * must be called before setViewPager.
 */
package com.jieli.bluetooth.box.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab strip bound to a ViewPager: one tab per page, titled by the pager's adapter, with a line
 * under the selected tab. A tap on a tab selects its page; page changes are passed on to the
 * listener set here.
 */
public class JL_SlidingTabLayout extends LinearLayout {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private boolean bDistributeEvenly;
    private int mIndicatorColor = Color.GREEN;
    private int mSelectedPosition;
    private final int mIndicatorHeight;
    private final Paint mPaint = new Paint();

    public JL_SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout without a background skips onDraw; clearing this flag lets the indicator
        // bar be painted.
        setWillNotDraw(false);
        // 3 dp in pixels, e.g. density 2.0 gives a 6 px bar.
        mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        bDistributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be passed; tab text takes the new
        // colour at the next select().
        mIndicatorColor = colors[0];
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so calling this again rebuilds the strip for the new pager.
        removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mInternalListener);
        // The pager must already have its adapter, since its count and titles are read right away.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of the index, so each click listener keeps its own tab's page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 shares the strip's width equally among tabs; otherwise each
            // tab is as wide as its title.
            addView(tab, bDistributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The current page produces no onPageSelected, so it is selected here directly.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            ((TextView) getChildAt(i)).setTextColor(i == position ? mIndicatorColor : Color.GRAY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt gives null for a position with no tab, e.g. before setViewPager, and then no
        // bar is drawn.
        View tab = getChildAt(mSelectedPosition);
        if (tab != null) {
            mPaint.setColor(mIndicatorColor);
            // The bar spans the selected tab's left to right edge at the bottom; it moves only on
            // selection, not while a page is being dragged.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mPaint);
        }
    }

    /**
     * Registered on the pager in setViewPager; it keeps the strip in step and then passes each
     * event on.
     */
    private ViewPager.OnPageChangeListener mInternalListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip is updated before the outside listener runs, so that listener already sees
            // the new tab selected.
            select(position);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
