/*
 * Drives a Bluetooth light through JL_BluetoothRcsp with a master switch, white and blink
 * switches, a color picker, a brightness bar, four blink-speed buttons and a blink-pattern
 * spinner. A user action sends a command, and when its respond callback reports result 0 the code
 * calls updateViews with the new mode: 0 off, 1 white, 2 color, 3 blink. Changes pushed by the
 * device arrive through jlBluetoothRcspCallback, which is registered in onCreateView and
 * unregistered in onDestroy, and redraw the same widgets. The click listeners are built in
 * onCreate and attached in onCreateView, so onCreate must run first. The getStateInfos() fields
 * are read when the view is built and written back by updateViews and the blink respond callback.
 */
package com.jieli.bluetooth.box.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.jieli.bluetooth.box.MainActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_ColorPickerView;
import com.jieli.bluetooth.box.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_LightControlFragment extends Fragment {

    private static final String TAG = JL_LightControlFragment.class.getSimpleName();
    private JL_BluetoothRcsp mJLBluetoothRcsp;
    private View mFragmentView;
    private JL_ColorPickerView mJLColorPickerView;
    SeekBar mBrightness;
    ToggleButton mMasterSwitch;
    private View.OnClickListener mMasterSwitchListener;
    ToggleButton mWhiteLightSwitch;
    private View.OnClickListener mWhiteLightSwitchListener;
    ToggleButton mColorBlinkSwitch;
    private View.OnClickListener mColorBlinkSwitchListener;
    Spinner mColorBlinkMode;
    private ArrayAdapter<CharSequence> mColorBlinkModeAdapter;

    /**
     * Last color picked or reported by the device, red by default; turning white or blink off
     * falls back to color mode with this value.
     */
    private int mColor = Color.RED;
    /**
     * Speed part of the effects byte, kept in bits 6-7 (192 quick, 128 slow, 64 slower, 0 music);
     * it is OR'ed with the spinner position plus one, which goes in the low six bits.
     */
    int mBlinkMode = 0;
    /**
     * The device reports each channel in its own callback, so the three channels are kept
     * separately and mColor is rebuilt from all three each time one changes.
     */
    private int mRed;
    private int mGreen;
    private int mBlue;

    Button mButtonQuick, mButtonSlow, mButtonSlower, mButtonMusic;


    private View.OnClickListener mBlinkModeClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if (null == mJLBluetoothRcsp) {
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }
        mMasterSwitchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lightMode 0 means the light is off, so a click turns white light on. Any other
                // mode sends lightOff, and the views switch to mode 0 only when the result is 0.
                if (mJLBluetoothRcsp.getStateInfos().lightMode == 0) {
                    sendWhiteLightCommand(true);
                } else {
                    mJLBluetoothRcsp.lightOff(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int result, int value) {
                            if (0 == result) {
                                updateViews(0);
                            }
                        }
                    });
                }
            }
        };
        mWhiteLightSwitchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the current mode is not white, white is switched on; if it already is white,
                // sendWhiteLightCommand(false) falls back to color mode using mColor.
                sendWhiteLightCommand(1 != mJLBluetoothRcsp.getCurrentLightMode());
            }
        };
        mColorBlinkSwitchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle for blink mode 3: leaving blink falls back to color mode with
                // mColor.
                sendColorBlinkCommand(3 != mJLBluetoothRcsp.getCurrentLightMode());
            }
        };
        mBlinkModeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four buttons are reset first so that only the clicked one ends up
                // highlighted.
                mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
                mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
                mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
                mButtonMusic.setBackgroundResource(R.drawable.default_ficker);

                switch (v.getId()) {
                    case R.id.quick: {
                        // 192 is 0xC0, speed value 3 in bits 6-7, which updateBlinkMode maps back
                        // to the quick button.
                        mBlinkMode = 192;
                        mButtonQuick.setBackgroundResource(R.drawable.selected);
                        break;
                    }
                    case R.id.slow: {
                        mBlinkMode = 128;
                        mButtonSlow.setBackgroundResource(R.drawable.selected);
                        break;
                    }
                    case R.id.slower: {
                        mBlinkMode = 64;
                        mButtonSlower.setBackgroundResource(R.drawable.selected);
                        break;
                    }
                    case R.id.music: {
                        mBlinkMode = 0;
                        mButtonMusic.setBackgroundResource(R.drawable.selected);
                        break;
                    }
                }
                // Every speed click sends a blink command, so choosing a speed also switches the
                // light into blink mode.
                sendColorBlinkCommand(true);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_light_control, container, false);
        mJLColorPickerView = mFragmentView.findViewById(R.id.id_color_picker);
        mJLColorPickerView.setBackgroundColor(Color.TRANSPARENT);
        // Each color change is sent straight away through sendColorLightCommand, which first
        // clears the command cache.
        mJLColorPickerView.setColorPickerListener(new JL_ColorPickerView.OnColorPickerListener() {
            @Override
            public void onColorChanged(int color) {

                mColor = color;
                sendColorLightCommand(color);
            }
        });

        // The stored RGB is loaded only in color mode. In other modes the picker keeps its default
        // and mRed, mGreen and mBlue stay 0 until the device reports channels.
        if (mJLBluetoothRcsp.getStateInfos().lightMode == 2) {
            mRed = mJLBluetoothRcsp.getStateInfos().red;
            mBlue = mJLBluetoothRcsp.getStateInfos().blue;
            mGreen = mJLBluetoothRcsp.getStateInfos().green;
            mColor = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColor);
        }
        mBrightness = mFragmentView.findViewById(R.id.sb_lightness);
        // The range 0-100 matches the range the device reports in onDeviceLightModeBrightCallback.
        mBrightness.setMax(100);
        mBrightness.setProgress(mJLBluetoothRcsp.getStateInfos().lightBright);
        mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is sent only when the finger lifts, not on each progress step. No
                // response handler is given, so the result does not change the UI.
                int progress = seekBar.getProgress();
                mJLBluetoothRcsp.setLightBrightness(progress, null);

            }
        });
        mMasterSwitch = mFragmentView.findViewById(R.id.master_switch);

        mMasterSwitch.setOnClickListener(mMasterSwitchListener);
        mWhiteLightSwitch = mFragmentView.findViewById(R.id.white_light_switch);
        mWhiteLightSwitch.setOnClickListener(mWhiteLightSwitchListener);
        mColorBlinkSwitch = mFragmentView.findViewById(R.id.color_swicth);
        mColorBlinkSwitch.setOnClickListener(mColorBlinkSwitchListener);

        mColorBlinkMode = mFragmentView.findViewById(R.id.color_blink_mode);
        // Spinner position i stands for pattern value i+1 in the low six bits of the effects byte.
        mColorBlinkModeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.lights, R.layout.layout_spinner);
        mColorBlinkModeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mColorBlinkMode.setAdapter(mColorBlinkModeAdapter);
        mButtonQuick = mFragmentView.findViewById(R.id.quick);
        mButtonSlow = mFragmentView.findViewById(R.id.slow);
        mButtonSlower = mFragmentView.findViewById(R.id.slower);
        mButtonMusic = mFragmentView.findViewById(R.id.music);

        mButtonQuick.setOnClickListener(mBlinkModeClickListener);
        mButtonSlow.setOnClickListener(mBlinkModeClickListener);
        mButtonSlower.setOnClickListener(mBlinkModeClickListener);
        mButtonMusic.setOnClickListener(mBlinkModeClickListener);

        mColorBlinkMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.e(TAG, "onItemSelected: " + position);
                // The first selection comes from the initial layout, not from the user
                if (null == mColorBlinkMode.getTag()) {
                    // The tag marks the first selection as consumed, so later selections are
                    // treated as user changes.
                    mColorBlinkMode.setTag("init");
                    return;
                }
                // A command is sent only when the selected position differs from the device's
                // stored pattern. This stops setSelection in updateBlinkMode from echoing a device
                // value back: with lightEffects 0x83 the low bits are 3, so position 2 matches and
                // nothing is sent.
                if ((((mJLBluetoothRcsp.getStateInfos().lightEffects) & 0x3f) != position + 1) ){
                    sendColorBlinkCommand(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 0xc0 keeps only the speed bits; for example, 0x83 gives 0x80, slow.
        mBlinkMode = mJLBluetoothRcsp.getStateInfos().lightEffects & 0xc0;
        updateBlinkMode(mJLBluetoothRcsp.getStateInfos().lightEffects);
        // Registered only after every widget has been found, because each callback writes straight
        // into these widgets.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        mFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e(JL_LightFragment.class.getSimpleName(), "onTouch: ");
                return false;
            }
        });
        // Draws the switches, the picker and the brightness state from the mode stored on the
        // device object.
        updateViews(mJLBluetoothRcsp.getStateInfos().lightMode);
        return mFragmentView;
    }


    /**
     * Sets the checked state and the matching on/off drawable. For the master switch it also
     * passes the state on to the small window and the top-right icon.
     */
    void setSwitchStatus(ToggleButton toggleButton, boolean state) {
        toggleButton.setChecked(state);
        if (mMasterSwitch == toggleButton) {
            enableLightState(state);
        }
        if (state) {
            toggleButton.setBackgroundResource(R.drawable.small_bt_on);
        } else {
            toggleButton.setBackgroundResource(R.drawable.small_bt_off);
        }
    }

    private void enableLightState(boolean state) {
        JL_SmallWindowManager.setLightEnabled(state);
        // The top-right icon is updated only when the host is a MainActivity that contains that
        // view.
        if (getActivity() != null && (getActivity() instanceof MainActivity)) {
            ImageView imageView = getActivity().findViewById(R.id.iv_top_right);
            if (imageView != null) {
                imageView.setSelected(state);
            }
        }
    }
    void updateViews(int mode) {
        // Returns early while the spinner is still null, that is before onCreateView has run, so
        // responses or device callbacks arriving that early change nothing on screen.
        if (null == mJLBluetoothRcsp
                || null == mColorBlinkMode) {
            return;
        }

        // The new mode is written back to the shared state, so the master switch listener and
        // later reads see it.
        mJLBluetoothRcsp.getStateInfos().lightMode = mode;
        setBrightEnable(mode);
        // The speed highlights stay visible only in blink mode.
        if (3 != mode) {
            mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
            mButtonMusic.setBackgroundResource(R.drawable.default_ficker);
        }
        if (0 == mode) {
            setSwitchStatus(mMasterSwitch, false);
            setSwitchStatus(mWhiteLightSwitch, false);
            setSwitchStatus(mColorBlinkSwitch, false);
            mJLColorPickerView.setSelectedColor(0);

        } else {
            setSwitchStatus(mMasterSwitch, true);
            switch (mode) {
                case 2: {
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    mJLColorPickerView.setSelectedColor(mColor);
                    break;
                }
                case 1: {
                    setSwitchStatus(mWhiteLightSwitch, true);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    mJLColorPickerView.setSelectedColor(0);
                    break;
                }
                case 3: {
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, true);
                    mJLColorPickerView.setSelectedColor(0);
                    break;
                }
                // Any other nonzero mode shows the master switch on, with the white and blink
                // switches off and no color selected.
                default: {
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    setSwitchStatus(mMasterSwitch, true);
                    mJLColorPickerView.setSelectedColor(0);
                    break;
                }
            }

        }


    }
    void updateBlinkMode(int mode){
        mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
        mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
        mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
        mButtonMusic.setBackgroundResource(R.drawable.default_ficker);

        // Bits 6-7 select the speed button; for example, 0x83 >> 6 is 2, which highlights slow.
        int index = (((mode) >> 6) & 0xff);
        switch (index) {
            case 3: {
                mButtonQuick.setBackgroundResource(R.drawable.selected);
                break;
            }
            case 2: {
                mButtonSlow.setBackgroundResource(R.drawable.selected);
                break;
            }
            case 1: {
                mButtonSlower.setBackgroundResource(R.drawable.selected);
                break;
            }
            case 0: {
                mButtonMusic.setBackgroundResource(R.drawable.selected);
                break;
            }
        }

        // The low six bits minus one give the spinner position. A value of 0 gives -1, and values
        // past the item count are ignored, so the selection is left as it is in those cases.
        index = ((mode) & 0x3f) - 1;
        if (index >= 0 && index < mColorBlinkMode.getCount()) {
            mColorBlinkMode.setSelection(index);
        }
    }

    /**
     * Each handler copies one piece of device-pushed state into the widgets.
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onDeviceLightModeCallback(int mode) {
            // 灯模式改变回调
            Log.e(TAG, "onDeviceLightModeCallback-------->" + mode);
            updateViews(mode);
        }

        @Override
        public void onDeviceLightModeBrightCallback(int brightness) {
            //灯亮度模式改变回调
            //int brightness 亮度 0 ～ 100
            mBrightness.setProgress(brightness);
        }

        @Override
        public void onDeviceLightModeEffectsCallback(int effects) {
            //灯效果模式改变回调
            //int effects 灯效果数值  提供bit位解析 --> 0 ~ 5 模式数值 eg : 1 2 3 4 5 6 ......
            //					   --> 6 ~ 7 模式变化速度 eg : 0 音乐 1 极慢 2 慢速 3 快速
            updateBlinkMode(effects);
        }

        @Override
        public void onDeviceLightColorRedCallback(int red) {

            //设备端灯颜色红色改变回调
            // int red:		红数值 0~255
            mRed = red;
            // The color is rebuilt from all three stored channels, so the picker shows the latest
            // value reported for each channel.
            mColor = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColor);
        }

        @Override
        public void onDeviceLightColorGreenCallback(int green) {
            //设备端灯颜色绿色改变回调
            // int green:		绿数值 0~255
            mGreen = green;
            mColor = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColor);
        }

        @Override
        public void onDeviceLightColorBlueCallback(int blue) {
            //设备端灯颜色蓝色改变回调
            // int blue:		蓝色数值 0~255
            mBlue = blue;
            mColor = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColor);
        }

    };
    private void setBrightEnable(int mode) {
        // Brightness is disabled when the light is off or the high byte of the mode is all ones.
        // For example, 0xff01 disables it and 2 enables it.
        if (0xff00 == (mode & 0xff00) || 0 == mode) {
            mBrightness.setEnabled(false);
        } else {
            mBrightness.setEnabled(true);
        }
    }

    private int sendWhiteLightCommand(boolean enable) {
        if (enable) {
            // White is sent at level 255, and the views move to mode 1 only when the result is 0.
            return mJLBluetoothRcsp.setLightWhite(255, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int result, int value) {
                    if (0 == result) {
                        updateViews(1);
                    }
                }
            });
        } else {
            return sendColorLightCommand(mColor);
        }
    }

    private int sendColorBlinkCommand(boolean enable) {
        if (enable) {
            // The payload is speed bits OR pattern number; for example, mBlinkMode 128 with
            // spinner position 2 gives 128|3 = 0x83.
            return mJLBluetoothRcsp.setLightColorBlink(mBlinkMode | (mColorBlinkMode.getSelectedItemPosition() + 1),
                    new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int result, int value) {
                            if (0 == result) {
                                updateViews(3);
                                // Only the speed bits are passed, so the low six bits are 0 and
                                // index becomes -1: the buttons are redrawn but the spinner is
                                // left alone. The stored lightEffects is then updated so the
                                // spinner's comparison matches the sent value.
                                updateBlinkMode(mBlinkMode);
                                mJLBluetoothRcsp.getStateInfos().lightEffects = mBlinkMode| (mColorBlinkMode.getSelectedItemPosition() + 1);
                            }
                        }
                    });
        } else {
            return sendColorLightCommand(mColor);
        }
    }

    private int sendColorLightCommand(int r, int g, int b) {
        // The command cache is cleared before every color command, including those sent when white
        // or blink is switched off.
        mJLBluetoothRcsp.cleanCommandCache();
        return mJLBluetoothRcsp.setLightColor(r, g, b, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int result, int value) {

                if (0 == result) {
                    updateViews(2);
                }
            }
        });
    }

    private int sendColorLightCommand(int color) {

        // Splits the ARGB int into its 8-bit red, green and blue channels; alpha is not sent.
        return sendColorLightCommand(Color.red(color), Color.green(color), Color.blue(color));
    }
}
