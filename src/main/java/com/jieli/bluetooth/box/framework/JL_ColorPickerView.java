/*
 * A color picker view that draws a hue ring, a row of fixed color squares below it and a round
 * swatch showing the picked color. onMeasure derives all geometry from the measured size and
 * onDraw paints it from those fields, so drawing relies on a measure pass having run first.
 * Touches inside the ring interpolate a hue from the touch angle and place a marker; touches on a
 * square take that square's color. Both update the swatch paint, which is the single store of the
 * current color, and the listener receives it throttled during drags and always on release.
 */
package com.jieli.bluetooth.box.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JL_ColorPickerView extends AppCompatImageView {
    private static final String TAG = "JL_ColorPickerView";

    /**
     * Bounds of the square strip; each square is mColorSquareLength wide and tall.
     */
    private float mColorSquareLeft, mColorSquareTop, mColorSquareRight, mColorSquareDown, mColorSquareLength;
    private int[] mSquareColors, mCircleColors;
    /**
     * Ring center and radius, plus the marker's radius and its last touch position in view
     * coordinates.
     */
    private float mCircleColorsX, mCircleColorsY, mCircleColorsRadius, mSelectRadius, mSelectX, mSelectY;
    /**
     * Center and radius of the swatch that previews the picked color.
     */
    private float mSelectedColorRadius, mSelectedColorRadiusX, mSelectedColorRadiusY;
    private Paint mSelectedColorPaint, mCircleColorsPaint, mSelectPaint;
    private Paint[] mSquareColorsPaint;
    private int mWidth, mHeight;
    private OnColorPickerListener mColorPickerListener;
    /**
     * Time of the last listener report, used to limit drag reports to one per 200 ms.
     */
    private long mLastMoveTime;

    public JL_ColorPickerView(Context context) {
        super(context);
        init();
    }

    public JL_ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化
     */
    public void init() {
        // Red appears at both ends so the sweep closes without a visible seam, and interpolation
        // has six equal segments.
        mCircleColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        // The gradient is centered at (0, 0), so onDraw must translate the canvas to the ring
        // center before drawing the ring.
        Shader shader = new SweepGradient(0, 0, mCircleColors, null);      //创建一个扫描Shader

        mCircleColorsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleColorsPaint.setShader(shader);
        mCircleColorsPaint.setStyle(Paint.Style.FILL);

        mSelectPaint = new Paint();
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setStrokeWidth(3);
        mSelectPaint.setAntiAlias(true);

        mSelectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedColorPaint.setColor(Color.TRANSPARENT);
        mSelectedColorPaint.setStrokeWidth(5);

        // Colors of the strip, one square each, in the same order as mSquareColorsPaint.
        mSquareColors = new int[]{0xffFF0000, 0xffFF9800, 0xffFFFF00, 0xff00FF00, 0xff00FFFF, 0xff0000FF, 0xff8B00FF};
        mSquareColorsPaint = new Paint[mSquareColors.length];

        for (int i = 0; i < mSquareColors.length; i++) {
            mSquareColorsPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSquareColorsPaint[i].setColor(mSquareColors[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Geometry scales with the spec sizes. For example, width 600 and height 400 give ring
        // radius 140, center (300, 160) and marker radius 7.
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        mCircleColorsRadius = mHeight * 0.35F;
        mCircleColorsX = mWidth * 0.5F;
        mCircleColorsY = mHeight * 0.05F + mCircleColorsRadius;
        mSelectRadius = mCircleColorsRadius * 0.05F;

        float space = mHeight * 0.075F;

        mColorSquareLength = mHeight * 0.15F;
        // The strip sits below the top margin, the ring diameter and one gap; with height 400 that
        // is 20 + 280 + 30 = 330, and it ends at 390.
        mColorSquareTop = mCircleColorsRadius * 2 + mHeight * 0.05F + space;
        mColorSquareDown = mColorSquareTop + mColorSquareLength;
        // Centers the strip: with width 600 and height 400, seven 60-pixel squares run from 90 to
        // 510.
        mColorSquareLeft = mWidth * 0.5F - (mSquareColors.length * (mColorSquareLength / 2));
        mColorSquareRight = mColorSquareLeft + mSquareColors.length * mColorSquareLength;

        mSelectedColorRadius = mCircleColorsRadius * 0.2F;
        mSelectedColorRadiusX = mCircleColorsX + mCircleColorsRadius;
        // With height 400 the swatch sits at x 440 and y = 160 + 140 + 15 − 19600 / 620 ≈ 283.4,
        // right of the ring and above the strip.
        mSelectedColorRadiusY = mCircleColorsY + mCircleColorsRadius + space / 2
                - mCircleColorsRadius * mCircleColorsRadius / ((mCircleColorsRadius * 2 + space) * 2);
    }

    @SuppressLint("DrawAllocation")
    @Override
    @Nullable
    protected void onDraw(Canvas canvas) {
        try {
            for (int i = 0; i < mSquareColors.length; i++) {
                canvas.drawRect(mColorSquareLeft + mColorSquareLength * i, mColorSquareTop,
                        mColorSquareLeft + mColorSquareLength * (i + 1), mColorSquareDown, mSquareColorsPaint[i]);
            }

            float radius = mCircleColorsRadius;

            canvas.translate(mCircleColorsX, mCircleColorsY);       //将画纸坐标系移动到色环中心

            canvas.drawOval(new RectF(-radius, -radius, radius, radius), mCircleColorsPaint);    //绘制色环

            // Undoes the ring translation so the next translation starts from view coordinates
            // again.
            canvas.translate(-mCircleColorsX, -mCircleColorsY);
            canvas.translate(mSelectedColorRadiusX, mSelectedColorRadiusY);

            canvas.drawOval(new RectF(-mSelectedColorRadius, -mSelectedColorRadius, mSelectedColorRadius, mSelectedColorRadius), mSelectedColorPaint);

            canvas.translate(-mSelectedColorRadiusX, -mSelectedColorRadiusY);

            // The marker is drawn only when both coordinates are nonzero, so nothing appears
            // before the first touch inside the ring.
            if (0 != mSelectX && 0 != mSelectY) {
                canvas.translate(mSelectX, mSelectY);
                canvas.drawOval(new RectF(-mSelectRadius, -mSelectRadius, mSelectRadius, mSelectRadius), mSelectPaint);
                canvas.translate(-mSelectX, -mSelectY);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asks every parent not to intercept before the event is handled, so scrolling containers
        // do not steal a drag that starts here.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Touch position relative to the ring center, matching the coordinate system the sweep
        // gradient was drawn in.
        float ccX = x - mCircleColorsX;
        float ccY = y - mCircleColorsY;

        boolean isHandleEvent;
        if (isInCircleColors(ccX, ccY)) {
            // atan2 in screen coordinates turns clockwise like the gradient. A touch straight
            // below the center gives π/2, unit 0.25, which lands halfway between magenta and blue.
            double angle = (float) Math.atan2(ccY, ccX);
            float unit = (float) (angle / (2 * Math.PI));
            if (unit < 0) {
                unit += 1;
            }
            mSelectX = x;
            mSelectY = y;
            mSelectedColorPaint.setColor(interpCircleColor(mCircleColors, unit));
            invalidate();
            isHandleEvent = true;
        } else {
            boolean isInColorSquare = false;
            for (int i = 0; i < mSquareColors.length; i++) {
                // Strict comparisons mean a touch exactly on a square's edge, or on the strip
                // border, selects nothing.
                if (mColorSquareLeft + i * mColorSquareLength < x && x < mColorSquareLeft + mColorSquareLength * (i + 1)
                        && mColorSquareTop < y && y < mColorSquareDown) {
                    mSelectedColorPaint.setColor(mSquareColors[i]);
                    invalidate();
                    isInColorSquare = true;
                    break;
                }
            }
            isHandleEvent = isInColorSquare;
        }
        // Outside the ring and strip the parent may intercept again; the event is still consumed
        // and the listener is not called.
        if (!isHandleEvent) {
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMoveTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // The swatch updates on every move, but the listener is told at most once per 200
                // ms.
                if (200 < (System.currentTimeMillis() - mLastMoveTime)) {
                    mLastMoveTime = System.currentTimeMillis();
                    if (null != mColorPickerListener) {
                        mColorPickerListener.onColorChanged(mSelectedColorPaint.getColor());
                    }
                }
                break;
            // Release always reports, so the listener ends with the final color even when the last
            // moves were throttled.
            case MotionEvent.ACTION_UP:
                if (null != mColorPickerListener) {
                    mColorPickerListener.onColorChanged(mSelectedColorPaint.getColor());
                }
                break;
            default:
                break;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * 颜色选择监听器
     */
    public interface OnColorPickerListener {
        /**
         * 当选择的颜色发生了改变时触发
         *
         * @param color 选择的颜色值
         */
        void onColorChanged(int color);
    }

    /**
     * 设置颜色选择监听器
     *
     * @param l 颜色选择监听器
     */
    public void setColorPickerListener(OnColorPickerListener l) {
        mColorPickerListener = l;
    }


    /**
     * 设置所选颜色
     *
     * @param c 被设置的新颜色
     */
    public void setSelectedColor(int c) {
        mSelectedColorPaint.setColor(c);
        invalidate();
    }


    /**
     * 根据颜色a,b根据情况average返回一种过渡颜色
     *
     * @param a colors里面相邻的两种颜色a
     * @param b colors里面相邻的两种颜色b
     * @param p 过渡颜色的所占比例
     */
    private int ave(int a, int b, float p) {
        // Per-channel linear blend with rounding: ave(255, 0, 0.5) = 255 + round(−127.5) = 128.
        return a + Math.round(p * (b - a));
    }

    /**
     * 据unit在colors中的位置来返回当前color
     */
    private int interpCircleColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // unit 0.25 with seven colors gives p = 1.5, so i = 1 and the fraction 0.5 blends colors 1
        // and 2; magenta and blue give argb(255, 128, 0, 255).
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;
        //now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i + 1];

        //ave颜色
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    private boolean isInCircleColors(float ccX, float ccY) {
        float radius = mCircleColorsRadius;
        // Compares squared distances to skip a square root; points exactly on the rim count as
        // outside.
        return (ccX * ccX + ccY * ccY) < (radius * radius);
    }
}
