package com.jieli.bluetooth.rcsp;

/**
 * Both callbacks are empty by default, so a subclass overrides only the one it needs.
 */
public class JL_BluetoothRcspRespond {
    public void onRespond(int Command,int errorCode) {}
    public void onRespond(byte[] command) {}
}
