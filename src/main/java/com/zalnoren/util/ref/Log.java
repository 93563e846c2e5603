package com.zalnoren.util.ref;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The log of the bundle. Messages go to the OSGi LogService while one is registered, and to the
 * console when printOnConsole is set or no LogService is registered. Debug messages are logged
 * only while debug is on.
 */
public class Log {

    /** The class name of the OSGi LogService */
    private static final String LOG_SERVICE = "org.osgi.service.log.LogService";

    /** The context of the bundle, or null once the log is closed */
    private BundleContext bc;

    /** The prefix of the console messages */
    private String prefix;

    private boolean debug;

    private boolean printOnConsole;

    /**
     * Creates the log of a bundle. While UtilActivator.points is set, the startup checkpoints are
     * recorded in it.
     * @param bc the bundle's context
     * @param debug whether debug messages are logged
     */
    public Log(BundleContext bc, boolean debug) {
        long[] points = UtilActivator.points;
        if (points != null) {
            points[0] = Time.getTick();
        }
        this.bc = bc;
        this.debug = debug;
        prefix = "[" + bc.getBundle().getBundleId() + "] ";
        if (points != null) {
            points[1] = Time.getTick();
            points[2] = Time.getTick();
        }
    }

    /**
     * @param debug whether debug messages are logged
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @param printOnConsole whether messages are printed on the console while a LogService is
     *        registered
     */
    public void setPrintOnConsole(boolean printOnConsole) {
        this.printOnConsole = printOnConsole;
    }

    /**
     * Logs a debug message while debug is on.
     * @param msg the message
     * @param t the exception, or null
     */
    public void debug(String msg, Throwable t) {
        if (debug) {
            log(LogService.LOG_DEBUG, msg, t);
        }
    }

    /**
     * Logs a time measurement as an information.
     * @param msg the message
     */
    public void measure(String msg) {
        log(LogService.LOG_INFO, msg, null);
    }

    /**
     * Logs an error.
     * @param msg the message
     * @param t the exception, or null
     */
    public void error(String msg, Throwable t) {
        log(LogService.LOG_ERROR, msg, t);
    }

    /**
     * Closes the log; later messages go to the console only.
     */
    public void close() {
        bc = null;
    }

    private void log(int level, String msg, Throwable t) {
        BundleContext bc = this.bc;
        ServiceReference ref = (bc != null) ? bc.getServiceReference(LOG_SERVICE) : null;
        Object logService = (ref != null) ? bc.getService(ref) : null;
        if (logService != null) {
            try {
                ((LogService)logService).log(level, msg, t);
            } finally {
                bc.ungetService(ref);
            }
        }
        if (printOnConsole || logService == null) {
            System.out.println(prefix + msg);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
