package com.jieli.bluetooth.rcsp;

/**
 * Callback base with empty methods; subclasses override only the overload they need.
 */
public class JL_BluetoothRcspRespond {
    public void onRespond(int status,int reason) {}
    public void onRespond(byte[] data) {}
}
