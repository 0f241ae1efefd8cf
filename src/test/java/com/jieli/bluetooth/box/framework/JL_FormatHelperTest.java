/*
 * Checks JL_FormatHelper at its edges: minutes and seconds are each padded to two digits, and a
 * title longer than the limit is cut to that many characters plus three dots.
 */
package com.jieli.bluetooth.box.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JL_FormatHelperTest {

    @Test
    public void durationsPadToTwoDigitsAndTitlesAreCutWithDots() {
        // Phone music counts milliseconds and drops the part of a second.
        assertEquals("00:00", JL_FormatHelper.formatDuration(999));
        // 599999 ms is 599 whole seconds, which shows as 9 minutes and 59 seconds. One more
        // millisecond reaches 10:00.
        assertEquals("09:59", JL_FormatHelper.formatDuration(599999));
        assertEquals("10:00", JL_FormatHelper.formatDuration(600000));
        // The speaker counts seconds.
        assertEquals("01:05", JL_FormatHelper.formatDurationDeviceMusic(65));
        assertEquals("10:10", JL_FormatHelper.formatDurationDeviceMusic(610));
        assertEquals("Hel...", JL_FormatHelper.formatTitle("Hello", 3));
        assertEquals("Hello", JL_FormatHelper.formatTitle("Hello", 5));
        // An empty title with a limit of 0 stays empty, without dots.
        assertEquals("", JL_FormatHelper.formatTitle("", 0));
    }
}
