/*
 * Clips its drawing to the largest circle centred in the view, and spins the whole view with an
 * ObjectAnimator on its rotation property.
 */
package com.jieli.bluetooth.box.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * An image drawn inside a circle, which can spin like a record while music plays.
 */
public class JL_CircleImageView extends ImageView {
    private final Path mClipPath = new Path();
    private ObjectAnimator mRotation;

    public JL_CircleImageView(Context context) {
        super(context);
    }

    public JL_CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClipPath.reset();
        // The radius is half the shorter side, e.g. a 200 by 120 view gets radius 60 centred at
        // (100, 60).
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from applying to anything drawn after this view.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * One turn every 10 s, from the angle where it last stopped.
     */
    public void startRotation() {
        // A running spin is left alone, so repeated calls never stack a second animator.
        if (mRotation != null && mRotation.isRunning()) {
            return;
        }
        // Starts from the current angle, so a spin stopped by cancel() resumes where it stopped.
        mRotation = ObjectAnimator.ofFloat(this, "rotation", getRotation(), getRotation() + 360f);
        mRotation.setDuration(10000);
        mRotation.setInterpolator(new LinearInterpolator());
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.start();
    }

    public void stopRotation() {
        if (mRotation != null) {
            // Cancel leaves the view at whatever angle it had reached.
            mRotation.cancel();
        }
    }
}
