/*
 * Binds a list of AlarmBean objects into RecyclerView rows. Each row shows the time as two-digit
 * hour and minute, the name, and the repeat days picked from a string array by the bits of the
 * week mask. Toggling the switch writes the new state into the bean before telling the state
 * listener, and tapping the row hands the bean to the click listener; either listener may be null.
 * The list is held by reference, so changes the caller makes to it need a notify call before they
 * show.
 */
package com.jieli.bluetooth.box.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.bean.AlarmBean;

import java.util.List;
import java.util.Locale;

/**
 * The alarm list: time, name and repeat days of each alarm, with an on/off switch per row.
 */
public class JL_AlarmAdapter extends RecyclerView.Adapter<JL_AlarmAdapter.ViewHolder> {
    /**
     * Shared with the caller, not copied; a null list counts as empty.
     */
    private List<AlarmBean> mAlarms;
    private AlarmClickListener mAlarmClickListener;
    private AlarmStateChangeListener mAlarmStateChangeListener;

    public interface AlarmClickListener {
        void onClick(AlarmBean bean);
    }

    public interface AlarmStateChangeListener {
        void onAlarmChange(AlarmBean bean, boolean isOn);
    }

    public JL_AlarmAdapter(List<AlarmBean> alarms) {
        mAlarms = alarms;
    }

    public void setAlarmClickListener(AlarmClickListener listener) {
        mAlarmClickListener = listener;
    }

    public void setAlarmStateChangeListener(AlarmStateChangeListener listener) {
        mAlarmStateChangeListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_alarm_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AlarmBean bean = mAlarms.get(position);
        // An alarm at hour 7, minute 5 shows as "07:05".
        holder.mTime.setText(String.format(Locale.getDefault(), "%02d:%02d", bean.getHour(), bean.getMin()));
        holder.mName.setText(bean.getName());
        String[] days = holder.itemView.getResources().getStringArray(R.array.alarm_week_days);
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            // Bit i of the week mask selects day i of the array: a mask of 5 (binary 101) picks
            // days 0 and 2, and bits past the array's length are ignored.
            if (0 != (bean.getWeek() & (1 << i))) {
                week.append(days[i]).append(' ');
            }
        }
        holder.mWeek.setText(week.toString().trim());
        // The listener is cleared before the state is set, so binding a row reports no change.
        holder.mSwitch.setOnCheckedChangeListener(null);
        holder.mSwitch.setChecked(bean.isOn());
        holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The bean is updated first, so both the listener and later rebinds see the new
                // state.
                bean.setOn(isChecked);
                if (mAlarmStateChangeListener != null) {
                    mAlarmStateChangeListener.onAlarmChange(bean, isChecked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAlarmClickListener != null) {
                    mAlarmClickListener.onClick(bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAlarms == null ? 0 : mAlarms.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTime;
        TextView mName;
        TextView mWeek;
        CompoundButton mSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            mTime = (TextView) itemView.findViewById(R.id.tv_alarm_time);
            mName = (TextView) itemView.findViewById(R.id.tv_alarm_name);
            mWeek = (TextView) itemView.findViewById(R.id.tv_alarm_week);
            mSwitch = (CompoundButton) itemView.findViewById(R.id.sw_alarm);
        }
    }
}
