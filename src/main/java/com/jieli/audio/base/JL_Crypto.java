package com.jieli.audio.base;

public class JL_Crypto {

    /**
     * CRC16 校验码计算
     *
     * @param bytes data
     * @param crc   initial value
     * @return CRC16 value
     */
    public static int CRC16(byte[] bytes, int crc) {
        return getCrc16(bytes, crc);
    }

    /**
     * CRC16 校验码计算
     *
     * @param bytes data
     * @return CRC16 value
     */
    public static int CRC16(byte[] bytes) {
        return CRC16(bytes, 0);
    }

    /**
     * Native CRC16; init is the starting register, so a running CRC over several buffers can be
     * chained.
     */
    static native int getCrc16(byte[] d, int init) ;

    public JL_Crypto() {
        // Each instance sets up native state that finalize releases again.
        jniModuleInitialize();
    }

    static {
        System.loadLibrary("jlaudio");
    }

    native void jniModuleFinalize();

    native int jniModuleInitialize();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }
}
