/*
 * Shows alarms in a vertical RecyclerView driven by JL_AlarmAdapter. Each time the view is
 * created, a new list is built with two fixed AlarmBean entries (12:12, the same name, week byte
 * 0xff) and handed to a new adapter. The adapter reports item clicks and on/off toggles through
 * two listener interfaces, which are attached here after the adapter is set.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.adapter.JL_AlarmAdapter;
import com.jieli.bluetooth.box.bean.AlarmBean;

import java.util.ArrayList;
import java.util.List;

public class JL_AlarmListFragment extends Fragment {
    private String tag = this.getClass().getSimpleName();

    private View mFragmentView;

    private RecyclerView mRecyclerView;
    private JL_AlarmAdapter mJl_alarmAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_alarm_list, container, false);

        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.rc_alarm);

        List<AlarmBean> data = new ArrayList<>();
        AlarmBean bean = new AlarmBean();
        bean.setHour(12);
        bean.setMin(12);
        bean.setName("早上好");
        // 0xff sets all eight bits of the week byte; how those bits are read is up to AlarmBean
        // and the adapter.
        bean.setWeek((byte)0xff);
        data.add(bean);

        AlarmBean bean1 = new AlarmBean();
        bean1.setHour(12);
        bean1.setMin(12);
        bean1.setName("早上好");
        bean1.setWeek((byte)0xff);
        data.add(bean1);

        mJl_alarmAdapter = new JL_AlarmAdapter(data);

        // Vertical and not reversed, so the first entry appears at the top.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        mRecyclerView.setAdapter(mJl_alarmAdapter);

        // Receives the AlarmBean of the tapped row.
        mJl_alarmAdapter.setAlarmClickListener(new JL_AlarmAdapter.AlarmClickListener() {
            @Override
            public void onClick(AlarmBean bean) {

            }
        });

        // Receives the row's bean together with its new on or off state.
        mJl_alarmAdapter.setAlarmStateChangeListener(new JL_AlarmAdapter.AlarmStateChangeListener() {
            @Override
            public void onAlarmChange(AlarmBean bean, boolean isOn) {

            }
        });
        return mFragmentView;
    }




}
