package com.zalnoren.util.impl.tpt.timer;

/**
 * The element for organizing in queue representing timer task
 */
class QueueElement {
    /**
     * The <code>TimerQueueNode</code> held by this element
     */
    TimerQueueNode node;

    /**
     * The next element reference in the queue
     */
    QueueElement next;
}
