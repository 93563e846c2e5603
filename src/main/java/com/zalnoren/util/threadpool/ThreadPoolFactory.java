package com.zalnoren.util.threadpool;

/**
 * The thread pool service as each bundle gets it: its jobs run on threads named after it.
 */
public interface ThreadPoolFactory extends ThreadPoolManager {
}
