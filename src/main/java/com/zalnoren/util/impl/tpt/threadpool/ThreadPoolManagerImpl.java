package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

/**
 * The thread pool shared by all bundles. A job runs on an idle thread, or on a new one when none
 * is idle. At each timer notification the idle threads that have run no job since the previous
 * notification end.
 */
public class ThreadPoolManagerImpl implements TimerListener {

    /** The shared pool, or null until the first factory is asked for */
    public static ThreadPoolManagerImpl threadPool;

    private Log log;

    /** The resource manager, or null when none is registered */
    private ResourceManager resourceManager;

    /** The idle threads */
    private Vector idle = new Vector();

    /** Set when the pool is stopped; its threads end after their job */
    private boolean stopped;

    ThreadPoolManagerImpl(Log log, ResourceManager resourceManager) {
        this.log = log;
        this.resourceManager = resourceManager;
    }

    /**
     * Returns a thread pool factory of a bundle, and builds the shared pool first if needed.
     * @param bundleName the name of the bundle, which names the threads of its jobs
     * @param log the log of job failures
     * @param resourceManager the resource manager, or null
     * @return the factory
     */
    public static synchronized ThreadPoolFactoryImpl getThreadFactory(String bundleName, Log log,
            ResourceManager resourceManager) {
        if (threadPool == null) {
            threadPool = new ThreadPoolManagerImpl(log, resourceManager);
        }
        return new ThreadPoolFactoryImpl(bundleName, threadPool);
    }

    /**
     * Runs a job in the resource context of the calling thread.
     * @param job the job
     * @param name the name of the thread while it runs the job
     * @param priority the priority of the thread while it runs the job
     */
    void execute(Runnable job, String name, int priority) {
        String context = (resourceManager != null) ? resourceManager.getCurrentContextName() : null;
        PoolThread thread = null;
        synchronized (this) {
            if (!idle.isEmpty()) {
                thread = (PoolThread)idle.remove(idle.size() - 1);
            }
        }
        if (thread == null) {
            thread = new PoolThread();
            thread.runJob(job, name, priority, context);
            thread.start();
        } else {
            thread.runJob(job, name, priority, context);
        }
    }

    /**
     * Ends the idle threads that have run no job since the previous notification.
     */
    public synchronized void timer(int event) {
        for (int i = idle.size() - 1; i >= 0; i--) {
            PoolThread thread = (PoolThread)idle.elementAt(i);
            if (thread.used) {
                thread.used = false;
            } else {
                idle.removeElementAt(i);
                thread.end();
            }
        }
    }

    /**
     * Ends the idle threads; the busy ones end after their job.
     */
    synchronized void stop() {
        stopped = true;
        for (int i = 0; i < idle.size(); i++) {
            ((PoolThread)idle.elementAt(i)).end();
        }
        idle.removeAllElements();
    }

    /**
     * Takes a thread back after its job.
     * @return false when the pool is stopped and the thread must end
     */
    synchronized boolean release(PoolThread thread) {
        if (stopped) {
            return false;
        }
        thread.used = true;
        idle.addElement(thread);
        return true;
    }

    /**
     * A thread of the pool.
     */
    class PoolThread extends Thread {
        private Runnable job;
        private String context;
        private int priority;
        private boolean ended;

        /** Whether the thread has run a job since the previous notification; guarded by the pool */
        boolean used;

        synchronized void runJob(Runnable job, String name, int priority, String context) {
            setName(name);
            this.job = job;
            this.priority = priority;
            this.context = context;
            notify();
        }

        synchronized void end() {
            ended = true;
            notify();
        }

        public void run() {
            do {
                Runnable job;
                synchronized (this) {
                    while (this.job == null && !ended) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (this.job == null) {
                        return;
                    }
                    job = this.job;
                    this.job = null;
                }
                setPriority(priority);
                String old = (context != null) ? resourceManager.switchToContext(context) : null;
                try {
                    job.run();
                } catch (Throwable t) {
                    log.error("[ThreadPool] The job '" + getName() + "' failed.", t);
                } finally {
                    if (context != null) {
                        resourceManager.switchToContext(old);
                    }
                }
            } while (release(this));
        }
    }
}
