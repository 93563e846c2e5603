package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;

/**
 * Holds the timer of the bundle while it is started.
 */
public class TimerRef {

    /** The timer, or null while the bundle is stopped */
    public static Timer timer;
}
