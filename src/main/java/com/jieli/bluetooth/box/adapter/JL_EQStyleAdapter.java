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
 * The equalizer's preset styles, each a picture and a name; the current one is highlighted.
 */
public class JL_EQStyleAdapter extends BaseAdapter {
    private Context mContext;
    private List<int[]> mStyles = new ArrayList<>();
    private int mCurrentEQ = -1;

    public JL_EQStyleAdapter(Context context) {
        mContext = context;
    }

    public void add(int nameRes, int drawableRes) {
        mStyles.add(new int[]{nameRes, drawableRes});
        notifyDataSetChanged();
    }

    public void setCurrentEQ(int index) {
        mCurrentEQ = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStyles.size();
    }

    @Override
    public Object getItem(int position) {
        return mStyles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_grid_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_grid_item)).setText(mStyles.get(position)[0]);
        ((ImageView) convertView.findViewById(R.id.iv_grid_item)).setImageResource(mStyles.get(position)[1]);
        convertView.setActivated(position == mCurrentEQ);
        return convertView;
    }
}
