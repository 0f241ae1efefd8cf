/*
 * Shows six equalizer styles in a grid and ten vertical band sliders, and keeps both in step with
 * a Bluetooth device through mJLBluetoothRcsp. onCreate fills the grid, makes every slider move
 * send all ten bands, registers the device callback and requests the EQ attributes, then draws at
 * once from the cached state. Device callbacks and grid taps update selectIndex, which picks the
 * row of mEQValues the sliders show. On destroy the activity asks the device to save the EQ and
 * drops its listeners.
 */
package com.jieli.bluetooth.box;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jieli.bluetooth.box.adapter.JL_EQStyleAdapter;
import com.jieli.bluetooth.box.framework.JL_MessageBox;
import com.jieli.bluetooth.box.widgets.JL_VerticalSeekBar;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.List;

public class JL_EqualizerActivity extends JL_BluetoothBoxActivity {

    /**
     * One slider per band, filled in onCreate from eq_band_1 to eq_band_10 in order; setEQ and
     * updateEQSeekBar both take index i to be band i.
     */
    private JL_VerticalSeekBar mEQSeekBar[] = new JL_VerticalSeekBar[10];

    private JL_EQStyleAdapter mJLEqStyleAdapter;
    private GridView mGridView;
    /**
     * mEQValues holds one array of band values per style, indexed by grid position; mCurrentEQ
     * keeps the raw bit value from the device and is what setEQ sends.
     */
    List<int[]> mEQValues;
    int mEQSL;
    int mCurrentEQ;
    /**
     * Grid position of the active style, derived from the device bit value or set by a tap.
     */
    private int selectIndex;
    private TextView mReset;
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onCurrentEQCallback(int currentEQ) {
            mCurrentEQ = currentEQ;
            // The device reports the style as a bit mask, so it is turned into a grid position
            // before the highlight and sliders are refreshed.
            selectIndex = getEQIndex(currentEQ);
            mJLEqStyleAdapter.setCurrentEQ(selectIndex);
            updateEQSeekBar();
        }

        @Override
        public void onEQSLCallback(int selectedEQ, List<int[]> eqValues) {
            mEQSL = selectedEQ;
            mEQValues = eqValues;
            updateEQSeekBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        mReset = (TextView) findViewById(R.id.head_right_textview);
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mJLBluetoothRcsp.cleanCommandCache();
                // The style goes out as one set bit, e.g. selectIndex 3 sends 1 << 3 = 8.
                mJLBluetoothRcsp.resetEQ((byte) (1 << selectIndex), null);
            }
        });
        mGridView = (GridView) findViewById(R.id.id_eq_style);
        mJLEqStyleAdapter = new JL_EQStyleAdapter(this);
        mJLEqStyleAdapter.add(R.string.eq_popular, R.drawable.eq_popular);
        mJLEqStyleAdapter.add(R.string.eq_rock, R.drawable.eq_rock);
        mJLEqStyleAdapter.add(R.string.eq_rural, R.drawable.eq_rural);
        mJLEqStyleAdapter.add(R.string.eq_jazz, R.drawable.eq_jazz);
        mJLEqStyleAdapter.add(R.string.eq_classical, R.drawable.eq_classical);
        mJLEqStyleAdapter.add(R.string.eq_customize, R.drawable.eq_customize);
        mGridView.setAdapter(mJLEqStyleAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // selectIndex is set before the device answers, so it holds the tapped position
                // even if the reply fails; the highlight and sliders change only when errorCode is
                // 0.
                selectIndex = position;
                mJLBluetoothRcsp.selectEQ((byte) (1 << position), new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int errorCode, int message) {
                        if (errorCode == 0) {
                            mJLEqStyleAdapter.setCurrentEQ(selectIndex);
                            updateEQSeekBar();
                        }
                    }
                });
            }
        });

        mEQSeekBar[0] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_1);
        mEQSeekBar[1] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_2);
        mEQSeekBar[2] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_3);
        mEQSeekBar[3] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_4);
        mEQSeekBar[4] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_5);
        mEQSeekBar[5] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_6);
        mEQSeekBar[6] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_7);
        mEQSeekBar[7] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_8);
        mEQSeekBar[8] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_9);
        mEQSeekBar[9] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_10);

        for (int i = 0; i < 10; i++) {
            mEQSeekBar[i].registerProcessChangedListener(mProcessChangedListener);
        }
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        // The request runs asynchronously, so the lines below draw from the cached state right
        // away and the registered callback redraws when the answers arrive.
        mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_EQ_SL,
                JL_BluetoothRcsp.ATTR_EQ_VALUE,
                JL_BluetoothRcsp.ATTR_CURRENT_EQ}, mJLBluetoothRcsp.getCurrentDeviceMode(), null);
        mEQSL = mJLBluetoothRcsp.getStateInfos().EQSL;
        mEQValues = mJLBluetoothRcsp.getStateInfos().eqValues;
        selectIndex = getEQIndex(mJLBluetoothRcsp.getStateInfos().currentEq);
        mJLEqStyleAdapter.setCurrentEQ(selectIndex);
        updateEQSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The null respond means no result of the save is handled here.
        mJLBluetoothRcsp.saveEQ(null);
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);

        for (int i = 0; i < 10; i++) {
            mEQSeekBar[i].unregisterProcessChangedListener(mProcessChangedListener);
        }
    }

    JL_VerticalSeekBar.onProcessChangedListener mProcessChangedListener = new JL_VerticalSeekBar.onProcessChangedListener() {
        @Override
        public void onProcessChanged(int position) {
            setEQ();
        }
    };

    int setEQ() {
        byte[] bandsval = new byte[10];
        for (int i = 0; i < 10; i++) {
            // Progress is offset by 12, so progress 0 sends -12, 12 sends 0 and 15 sends 3;
            // updateEQSeekBar adds the same 12 back.
            bandsval[i] = (byte) (mEQSeekBar[i].getProgress() - 12);
        }
        // Sends mCurrentEQ, which only onCurrentEQCallback sets, so it stays 0 until that callback
        // has run.
        mJLBluetoothRcsp.setEQ((byte) mCurrentEQ, bandsval, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int errorCode, int message) {
                if (errorCode != 0) {
                    JL_MessageBox.showConfirmation(getWindow().getDecorView(), R.string.msg_failed_to_set_eq);
                }
            }
        });
        return 0;
    }

    void updateEQSeekBar() {
        if (mEQValues == null || mEQSeekBar == null) {
            return;
        }
        // Stops when the style position has no stored row, e.g. a list of five rows with
        // selectIndex 5.
        if (selectIndex >= mEQValues.size() || selectIndex <= -1) {
            return;
        }
        // Runs up to the shortest of ten, the slider array and the stored row, so a row of 8
        // values leaves sliders 9 and 10 as they are.
        for (int i = 0; (i < 10) && (i < mEQSeekBar.length) && (mEQValues.get(selectIndex) != null) && (i < mEQValues.get(selectIndex).length); i++) {
            mEQSeekBar[i].setProgress(mEQValues.get(selectIndex)[i] + 12);
        }
    }

    /**
     * Returns the position of the lowest set bit among bits 0 to 5, e.g. 20 (binary 10100) gives
     * 2; 0, or a value with only higher bits, gives 0.
     */
    int getEQIndex(int currentEQ) {
        int index = 0;
        for (int i = 0; i < 6; i++) {
            if (1 == ((currentEQ >> i) & 0x1)) {
                index = i;
                break;
            }
        }
        if (6 <= index) {
            index = 0;
        }
        return index;
    }
}
