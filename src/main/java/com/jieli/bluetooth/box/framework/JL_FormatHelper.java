/*
 * Helpers that format durations as zero-padded minutes and seconds and shorten titles. Minutes
 * never roll over into hours: 3725000 ms gives 3725 s, so 62 minutes and 5 seconds, shown as
 * "62:05".
 */
package com.jieli.bluetooth.box.framework;

public class JL_FormatHelper {

    public static String formatDuration(int duration) {
        // This variant takes milliseconds; whole seconds are kept by integer division.
        duration /= 1000;
        int s = duration % 60;
        int m = duration / 60;
        StringBuilder sb = new StringBuilder();
        sb.append((m >= 10) ? m : "0" + m).append(":").append((s >= 10) ? s : "0" + s);
        return sb.toString();
    }

    public static String formatDurationDeviceMusic(int duration){
        // Unlike formatDuration, the input here is already in seconds.
        int s = duration % 60;
        int m = duration / 60;
        StringBuilder sb = new StringBuilder();
        sb.append((m >= 10) ? m : "0" + m).append(":").append((s >= 10) ? s : "0" + s);
        return sb.toString();
    }


    public static String formatTitle(String title, int len) {
        // Keeps at most len characters and appends "..." only when text was cut: "Hello World"
        // with len 5 gives "Hello...".
        int limit = (title.length() < len) ? title.length() : len;
        String str = title.substring(0, limit);
        if (limit < title.length()) {
            str += "...";
        }
        return str;
    }

}
