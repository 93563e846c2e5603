package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * The thread pool of one bundle: its jobs run on the shared pool, on threads named after the
 * bundle and the job.
 */
public class ThreadPoolFactoryImpl implements ThreadPoolManager, ThreadPoolFactory {

    private String bundleName;

    private ThreadPoolManagerImpl pool;

    ThreadPoolFactoryImpl(String bundleName, ThreadPoolManagerImpl pool) {
        this.bundleName = bundleName;
        this.pool = pool;
    }

    public void execute(Runnable job, String name) {
        execute(job, name, Thread.NORM_PRIORITY);
    }

    /**
     * Runs a job on a pool thread of the given priority.
     * @param job the job
     * @param name the name of the job
     * @param priority the priority of the thread
     */
    public void execute(Runnable job, String name, int priority) {
        pool.execute(job, bundleName + ": " + name, priority);
    }
}
