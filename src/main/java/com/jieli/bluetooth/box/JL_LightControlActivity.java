/*
 * Opens a screen that hosts the light control fragment. If the cached brightness is 0, it first
 * asks the device for the brightness attribute in the light mode, then puts a JL_LightFragment
 * with "fromTop" set to true into R.id.fragment. The static startActivity helper launches the
 * screen and does nothing for a null context.
 */
package com.jieli.bluetooth.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jieli.bluetooth.box.fragment.JL_LightFragment;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public class JL_LightControlActivity extends JL_BluetoothBoxActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_control);
		// Only a cached brightness of 0 triggers the request; any other value is used as it
		// stands.
		if (JL_BluetoothRcsp.instantiate(getApplicationContext()).getStateInfos().lightBright == 0) {
            mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_LIGHT_BRIGHTNESS},
                    mJLBluetoothRcsp.getLightModeIndex(), null);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        JL_LightFragment lightFragment = new JL_LightFragment();
        Bundle bl = new Bundle();
        bl.putBoolean("fromTop", true);
        lightFragment.setArguments(bl);
        fragmentTransaction.replace(R.id.fragment, lightFragment);
        fragmentTransaction.commit();

    }

    public static void startActivity(Context context) {
        if (context != null){
            Intent intent = new Intent(context, JL_LightControlActivity.class);
            context.startActivity(intent);
        }
    }
}
