/*
 * Builds the alarm editing page: three wheel pickers for hour, minute and AM/PM, and four buttons
 * that open dialogs for name, repeat days, sound and deletion. One click listener dispatches by
 * comparing the clicked view's id with each button's id. Each dialog is built on first use, kept
 * in a field and reused; a show call does nothing when its dialog is already showing, and each
 * hide method dismisses only a dialog that exists and is showing. onDestroyView calls all four
 * hide methods before the view is torn down.
 */
package com.jieli.bluetooth.box.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jieli.bluetooth.box.R;
import com.jieli.jl_dialog.Jl_Dialog;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class JL_AlarmSettingFragment extends Fragment {
    private String tag = this.getClass().getSimpleName();

    private View mFragmentView;

    private Button btnName;
    private Button btnRepeat;
    private Button btnSound;
    private Button btnDelete;

    private Jl_Dialog namedDialog;
    private Jl_Dialog repeatDialog;
    private Jl_Dialog soundDialog;
    private Jl_Dialog delDialog;

    private WheelView wvHour;
    private WheelView wvMin;
    private WheelView wvUnit;


    /**
     * The button fields are read at click time; they are assigned in initClickEvent before this
     * listener is attached, so they are set whenever it fires.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches by id, so each button needs a distinct id in the layout for the branches to
            // stay apart.
            if(v.getId() == btnName.getId()){
                //名字
                showNamedDialog();
            } else if (v.getId() == btnRepeat.getId()) {
                //重复
                showRepeatDialog();
            } else if (v.getId() == btnSound.getId()) {
                //声音
                showSoundDialog();
            } else if (v.getId() == btnDelete.getId()) {
                //闹钟删除
                showDelDialog();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_alarm_setting, container, false);

        // Both init methods look views up in mFragmentView, so the layout must be inflated first.
        initWheelView();

        initClickEvent();
        return mFragmentView;
    }

    /**
     * 按键监听事件绑定
     */
    private void initClickEvent() {

        btnName = (Button) mFragmentView.findViewById(R.id.btn_alarm_name);
        btnRepeat = (Button) mFragmentView.findViewById(R.id.btn_alarm_repeat);
        btnSound = (Button) mFragmentView.findViewById(R.id.btn_alarm_sound);
        btnDelete = (Button) mFragmentView.findViewById(R.id.btn_alarm_delete);

        btnName.setOnClickListener(mOnClickListener);
        btnRepeat.setOnClickListener(mOnClickListener);
        btnSound.setOnClickListener(mOnClickListener);
        btnDelete.setOnClickListener(mOnClickListener);

    }

    /**
     * 滚轮控件初始化
     */
    private void initWheelView() {
        wvHour = (WheelView) mFragmentView.findViewById(R.id.wv_hour);
        wvMin = (WheelView) mFragmentView.findViewById(R.id.wv_min);
        wvUnit = (WheelView) mFragmentView.findViewById(R.id.wv_unit);

        List<String> listMin = new ArrayList<String>();
        List<String> listHour = new ArrayList<String>();
        List<String> listUnit = new ArrayList<String>();

        // Minute labels are zero-padded to two digits, for example 5 becomes "05", giving "00" to
        // "59".
        for (int i = 0; i < 60; i++) {
            listMin.add(String.format("%02d", i));
        }

        // Hour labels run "00" to "23", a 24-hour range, shown next to a separate AM/PM wheel.
        for (int i = 0; i < 24; i++) {
            listHour.add(String.format("%02d",i));
        }
        listUnit.add("AM");
        listUnit.add("PM");

        // One style object is shared by all three wheels, so a change here affects each of them.
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.textColor = Color.GRAY;
        style.selectedTextColor = getContext().getResources().getColor(R.color.bg_top_bar);
        style.textSize = 24;
        style.selectedTextZoom = 1.4f;
        style.holoBorderColor = getContext().getResources().getColor(R.color.alarm_line);

        wvHour.setStyle(style);
        // Three rows are visible at once on each wheel.
        wvHour.setWheelSize(3);
        wvHour.setWheelData(listHour);
        wvHour.setSkin(WheelView.Skin.Holo);
        wvHour.setWheelAdapter(new ArrayWheelAdapter(getContext()));
        // Index 1 selects the second label, so the hour wheel starts at "01"; the minute wheel
        // below also starts at "01", and the unit wheel keeps its default selection.
        wvHour.setSelection(1);

        wvMin.setStyle(style);
        wvMin.setWheelSize(3);
        wvMin.setWheelData(listMin);
        wvMin.setSkin(WheelView.Skin.Holo);
        wvMin.setWheelAdapter(new ArrayWheelAdapter(getContext()));
        wvMin.setSelection(1);

        wvUnit.setStyle(style);
        wvUnit.setWheelSize(3);
        wvUnit.setWheelData(listUnit);
        wvUnit.setSkin(WheelView.Skin.Holo);
        wvUnit.setWheelAdapter(new ArrayWheelAdapter(getContext()));
    }

    /**
     * 闹钟命名对话框
     */
    private void showNamedDialog() {
        // The dialog is built once and reused, so the name typed last time is still in the field
        // when it reopens.
        if (namedDialog == null) {
            final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_alarm_named, null, false);
            // Captured by the OK listener, which reads the text at the moment the button is
            // pressed.
            final EditText etNamed = (EditText) contentView.findViewById(R.id.et_alarm_named);

            namedDialog = Jl_Dialog.builder()
                    .title(getString(R.string.alarm_name))
                    .contentLayoutView(contentView)
                    .left(getString(R.string.button_text_no))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            hideNamedDialog();
                        }
                    })
                    .right(getString(R.string.button_text_ok)+"\n\n\n")
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            // The entered name is only written to the log here.
                            Log.e(tag,"--------------alarm name------------"+etNamed.getText().toString());
                            hideNamedDialog();
                        }
                    })
                    .build();
        }
        // The isShow check keeps a second tap from showing the same dialog fragment again while it
        // is open.
        if (!namedDialog.isShow()) {
            namedDialog.show(getFragmentManager(), "named");
        }
    }

    private void hideNamedDialog() {
        if (namedDialog != null && namedDialog.isShow()) {
            namedDialog.dismiss();
        }
    }

    /**
     * 闹钟重复周期界面
     */
    private void showRepeatDialog() {
        if (repeatDialog == null) {
            final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_alarm_week, null, false);


            repeatDialog = Jl_Dialog.builder()
                    .title(getString(R.string.alarm_repeat))
                    .contentLayoutView(contentView)
                    .left(getString(R.string.button_text_no))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            hideRepeatDialog();
                        }
                    })
                    .right(getString(R.string.button_text_ok))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            // The inflated root is cast to LinearLayout. Only its direct children
                            // are scanned, so a CheckBox nested inside another layout would not be
                            // collected.
                            LinearLayout linearLayout = (LinearLayout) contentView;
                            List<CheckBox> list = new ArrayList<>();
                            for(int i=0;i<linearLayout.getChildCount();i++){
                                if(linearLayout.getChildAt(i) instanceof CheckBox){
                                    list.add((CheckBox) linearLayout.getChildAt(i));
                                }
                            }

                            hideRepeatDialog();
                        }
                    })
                    .build();
        }
        if (!repeatDialog.isShow()) {
            repeatDialog.show(getFragmentManager(), "named");
        }
    }

    private void hideRepeatDialog() {
        if (repeatDialog != null && repeatDialog.isShow()) {
            repeatDialog.dismiss();
        }
    }

    /**
     * 闹钟铃声对话框
     */
    private void showSoundDialog() {

    }

    private void hideSoundDialog() {
        if (soundDialog != null && soundDialog.isShow()) {
            soundDialog.dismiss();
        }
    }

    /**
     * 删除闹钟对话框
     */
    private void showDelDialog() {
        // Unlike the other dialogs, this one sets both a content text and a content layout, and
        // passes 0.6f to height.
        if (delDialog == null) {

            delDialog = Jl_Dialog.builder()
                    .title(getString(R.string.alarm_delete))
                    .left(getString(R.string.button_text_no))
                    .right(getString(R.string.button_text_ok))
                    .content(getString(R.string.alarm_delete_ask))
                    .contentLayoutRes(R.layout.layout_top_bar)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            hideDelDialog();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            hideDelDialog();
                        }
                    })
                    .height(0.6f)
                    .build();

        }
        if (!delDialog.isShow()) {
            delDialog.show(getFragmentManager(), "named");
        }
    }

    private void hideDelDialog() {
        if (delDialog != null && delDialog.isShow()) {
            delDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses open dialogs before super.onDestroyView so none stays attached once the view
        // is gone; each hide is a no-op for a dialog that was never built or is closed.
        hideNamedDialog();
        hideRepeatDialog();
        hideDelDialog();
        hideSoundDialog();
        super.onDestroyView();
    }
}
