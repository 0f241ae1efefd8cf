/*
 * Shows and drives the radio mode of a connected device over the RCSP link, using a scroll dial, a
 * frequency label, a play/pause button and a swipeable list of saved channels. User actions go out
 * as mJLBluetoothRcsp requests. Most UI changes come back either in the respond callbacks of those
 * requests or through jlBluetoothRcspCallback, which is registered in onCreate and removed in
 * onDestroy. Frequencies travel as integers in tenths of MHz and are divided by 10 for display.
 * Channels are numbered from 1 on the device and stored from 0 in ChannelListAdapter.
 * onCurrentFreqCallback writes to views, so it needs onCreateView to have run first.
 */
package com.jieli.bluetooth.box.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.box.JL_LightControlActivity;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.popwindow.JL_RadioPopWindow;
import com.jieli.bluetooth.box.widgets.JL_ScrollRadioView;
import com.jieli.bluetooth.box.widgets.JL_SwipeListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_RadioFragment extends JL_BTBoxModeFragment {
    private static final String TAG = "JL_RadioFragment";

    /**
     * Last frequency the device reported that fell within 875..1080, in tenths of MHz. Only
     * onCurrentFreqCallback sets it, and the long-press save sends this value as the frequency to
     * store.
     */
    int mCurrentFreqPoint;
    ImageButton mImageButtonStartStop;
    JL_SwipeListView mJLSwipeListViewChannelList;
    ImageView mImageButtonMore;
    JL_ScrollRadioView mJLScrollRadioViewCurrentFreq;
    TextView mTextViewCurrentFreq;
    TextView mBottomFreq;

    View mFragmentView;
    LayoutInflater mLayoutInflater;

    private JL_RadioPopWindow radioPopWindow;

    /**
     * Holds the dial value from the last finger release, in MHz.
     */
    float mValue;

    /**
     * Volume limit and level as pushed by the device. Both stay 0 until the first volume callbacks
     * arrive.
     */
    int mMaxVolume = 0;
    int mCurrentVolume = 0;

    /**
     * Set both by successful play/pause responses and by play-state commands from the device. The
     * start/stop button reads it to choose which request to send.
     */
    boolean mRadioStatusIsPlay;             //当前播放状态

    @Override
    public int setModeIndex(int modeIndex) {
        // The cast keeps only the low 8 bits of the index, so 258 becomes 2. The method returns 0
        // whatever happens.
        mJLBluetoothRcsp.setRadioModeIndex((byte) modeIndex);
        return 0;
    }

    @Override
    public String getInternalName() {
        return "radio.app";
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_radio;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_radio_selected;
    }

    @Override
    public int getModeNameId() {
        return R.string.radio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for ChannelListAdapter.getView, which inflates list rows with it, so rows can only
        // be built after this assignment.
        mLayoutInflater = inflater;

        mFragmentView = inflater.inflate(R.layout.fragment_radio, container, false);

        mTextViewCurrentFreq = (TextView) mFragmentView.findViewById(R.id.radio_current_frequency);
        // A long press shows a progress message and asks the device to store mCurrentFreqPoint in
        // a channel. Only a failure is reported here. JL_MessageBox.dismiss is called from
        // onDeviceCommand when a data-push command for this mode arrives.
        mTextViewCurrentFreq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                JL_MessageBox.showProcess(v, R.string.msg_save_channel);
                mJLBluetoothRcsp.radioSaveFreqToChannel(mCurrentFreqPoint, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int msg) {
                        if (status != 0) {
                            JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_failed_to_save_channel);
                        }
                    }
                });

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;

            }
        });

        mJLScrollRadioViewCurrentFreq = (JL_ScrollRadioView) mFragmentView.findViewById(R.id.radio_current_frequency_scroll);
        mJLScrollRadioViewCurrentFreq.setOnValueChangeListener(new JL_ScrollRadioView.OnValueChangeListener() {
            @Override
            public void onChange(JL_ScrollRadioView view, int position, float value) {

            }

            @Override
            public void onActionUp(float value) {
                //value  当前选中的频率(MHz)
                mValue = value;
                // The dial reports MHz as a float. Multiplying by 10 and casting truncates to
                // tenths, so 101.5 is sent as 1015.
                mJLBluetoothRcsp.radioSelectFreq((int )(value * 10), new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int msg) {
                        if (status == 0) {
                            // The label changes only on success, to the value this request
                            // selected.
                            mTextViewCurrentFreq.setText(String.valueOf(value));
                        }
                    }
                });

            }

            @Override
            public void onFling(float value) {

            }
        });

        mJLSwipeListViewChannelList = (JL_SwipeListView) mFragmentView.findViewById(R.id.channelList);

        // The adapter field is initialised with the fragment, before onCreateView, so it already
        // exists here. Its rows also depend on mLayoutInflater having been set above.
        mJLSwipeListViewChannelList.setAdapter(mChannelListAdapter);

        mImageButtonStartStop = (ImageButton) mFragmentView.findViewById(R.id.btnStartStop);
        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached flag decides which request is sent. The flag and the icon change only
                // when the response status is 0, so a failed request leaves both as they were.
                if (mRadioStatusIsPlay) {
                    mJLBluetoothRcsp.radioPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int msg) {
                            if (status == 0) {
                                mRadioStatusIsPlay = false;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                            }
                        }
                    });

                } else {
                    mJLBluetoothRcsp.radioPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int msg) {
                            if (status == 0) {
                                mRadioStatusIsPlay = true;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                            }
                        }
                    });
                }
            }
        });

        mBottomFreq = (TextView) mFragmentView.findViewById(R.id.current_radio);
        mImageButtonMore = (ImageView) mFragmentView.findViewById(R.id.more_icon);
        mImageButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop window is built on the first tap and reused on later taps. onDestroy
                // clears the reference.
                if(radioPopWindow == null){
                    radioPopWindow = new JL_RadioPopWindow(getActivity());
                 }
                showPopFromBottom(v,radioPopWindow);
           }
        });

        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate but the views are created in onCreateView. A play state that
        // arrives between the two is passed over.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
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
        radioPopWindow = null;
        // Removes the same callback instance that onCreate registered, so device pushes stop
        // reaching this fragment once it is destroyed.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    protected void initTopView() {
        super.initTopView();
    }

    /**
     * Created with the fragment, so channel-list and channel-select callbacks can fill it before
     * onCreateView. The list shows it only after onCreateView attaches it.
     */
    ChannelListAdapter mChannelListAdapter = new ChannelListAdapter();

    // 右边按钮点击逻辑
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JL_LightControlActivity.startActivity(getContext());
        }
    };

    /**
     * Receives device pushes for radio mode. Because it is registered in onCreate and removed in
     * onDestroy, it can run before the views exist.
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int max) {
            mMaxVolume = max;
        }

        @Override
        public void onCurrentVolumeCallback(int current) {
            mCurrentVolume = current;
        }

        @Override
        public void onCurrentChannelCallback(int currentChannel) {
            // The device numbers channels from 1, and setSelect shifts that to a 0-based row, so
            // channel 3 highlights row 2.
            mChannelListAdapter.setSelect(currentChannel);
        }

        @Override
        public void onCurrentFreqCallback(int currentFreq) {
            // Out-of-range values are dropped before any state or view changes, so the previous
            // frequency stays shown.
            if (currentFreq < 875 || currentFreq > 1080) {  //最低87.5MHz 最高108MHz
                return;
            }
            mCurrentFreqPoint = currentFreq;
            // For example, 1015 becomes 101.5 on the label and the dial and "101.5 MHz" on the
            // bottom line.
            mTextViewCurrentFreq.setText(String.valueOf(currentFreq / 10F));
            mJLScrollRadioViewCurrentFreq.setSelectedValue(currentFreq / 10F);
            mBottomFreq.setText(String.valueOf(currentFreq / 10F) + " MHz");
        }

        @Override
        public void onChannelListCallback(SparseIntArray channels) {
            // The list is rebuilt from scratch each time. For each i it reads key i+1, so keys
            // 1..size are expected, and SparseIntArray.get returns 0 for an absent key. Each add
            // calls notifyDataSetChanged, so n channels cause n+1 refreshes.
            mChannelListAdapter.clear();
            for (int i = 0; i < channels.size(); i++) {
                mChannelListAdapter.add(i+1, channels.get(i+1));
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] msg) {
            // A command is handled here only if its first byte is 0x01 and its second byte matches
            // the radio mode index. Every other command goes straight to the base callback.
            if (0x01 != command[0]) {
                return super.onDeviceCommand(command, msg);
            }

            if (mJLBluetoothRcsp.getRadioModeIndex() != command[1]) {            //判断是否为当前模式
                return super.onDeviceCommand(command, msg);

            }

            // Sub-type 0x03 carries play state in byte 3: 0x08 means playing (show the pause icon)
            // and 0x09 means paused. Any other value changes nothing, and so does any state before
            // the views exist.
            if (JL_BluetoothRcsp.JL_RADIO_COMMAND_CHANNEL_CONTROL == command[2] && null != mImageButtonStartStop) {
                switch (command[3]) {
                    case JL_BluetoothRcsp.JL_RADIO_PLAY:
                        mRadioStatusIsPlay = true;
                        mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                        break;
                    case JL_BluetoothRcsp.JL_RADIO_PAUSE:
                        mRadioStatusIsPlay = false;
                        mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                        break;
                }

            } else if (command[2] == JL_BluetoothRcsp.JL_RADIO_COMMAND_DATA_PUSH) {
                // Clears any JL_MessageBox progress message, such as the one shown by a channel
                // save or delete.
                JL_MessageBox.dismiss();
            }
            // Handled commands are passed on too, so the base callback sees every command.
            return super.onDeviceCommand(command, msg);
        }
    };


    /**
     * Holds saved channels as display strings keyed by 0-based position, while device channel
     * numbers are one higher. mCurrentSelected is -1 until a channel is selected, so no row is
     * highlighted at first. Each mutator calls notifyDataSetChanged so the list redraws.
     */
    class ChannelListAdapter extends BaseAdapter {
        int mCurrentSelected = -1;
        SparseArray<String> mChannels = new SparseArray<>();

        public void add(int channel, int freq) {
            // For example, add(3, 965) stores "96.5" under key 2.
            mChannels.put(channel-1, String.valueOf(freq / 10F));
            notifyDataSetChanged();
        }

        public void remove(int position) {
            // Takes a 1-based channel number, as add does, and not a list position.
            mChannels.remove(position-1);
            notifyDataSetChanged();
        }

        public void clear() {
            mChannels.clear();
            notifyDataSetChanged();
        }

        public void setSelect(int currentPosition) {
            mCurrentSelected = currentPosition-1;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count is the number of entries, but getView reads entries by position, so rows
            // line up with entries only when the keys run from 0 to count-1.
            return mChannels.size();
        }

        @Override
        public Object getItem(int position) {
            if (mChannels == null) {
                return null;
            }

            return mChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int thisPosition, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are inflated once, and their child views are cached in a ViewHolder kept as the
            // row's tag. Recycled rows reuse the holder and only rebind content and listeners
            // below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.layout_radio_channel_item, null);

                holder = new ViewHolder();
                holder.mChannel = (TextView) convertView
                        .findViewById(R.id.tv_radio_station_index);
                holder.mFreqPoint = (TextView) convertView
                        .findViewById(R.id.tv_radio_station_frequency);
                holder.mViewLeft = convertView.findViewById(R.id.item_left);
                holder.mViewRight = convertView.findViewById(R.id.item_right);
                holder.mViewRightImg = (ImageView) convertView.findViewById(R.id.item_right_img);
                holder.mSelected = (ImageView) convertView.findViewById(R.id.selected);
                //设置item左边的宽高
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                holder.mViewLeft.setLayoutParams(lp);
                //设置item右边的宽度
                lp = new LinearLayout.LayoutParams(
                        mJLSwipeListViewChannelList.getRightViewWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                holder.mViewRight.setLayoutParams(lp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row may have been highlighted before, so both branches set the background
            // and the selected state.
            if (mCurrentSelected == thisPosition) {
                convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_gray));
                holder.mSelected.setSelected(true);
            } else {
                convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                holder.mSelected.setSelected(false);
            }
            // The label is position+1 followed by a dot, so position 0 shows "1.", matching the
            // device's 1-based channel numbers.
            String channel = String.valueOf(thisPosition + 1) + ".";
            holder.mChannel.setText(channel);
            holder.mFreqPoint.setText(mChannels.get(thisPosition));

            // Listeners are replaced on each bind so that they capture this row's position. The
            // right-hand view asks the device to delete channel thisPosition+1 and reports only
            // failures. The adapter itself is not changed here.
            holder.mViewRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JL_MessageBox.showProcess(v, R.string.msg_delete_channel);
                    mJLBluetoothRcsp.radioRemoveChannel(thisPosition + 1, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int msg) {
                            if (status != 0) {
                                JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_failed_to_delete_channel);
                            }
                        }
                    });

                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the device for channel thisPosition+1 and highlights the row only after
                    // a 0 status.
                    mJLBluetoothRcsp.radioSelectChannel(thisPosition + 1, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int msg) {
                            if (status == 0) {
                                mChannelListAdapter.setSelect(thisPosition + 1);
                            }
                        }
                    });

                }
            });

            return convertView;
        }

        private final class ViewHolder {
            TextView mChannel = null;
            TextView mFreqPoint = null;
            ImageView mSelected;
            View mViewLeft;
            View mViewRight;
            ImageView mViewRightImg;
        }
    }


}
