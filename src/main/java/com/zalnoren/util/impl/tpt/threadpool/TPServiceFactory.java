package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.impl.tpt.TPTUtil;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Hands each bundle a thread pool factory of its own.
 */
public class TPServiceFactory implements ServiceFactory {

    public Object getService(Bundle bundle, ServiceRegistration registration) {
        return ThreadPoolManagerImpl.getThreadFactory(TPTUtil.getName(bundle), UtilActivator.log,
                UtilActivator.resourceManager);
    }

    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
    }

    /**
     * Ends the threads of the shared pool; the next factory builds a new pool.
     */
    public static void stopThreadPool() {
        synchronized (ThreadPoolManagerImpl.class) {
            if (ThreadPoolManagerImpl.threadPool != null) {
                ThreadPoolManagerImpl.threadPool.stop();
                ThreadPoolManagerImpl.threadPool = null;
            }
        }
    }
}
