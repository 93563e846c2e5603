package com.zalnoren.util.timer;

/**
 * Notifies listeners after a period, once or repeatedly.
 */
public interface Timer {

    /**
     * Adds a listener that is notified on a pool thread.
     * @param listener the listener
     * @param priority the priority of the thread that notifies it
     * @param type 1 to notify it every period, any other value to notify it once
     * @param periodMillis the period in milliseconds
     * @param event the event handed to the listener
     */
    public void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event);
}
