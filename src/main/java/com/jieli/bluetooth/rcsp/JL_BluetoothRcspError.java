package com.jieli.bluetooth.rcsp;

import android.content.Context;

import com.jieli.bluetooth.JL_Bluetooth;

/**
 * Root of the RCSP class chain, on top of the Bluetooth layers; RCSP results are the int codes
 * its subclasses return and pass to JL_BluetoothRcspRespond.
 */
class JL_BluetoothRcspError extends JL_Bluetooth {

    /**
     * Package-private, so the chain can only be built from this package.
     */
    JL_BluetoothRcspError(Context context) {
        super(context);
    }
}
