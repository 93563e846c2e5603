package com.zalnoren.util.timer;

/**
 * Receives the notifications of the Timer.
 */
public interface TimerListener {

    /**
     * Called when a notification is due.
     * @param event the event given when the listener was added
     */
    public void timer(int event);
}
