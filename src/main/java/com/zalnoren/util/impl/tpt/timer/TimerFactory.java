package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * The timer: one thread keeps the pending notifications in a queue ordered by due time and
 * hands each due one to the thread pool.
 */
public class TimerFactory implements Timer, Runnable {

    /** The first pending notification, or null */
    private QueueElement queue;

    private ThreadPoolFactoryImpl pool;

    private Thread thread;

    private boolean stopped;

    TimerFactory(String name, ThreadPoolFactoryImpl pool) {
        this.pool = pool;
        thread = new Thread(this, name + ": Timer");
    }

    public synchronized void addNotifyListener(TimerListener listener, int priority, int type,
            long periodMillis, int event) {
        insert(new TimerQueueNode(listener, priority, type, periodMillis, event,
                Time.getTick() + periodMillis));
        notify();
    }

    /**
     * Puts a node into the queue after the nodes due before or with it.
     */
    private void insert(TimerQueueNode node) {
        QueueElement element = new QueueElement();
        element.node = node;
        QueueElement prev = null;
        QueueElement cur = queue;
        while (cur != null && cur.node.due <= node.due) {
            prev = cur;
            cur = cur.next;
        }
        element.next = cur;
        if (prev == null) {
            queue = element;
        } else {
            prev.next = element;
        }
    }

    public void run() {
        while (true) {
            TimerQueueNode node;
            synchronized (this) {
                long wait = 0;
                while (!stopped && (queue == null || (wait = queue.node.due - Time.getTick()) > 0)) {
                    try {
                        wait(queue == null ? 0 : wait);
                    } catch (InterruptedException e) {
                    }
                }
                if (stopped) {
                    return;
                }
                node = queue.node;
                queue = queue.next;
                if (node.type == 1) {
                    node.due += node.period;
                    insert(node);
                }
            }
            pool.execute(node, "Timer notification", node.priority);
        }
    }

    void start() {
        thread.start();
    }

    /**
     * Stops the timer thread and drops the pending notifications.
     */
    synchronized void stop() {
        stopped = true;
        queue = null;
        notify();
    }
}
