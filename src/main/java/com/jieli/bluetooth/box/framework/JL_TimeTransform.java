package com.jieli.bluetooth.box.framework;

/**
 * Time text for the players.
 */
public class JL_TimeTransform {

    /**
     * Milliseconds as "mm:ss", e.g. 75000 gives "01:15".
     */
    public static String formatMilliseconds(int milliseconds) {
        // The formatting itself is done by JL_FormatHelper.formatDuration.
        return JL_FormatHelper.formatDuration(milliseconds);
    }
}
