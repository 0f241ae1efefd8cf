package com.jieli.bluetooth.box.adapter;

import android.content.Context;

/**
 * The equalizer's preset styles, each a picture and a name; the current one is highlighted.
 */
public class JL_EQStyleAdapter extends JL_LightSceneGridViewAdapter {
    private Context mContext;

    public JL_EQStyleAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public void add(int nameRes, int drawableRes) {
        // The name is resolved to text first, so the base adapter holds strings rather than
        // resource ids.
        add(mContext.getString(nameRes), drawableRes);
    }

    public void setCurrentEQ(int index) {
        setSelectedIndex(index);
    }
}
