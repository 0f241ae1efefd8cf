package com.jieli.audio.midi_decode;

import android.content.Context;
import android.os.Environment;

import com.jieli.audio.base.JL_Assets;

public class JL_MidiDecode {

    /**
     * midi 转 wav
     *
     * @param midiPathFilename midi file path
     * @param wavPathFilename  wav output file path
     * @return native result code
     */
    public int midiToWav(String midiPathFilename, String wavPathFilename, int sample_rate) {
        return midiToWav(midiPathFilename, wavPathFilename, sample_rate, spiInfoPath + "out_spi_all.info");
    }

    public native int midiToWav(String midiPathFilename, String wavPathFilename, int sample_rate, String spi_info_filename);

    /**
     * 构造
     *
     * @param context context used to copy the spi info asset
     */
    public JL_MidiDecode(Context context) {
        // Native setup runs before the asset copy, and neither result is checked.
        jniModuleInitialize();

        JL_Assets jl_assets = new JL_Assets(context);
        // The copy result is discarded; if it fails, midiToWav later gets a path to a missing info
        // file.
        jl_assets.copyFileToDest("out_spi_all.info", spiInfoPath);
    }

    static {
        System.loadLibrary("jlaudio");
    }

    /**
     * The asset is copied to shared external storage, so writing it needs storage permission.
     */
    private static final String spiInfoPath = Environment.getExternalStorageDirectory().getPath() + "/jl_spi_info/";

    native int jniModuleInitialize();

    native void jniModuleFinalize();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }
}
