package com.veltazo.lib.utils;

/**
 * Time comparisons.
 */
public class DateUtil {
    /**
     * True when time lies more than the given hours and minutes before now.
     */
    public static boolean lastTimeIsBeforeNow(long time, int hours, int minutes) {
        long span = (hours * 60L + minutes) * 60L * 1000L;
        return time + span < System.currentTimeMillis();
    }
}
