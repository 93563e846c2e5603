package com.zalnoren.util.time;

/**
 * Time measurement functions.
 */
public class Time {

    /**
     * @return the current time in milliseconds
     */
    public static long getTick() {
        return System.currentTimeMillis();
    }
}
