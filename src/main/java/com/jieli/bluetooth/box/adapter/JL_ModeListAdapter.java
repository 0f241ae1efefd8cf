/*
 * Keeps two lists of mode fragments: every mode added by registerMode, and the subset made visible
 * by active, which the RecyclerView shows as icon and name rows. The selected row is tracked by
 * mCurrentIndex and mLastIndex, and setCurrentMode recolours the cached holders of the old and new
 * rows in place and notifies modeChangedListener. Modes must be registered before active can show
 * them, because active looks them up by internal name in the registered list only. Tapping a row
 * other than position 0 asks the device to switch first, and the selection moves only when the
 * device answers with error code 0.
 */
package com.jieli.bluetooth.box.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.box.Dbug;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.fragment.JL_BTBoxModeFragment;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JL_ModeListAdapter extends RecyclerView.Adapter<JL_ModeListAdapter.ViewHolder> {
    private static final String TAG = JL_ModeListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Every mode that getMode and active can find by internal name; registerMode keeps it free of
     * duplicates.
     */
    private List<JL_BTBoxModeFragment> mRegisteredModes = new ArrayList<JL_BTBoxModeFragment>();
    /**
     * Modes currently shown, in activation order; adapter positions index into this list.
     */
    private List<JL_BTBoxModeFragment> mModes = new ArrayList<JL_BTBoxModeFragment>();
    private LayoutInflater mLayoutInflater;

    private FragmentManager mFragmentManager;
    /**
     * Position of the selected row in mModes, or -1 until the first mode is activated.
     */
    private int mCurrentIndex = -1;
    /**
     * Position selected before the latest change; setCurrentMode returns early when the new
     * position equals it and passes it to the listener, so the first selection reports -1.
     */
    private int mLastIndex = -1;//避免刚进入对最后一列查找报错
    /**
     * Maps adapter position to the holder last bound there, so selection colours can be changed
     * without a full rebind; a holder sits only under the position it was last bound to.
     */
    private HashMap<Integer, ViewHolder> mItemViews = new HashMap<Integer, ViewHolder>();
    private JL_BluetoothRcsp jlBluetoothRcsp;

    public JL_ModeListAdapter(Context context, FragmentManager fm) {
        mContext = context;
        mFragmentManager = fm;
        mLayoutInflater = LayoutInflater.from(mContext);
        jlBluetoothRcsp = JL_BluetoothRcsp.instantiate(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.layout_mode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.mTextView.setText(mModes.get(position).getModeNameId());

        // Binding repeats the selection styling so a recycled holder never keeps the colours of
        // the row it showed before.
        if (mCurrentIndex != position) {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item));
            viewHolder.mImageView.setImageResource(mModes.get(position).getModeImageId());
        } else {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item_selected));
            viewHolder.mImageView.setImageResource(mModes.get(position).getModeImageSelectedId());
        }

        // Replaces whichever holder was cached for this position with the one just bound, and drops
        // the holder from the position it showed before.
        mItemViews.values().remove(viewHolder);
        mItemViews.remove(position);
        mItemViews.put(position, viewHolder);
    }

    @Override
    public int getItemCount() {
        return mModes.size();
    }

    public boolean registerMode(JL_BTBoxModeFragment mode) {
        // Compares with equals on the fragment, so registering the same instance twice returns
        // false and changes nothing.
        if(mRegisteredModes.contains(mode)) return false;
        mRegisteredModes.add(mode);
        return true;
    }

    public boolean active(String modeInternalName) {
        JL_BTBoxModeFragment mode = getMode(modeInternalName);
        if(null == mode) return false;

        // An already active mode returns true without being added again.
        if(mModes.contains(mode)) return true;
        mModes.add(mode);

        // The first mode activated becomes the selection: with mLastIndex still -1 the listener
        // receives (0, -1), and nothing is recoloured because no holder is cached yet.
        if(1 == mModes.size()) setCurrentMode(0, false);
        notifyDataSetChanged();
        return true;
    }

    public boolean active(String modeInternalName , int index) {
        JL_BTBoxModeFragment mode = getMode(modeInternalName);
        if(null == mode) return false;

        if(mModes.contains(mode)) return true;
        mModes.add(mode);
        // The index is stored only when the mode is newly added; activating an already active mode
        // leaves its old index.
        mode.setModeIndex(index);

        if(1 == mModes.size()) setCurrentMode(0, false);
        notifyDataSetChanged();
        return true;
    }

    public boolean inactiveAll() {
        // Selects position 0 before trimming, so the selection points at the one row that
        // survives.
        setCurrentMode(0, false);
        // Removes from the end down to position 1, keeping the first mode: with four modes it
        // removes 3, 2 and 1, and with zero or one mode the loop does not run.
        for(int i = mModes.size(); 1 < i; --i) {
            mModes.remove(i - 1);
        }
        notifyDataSetChanged();
        return true;
    }

    public JL_BTBoxModeFragment getMode(String modeInternalName) {
        JL_BTBoxModeFragment mode = null;

        for(JL_BTBoxModeFragment m : mRegisteredModes) {
            if(m.getInternalName().equals(modeInternalName)) {
                mode = m;
                break;
            }
        }
        return mode;
    }

    public Fragment getCurrentFragment() {
        // Returns null when nothing is selected yet or the index lies outside mModes.
        if (null != mModes && 0 <= mCurrentIndex && mCurrentIndex < mModes.size())
            return mModes.get(mCurrentIndex);
        return null;
    }

    public String getCurrentMode() {
        return mModes.get(mCurrentIndex).getInternalName();
    }

    public void setCurrentMode(int position, boolean needToSet) {
        Log.e(TAG, "setCurrentMode: "+position );
        // The index is stored before the early return, so a repeated call still leaves
        // mCurrentIndex equal to mLastIndex.
        mCurrentIndex = position;
        if (mCurrentIndex == mLastIndex) {
            return;
        }


        // Only the holder cached under the previous position is restyled; rows without a cached
        // holder get the right colours in onBindViewHolder.
        if (!mItemViews.isEmpty() && -1 != mLastIndex) {
            ViewHolder v = mItemViews.get(mLastIndex);

            if (null != v) {
                v.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item));
                v.mImageView.setImageResource(mModes.get(mLastIndex).getModeImageId());
            }
        }

        if (mCurrentIndex <= mItemViews.size()) {
            ViewHolder v = mItemViews.get(mCurrentIndex);

            if (null != v) {
                v.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item_selected));
                v.mImageView.setImageResource(mModes.get(mCurrentIndex).getModeImageSelectedId());
            }
        }


        // Reached only when the position actually changed.
        if (null != modeChangedListener) {
            modeChangedListener.onModeChanged(mCurrentIndex, mLastIndex);
        }

        mLastIndex = mCurrentIndex;
    }

    /**
     * Lists the names of all registered modes in registration order, whether they are active or
     * not.
     */
    public List<String> getAllSupportedModes() {
        List<String> internalNames = new ArrayList<>();
        for (JL_BTBoxModeFragment fragment : mRegisteredModes) {
            internalNames.add(fragment.getInternalName());
        }
        return internalNames;
    }

    public void setCurrentMode(String internalName, boolean needToSet) {
        // Picks the first active mode with a matching name; an unknown name leaves the selection
        // unchanged.
        for (int i = 0; i < mModes.size(); ++i) {
            if (mModes.get(i).getInternalName().equals(internalName)) {
                setCurrentMode(i, needToSet);
                break;
            }
        }
    }

    public void setCurrentMode(String internalName) {
        setCurrentMode(internalName, false);
    }

    public void clear() {
        // Empties only the registered list: modes already active stay shown, but getMode and
        // active no longer find any name.
        mRegisteredModes.clear();
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView mImageView;
        public TextView mTextView;

        public ViewHolder(View itemView) {
            super(itemView);


            mTextView = (TextView) itemView.findViewById(R.id.textView_mode);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView_mode);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            final int index = getLayoutPosition();
            // Tapping the row that is already selected does nothing.
            if (index == mLastIndex) {
                return;
            }
            if (index == 0) {//默认BT
                setCurrentMode(index, false);
            } else {
                final String modeString = mModes.get(index).getInternalName();
                JL_MessageBox.showProcess(view, R.string.msg_switch_mode);
                // The device mode number is the row position minus one, so row 1 is sent as 0 and
                // row 3 as 2.
                jlBluetoothRcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_SET, (byte) (index - 1)}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int errCode, int errReason) {
                        super.onRespond(errCode, errReason);
                        Dbug.e(TAG, "sendCommandToDevice switch mode onRespond");

                        // The selection moves only on error code 0; otherwise the old row stays
                        // highlighted and a message is shown, with errReason 0x20 choosing
                        // msg_no_device.
                        if (errCode == 0) {
                            setCurrentMode(index, false);
                        } else {
                            if (0x20 == errReason) {
                                JL_MessageBox.showConfirmation(view, R.string.msg_no_device);
                            } else {
                                JL_MessageBox.showConfirmation(view, R.string.msg_switch_mode_failed);
                            }
                        }
                    }

                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);
                        Dbug.e(TAG, "sendCommandToDevice switch mode onRespond data");
                    }
                });

            }
        }
    }

    /**
     * Receives the new and previous positions after a selection change; previous is -1 on the
     * first change.
     */
    public interface ModeChanged {
        void onModeChanged(int currentIndex, int lastIndex);
    }

    public ModeChanged modeChangedListener;
}
