package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows hold a left view and, beyond the right edge, a right view
 * getRightViewWidth() px wide. Swiping a row left by more than half of that reveals the right
 * view, whose click listener (set by the adapter) then takes taps; any other swipe or a new touch
 * elsewhere closes it again.
 */
public class JL_SwipeListView extends ListView {
    // JL_PhoneMusicAdapter lays its right view out 170 px wide.
    private int mRightViewWidth = 170;
    /**
     * Moves shorter than this stay taps, not swipes.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private View mTouchedRow;
    private View mOpenRow;
    private boolean bSwiping;

    public JL_SwipeListView(Context context) {
        this(context, null);
    }

    public JL_SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onTouchEvent(ev);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        if (mOpenRow != null) {
            mOpenRow.scrollTo(0, 0);
            mOpenRow = null;
        }
    }

    /**
     * Sees every touch, whether or not a row took it; returns true while a row is being swiped.
     */
    private boolean swipe(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                bSwiping = false;
                int position = pointToPosition((int) mDownX, (int) mDownY);
                // Children hold only the visible rows, so the child index is the position minus
                // the first visible one.
                mTouchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // Touching another row closes the open one; touching the open row keeps it, so it
                // can be swiped back or its right view tapped.
                if (mOpenRow != null && mOpenRow != mTouchedRow) {
                    mOpenRow.scrollTo(0, 0);
                    mOpenRow = null;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Only a move past the slop and more sideways than vertical starts a swipe;
                // vertical moves still scroll the list.
                if (!bSwiping && mTouchedRow != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    bSwiping = true;
                    // The list lets go of the touch it may have begun (press, long press).
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (bSwiping) {
                    mTouchedRow.scrollTo(rowScroll(ev), 0);
                }
                return bSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!bSwiping) {
                    return false;
                }
                // Opens past half the width, e.g. more than 85 px when it is 170.
                boolean open = rowScroll(ev) > mRightViewWidth / 2;
                mTouchedRow.scrollTo(open ? mRightViewWidth : 0, 0);
                // At most one row is open at a time.
                mOpenRow = open ? mTouchedRow : null;
                bSwiping = false;
                return true;
            default:
                return bSwiping;
        }
    }

    private int rowScroll(MotionEvent ev) {
        // An open row starts from full width, e.g. a 100 px swipe right leaves 70 px, which closes
        // on release.
        int start = mTouchedRow == mOpenRow ? mRightViewWidth : 0;
        return (int) Math.max(0, Math.min(mRightViewWidth, start + mDownX - ev.getX()));
    }
}
