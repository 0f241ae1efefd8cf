/*
 * Turns touches along the view's height into a whole-number progress and draws that progress as a
 * two-colour track with a round thumb. onTouchEvent, setProgress and onDraw share mProgress and
 * mThumbRadius. The touch formula and the drawing formula are inverses of each other, so the thumb
 * is drawn where the finger is.
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical slider with progress 0 (bottom) to 24 (top); each change the user makes is reported
 * to the registered listeners, changes made by setProgress are not.
 */
public class JL_VerticalSeekBar extends View {
    /**
     * Top of the progress range; the bottom is 0. Both touch input and setProgress are clamped
     * into 0..MAX.
     */
    public static final int MAX = 24;

    public interface onProcessChangedListener {
        void onProcessChanged(int progress);
    }

    private int mProgress;
    private final List<onProcessChangedListener> mListeners = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb radius in pixels, which is 8 dp scaled by the screen density. Both ends of the
     * track are inset by this radius so the whole thumb stays inside the view.
     */
    private final float mThumbRadius;

    public JL_VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = 8 * getResources().getDisplayMetrics().density;
    }

    public void registerProcessChangedListener(onProcessChangedListener listener) {
        // Registering the same listener twice does nothing, so each change reaches a listener only
        // once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterProcessChangedListener(onProcessChangedListener listener) {
        mListeners.remove(listener);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped rather than rejected. For example, -3 becomes 0 and 30
        // becomes 24.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a parent such as a scrolling container from taking over the drag once it
                // has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                float track = getHeight() - 2 * mThumbRadius;
                // Distance from the lowest thumb centre up to the finger, as a share of the track,
                // scaled to MAX. For example, with height 100 and radius 8 the track is 84; a
                // touch at y=50 gives (100-8-50)/84*24 = 12, y=8 gives 24 and y=92 gives 0.
                int progress = Math.round((getHeight() - mThumbRadius - event.getY()) / track * MAX);
                progress = Math.max(0, Math.min(MAX, progress));
                if (progress != mProgress) {
                    setProgress(progress);
                    // The loop walks over a copy, so a listener may unregister itself during the
                    // callback without disturbing the iteration.
                    for (onProcessChangedListener listener : new ArrayList<>(mListeners)) {
                        listener.onProcessChanged(mProgress);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        // Inverse of the touch formula: with height 100, radius 8 and progress 12, y =
        // 100-8-84*12/24 = 50.
        float y = getHeight() - mThumbRadius - (getHeight() - 2 * mThumbRadius) * mProgress / MAX;
        mPaint.setStrokeWidth(mThumbRadius / 2);
        mPaint.setColor(Color.LTGRAY);
        // The part above the thumb is drawn grey; the part below it and the thumb itself are drawn
        // in the second colour.
        canvas.drawLine(x, mThumbRadius, x, y, mPaint);
        mPaint.setColor(Color.rgb(0x2e, 0xb8, 0x5c));
        canvas.drawLine(x, y, x, getHeight() - mThumbRadius, mPaint);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
    }
}
