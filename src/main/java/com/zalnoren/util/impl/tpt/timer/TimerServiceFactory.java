package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Creates the timer and hands it to the bundles that get the Timer service.
 */
public class TimerServiceFactory implements ServiceFactory {

    /** The running timer, or null */
    private static TimerFactory timer;

    /**
     * Creates and starts the timer.
     * @param name the name of the bundle, which names the timer thread
     * @param pool the thread pool that notifies the listeners
     * @return the timer
     */
    public static synchronized TimerFactory newTimerFactory(String name, ThreadPoolFactoryImpl pool) {
        timer = new TimerFactory(name, pool);
        timer.start();
        return timer;
    }

    /**
     * Stops the timer thread and drops the pending notifications.
     */
    public static synchronized void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    public Object getService(Bundle bundle, ServiceRegistration registration) {
        return timer;
    }

    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
    }
}
