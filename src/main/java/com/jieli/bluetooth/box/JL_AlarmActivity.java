package com.jieli.bluetooth.box;

import android.os.Bundle;

import com.jieli.bluetooth.box.fragment.JL_AlarmFragment;

/**
 * Hosts a single JL_AlarmFragment, given the "fromTop" flag set to true, as JL_LightControlActivity
 * hosts JL_LightFragment. Opened from the About screen.
 */
public class JL_AlarmActivity extends JL_BluetoothBoxActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-control layout is reused because it supplies the R.id.fragment container.
        setContentView(R.layout.activity_light_control);
        JL_AlarmFragment alarmFragment = new JL_AlarmFragment();
        Bundle bl = new Bundle();
        // The fragment reads "fromTop" from its arguments, so setArguments must come before the
        // commit.
        bl.putBoolean("fromTop", true);
        alarmFragment.setArguments(bl);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, alarmFragment).commit();
    }
}
