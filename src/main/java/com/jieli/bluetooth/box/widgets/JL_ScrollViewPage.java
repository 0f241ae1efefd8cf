/*
 * Turns swiping off when bCanScroll is false: both touch hooks then return false without calling
 * ViewPager.
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class JL_ScrollViewPage extends ViewPager {
    private boolean bCanScroll = true;

    public JL_ScrollViewPage(Context context) {
        super(context);
    }

    public JL_ScrollViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        bCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips ViewPager entirely when disabled, so it never takes touches from its pages.
        return bCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return bCanScroll && super.onTouchEvent(ev);
    }
}
