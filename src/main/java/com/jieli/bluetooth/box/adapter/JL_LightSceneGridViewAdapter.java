/*
 * Feeds a grid from two parallel lists, names and drawable ids, which add() always grows together
 * so one index names one entry. setSelectedIndex stores a single marked index, and getView shows
 * only the row at that index as activated, so an index outside the list activates none. Both
 * mutators call notifyDataSetChanged so the grid rebinds its rows.
 */
package com.jieli.bluetooth.box.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The light scenes (and, as JL_EQStyleAdapter, the equalizer presets), each a picture and a name;
 * the selected one is highlighted, -1 selects none.
 */
public class JL_LightSceneGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mNames = new ArrayList<>();
    private List<Integer> mDrawables = new ArrayList<>();
    private int mSelectedIndex = -1;

    public JL_LightSceneGridViewAdapter(Context context) {
        mContext = context;
    }

    public void add(String name, int drawableRes) {
        mNames.add(name);
        mDrawables.add(drawableRes);
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public Object getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when the grid offers no recycled row; a recycled row is
            // refilled entirely by the lines below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_grid_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_grid_item)).setText(mNames.get(position));
        ((ImageView) convertView.findViewById(R.id.iv_grid_item)).setImageResource(mDrawables.get(position));
        // Set on every bind, true or false, so a recycled row never keeps the activated state of
        // the entry it showed before.
        convertView.setActivated(position == mSelectedIndex);
        return convertView;
    }
}
