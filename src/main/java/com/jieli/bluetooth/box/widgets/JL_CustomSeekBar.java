/*
 * A SeekBar subclass that adds no behaviour; the two-argument constructor passes the platform
 * seekBarStyle so XML-inflated instances get the standard look.
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class JL_CustomSeekBar extends SeekBar {
    public JL_CustomSeekBar(Context context) {
        super(context);
    }

    public JL_CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public JL_CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
