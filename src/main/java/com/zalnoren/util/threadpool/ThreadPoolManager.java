package com.zalnoren.util.threadpool;

/**
 * Runs jobs on the threads of a pool.
 */
public interface ThreadPoolManager {

    /**
     * Runs a job on a pool thread.
     * @param job the job
     * @param name the name of the job, which names the thread while it runs
     */
    public void execute(Runnable job, String name);
}
