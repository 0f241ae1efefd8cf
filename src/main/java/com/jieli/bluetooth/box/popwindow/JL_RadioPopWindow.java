package com.jieli.bluetooth.box.popwindow;

import android.content.Context;

import com.jieli.bluetooth.box.R;

/**
 * Radio popup with only a volume slider, kept in step with device volume reports, as
 * JL_LineInPopWindow.
 */
public class JL_RadioPopWindow extends JL_LineInPopWindow {

    public JL_RadioPopWindow(Context context) {
        // Only the layout differs; all behaviour comes from JL_LineInPopWindow.
        super(context, R.layout.layout_radio_pop_window);
    }
}
