/*
 * Stores the position as mOffset, a pixel distance from 87.5 MHz. The tick index is round(mOffset
 * / mSpacing), and the value is (875 + index) / 10. Drags move the offset through moveTo, which
 * clamps it and reports onChange. A fast release hands off to a Scroller that computeScroll steps
 * each frame. settle() snaps to the nearest tick and reports onActionUp, and setSelectedValue
 * yields while a touch or fling runs so outside updates do not fight the user.
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A horizontal frequency scale from 87.5 to 108.0 MHz in 0.1 MHz steps; the value under the
 * centre line is the selected one. Dragging reports onChange, a release onActionUp; a fling runs
 * on and, when it stops, reports onFling and then onActionUp with the value it stopped at.
 */
public class JL_ScrollRadioView extends View {
    /**
     * The scale in tenths of a megahertz, 205 steps from end to end.
     */
    private static final int MIN_VALUE = 875;
    private static final int MAX_VALUE = 1080;

    public interface OnValueChangeListener {
        void onChange(JL_ScrollRadioView view, int position, float value);

        void onActionUp(float value);

        void onFling(float value);
    }

    private OnValueChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mMinFlingVelocity;
    // Space between two 0.1 MHz ticks; mOffset is how far the scale has moved from 87.5 MHz.
    private final float mSpacing;
    private float mOffset;
    private float mDownX;
    private float mDownOffset;
    private boolean bTouching;

    public JL_ScrollRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 8 dp between neighbouring ticks.
        mSpacing = 8 * density;
        mPaint.setTextSize(12 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves the scale to a value in MHz; ignored while the user moves it.
     */
    public void setSelectedValue(float value) {
        if (bTouching || !mScroller.isFinished()) {
            return;
        }
        // E.g. 98.1 rounds to 981, which is step 106 and so offset 106 spacings; values past
        // either end clamp to that end.
        mOffset = Math.max(0, Math.min(MAX_VALUE, Math.round(value * 10)) - MIN_VALUE) * mSpacing;
        invalidate();
    }

    private int getPosition() {
        // Nearest tick, e.g. an offset of 3.6 spacings gives 4.
        return Math.round(mOffset / mSpacing);
    }

    private float getValue() {
        // E.g. position 4 gives (875 + 4) / 10 = 87.9.
        return (MIN_VALUE + getPosition()) / 10f;
    }

    private void moveTo(float offset) {
        // Clamped between 87.5 MHz (0) and 108.0 MHz (205 spacings).
        mOffset = Math.max(0, Math.min((MAX_VALUE - MIN_VALUE) * mSpacing, offset));
        if (mListener != null) {
            mListener.onChange(this, getPosition(), getValue());
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling where it is.
                mScroller.forceFinished(true);
                bTouching = true;
                mDownX = event.getX();
                mDownOffset = mOffset;
                // Keeps parent views, such as a pager, from taking the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises the offset, e.g. down at x 300 with offset 80,
                // then x 260, gives 120.
                moveTo(mDownOffset + mDownX - event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bTouching = false;
                // Velocity in px per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // Negated because a leftward fling (negative velocity) must raise the offset;
                    // bounds match moveTo's clamp.
                    mScroller.fling((int) mOffset, 0, -velocity, 0, 0, (int) ((MAX_VALUE - MIN_VALUE) * mSpacing), 0, 0);
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        // Every event is consumed, so the whole gesture stays with this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the fling still runs, and once more on the frame it ends.
        if (mScroller.computeScrollOffset()) {
            moveTo(mScroller.getCurrX());
            // Ends a fling with onFling and then, through settle, onActionUp.
            if (mScroller.isFinished()) {
                if (mListener != null) {
                    mListener.onFling(getValue());
                }
                settle();
            }
        }
    }

    private void settle() {
        // Snaps to the nearest tick so the reported value lies under the centre line.
        mOffset = getPosition() * mSpacing;
        invalidate();
        if (mListener != null) {
            mListener.onActionUp(getValue());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        int height = getHeight();
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mSpacing / 6);
        // Only ticks within half a width of the offset are drawn.
        int first = Math.max(0, (int) ((mOffset - centerX) / mSpacing));
        int last = Math.min(MAX_VALUE - MIN_VALUE, (int) ((mOffset + centerX) / mSpacing) + 1);
        for (int i = first; i <= last; i++) {
            // The tick at mOffset lands on the centre line.
            float x = centerX + i * mSpacing - mOffset;
            int value = MIN_VALUE + i;
            // Whole MHz ticks are half the height, half MHz a third, the rest a fifth.
            float tick = value % 10 == 0 ? height / 2f : value % 5 == 0 ? height / 3f : height / 5f;
            canvas.drawLine(x, height, x, height - tick, mPaint);
            if (value % 10 == 0) {
                // Whole MHz labels, e.g. 880 shows "88", with the baseline one text size from the
                // top.
                canvas.drawText(String.valueOf(value / 10), x, mPaint.getTextSize(), mPaint);
            }
        }
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(mSpacing / 3);
        // The red centre line marks the selected value.
        canvas.drawLine(centerX, 0, centerX, height, mPaint);
    }
}
