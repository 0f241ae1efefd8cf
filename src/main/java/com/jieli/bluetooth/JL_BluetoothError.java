package com.jieli.bluetooth;

/**
 * Root of the Bluetooth class chain; the layers above report their results as the int error codes
 * they return (0 success, 101 bad argument, 113 not connected, ...).
 */
public class JL_BluetoothError {

    /**
     * Holds no state; the error codes exist only as return values.
     */
    public JL_BluetoothError() {
    }
}
