package com.jieli.bluetooth.box.popwindow;

import android.content.Context;

import com.jieli.bluetooth.box.R;

/**
 * USB disk popup with only a volume slider, kept in step with device volume reports, as
 * JL_LineInPopWindow.
 */
public class JL_UDiskPopWindow extends JL_LineInPopWindow {

    public JL_UDiskPopWindow(Context context) {
        // Only the layout differs; all behaviour comes from JL_LineInPopWindow.
        super(context, R.layout.layout_udisk_pop_window);
    }
}
