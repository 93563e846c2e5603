package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.util.timer.TimerListener;

/**
 * A pending notification of the timer; run on a pool thread, it notifies the listener.
 */
class TimerQueueNode implements Runnable {
    TimerListener listener;
    int priority;
    int type;
    long period;
    int event;

    /** When the notification is due, in milliseconds */
    long due;

    TimerQueueNode(TimerListener listener, int priority, int type, long period, int event, long due) {
        this.listener = listener;
        this.priority = priority;
        this.type = type;
        this.period = period;
        this.event = event;
        this.due = due;
    }

    public void run() {
        listener.timer(event);
    }
}
