package com.jieli.bluetooth;

/**
 * Hex text helpers for logging.
 */
public class CHexConver {

    /**
     * Hex text of the first len bytes, two upper-case digits each, space-separated.
     */
    public static String byte2HexStr(byte[] data, int len) {
        StringBuilder builder = new StringBuilder();
        // A len past the array's end prints only the bytes present: {0x0A, 0xFF} with len 5 gives
        // "0A FF".
        for (int i = 0; i < len && i < data.length; i++) {
            builder.append(String.format("%02X ", data[i] & 0xFF));
        }
        return builder.toString().trim();
    }
}
