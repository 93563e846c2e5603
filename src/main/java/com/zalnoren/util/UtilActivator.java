/*
 * Starts and stops a bundle that publishes thread pool, timer, system and command parser services.
 * start caches the bundle properties first, since every getBoolean and getInteger call reads them,
 * then builds the log, looks up optional services, creates the thread pool factory and the timer
 * that runs on it, and registers each service in turn. When measurement is on, each step is timed
 * through the shared time array. stop unregisters and tears these down, ending with the log in a
 * finally block. Once start has run, pluggable command services are fed into the parser through
 * serviceChanged, and an optional startup script runs either at once or when the framework reports
 * STARTED.
 */
package com.zalnoren.util;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.impl.parser.ParserServiceImpl;
import com.zalnoren.util.impl.system.SystemServiceImpl;
import com.zalnoren.util.impl.tpt.TPTUtil;
import com.zalnoren.util.impl.tpt.threadpool.TPServiceFactory;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.impl.tpt.timer.TimerFactory;
import com.zalnoren.util.impl.tpt.timer.TimerServiceFactory;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Acts as activator, as listener for pluggable command services and, when asked for, as listener
 * for the framework STARTED event; most state is static so that other classes can reach the
 * running services.
 */
public class UtilActivator implements FrameworkListener, ServiceListener, BundleActivator {

    /**
     *  Thread pool factory
     */
    public static ThreadPoolFactoryImpl thMan;

    /**
     *  Thread Pool Manager service registration
     */
    private ServiceRegistration thManReg;

    /**
     *  Timer factory
     */
    public static TimerFactory timer;

    /**
     *  Timer service registration
     */
    private ServiceRegistration timerReg;

    /**
     *  System Service instance
     */
    static SystemServiceImpl systemService;

    /**
     *  System Service registration
     */
    private ServiceRegistration systemReg;

    /**
     *  ParserService instance
     */
    ParserServiceImpl parserService;

    /**
     *  ParserService registration
     */
    private ServiceRegistration parserReg;

    /**
     *  The ResourceManager service
     */
    public static ResourceManager resourceManager;

    /**
     *  The ResourceManager service reference
     */
    private ServiceReference resourceManagerRef;

    /**
     *  Export Transaction Manager instance
     */
    public static TransactionManager transactionManager;

    /**
     *  Put log service
     */
    public static Log log;

    /**
     * Set from mbs.putil.debug.level during start, keeping 1 when the property is missing or not a
     * number.
     */
    public static int debugLevel = 1;

    /**
     * Assigned near the top of start so that code reached later, such as frameworkEvent, can use
     * the context.
     */
    public static BundleContext bc;

    public static boolean LOG_DEBUG;

    /**
     * True when mbs.measurements.full or mbs.measurements.bundles is "true"; every timing step
     * checks it.
     */
    public static boolean startup;

    /**
     * Allocated only when measuring: index 0 holds the latest tick, 1 the one before it, and 2 the
     * tick at which start began.
     */
    static long time[] = null;

    public static long points[] = null;

    /**
     *  The bundle system properties
     */
    public static Properties sysprops = null;

    /**
     *  Condition for using the Util bundle in secured environment
     */
    public static boolean security = false;


/**
     * Logs a time measurement
     * @param appendMSG the concat message
     */
    static void timeLog(String appendMSG) {

        // Moves the last tick back before taking a new one; e.g. time[0]=100 and a new tick of 130
        // log "msg: 30". Callable only while time is allocated, that is between its setup and its
        // clearing in start.
        time[1] = time[0];
        time[0] = Time.getTick();

        log.measure(appendMSG + ": " + String.valueOf(time[0] - time[1]));
    }


    /**
     *
     *  Reads boolean entry from bundle preferences.
     *
     */
    public static boolean getBoolean(String key) {

        boolean val = false;

        // A missing property, or properties not yet loaded, counts as false; only "true" in any
        // case gives true, so "yes" or "1" give false.
        String strVal = sysprops != null ? sysprops.getProperty(key) : null;
        if (strVal != null && strVal.equalsIgnoreCase("true")) {
            val = true;
        }
        return val;
    }

    /**
     *
     *  Reads boolean entry from bundle preferences.
     *
     */
    public static boolean getBoolean(String key, Properties sysprops) {

        boolean val = false;

        String strVal = sysprops != null ? sysprops.getProperty(key) : null;
        if (strVal != null && strVal.equalsIgnoreCase("true")) {
            val = true;
        }
        return val;
    }

    /**
     *
     *  Reads boolean entry from bundle preferences.
     *
     */
    public static boolean getBooleanRev(String key, Properties sysprops) {

        // The reverse default: only "false" in any case turns it off, so a missing key or any
        // other text such as "no" gives true.
        boolean val = true;

        String strVal = sysprops != null ? sysprops.getProperty(key) : null;
        if (strVal != null && strVal.equalsIgnoreCase("false")) {
            val = false;
        }
        return val;
    }

    /**
     *  Reads integer from preferences and optionally puts the default value in preferences.
     */
    public static int getInteger(String key, int defaultVal, boolean setValue) {
	    // A null sysprops (before start) or text that is not a number ends up in the catch and
	    // yields defaultVal; e.g. "abc" returns the default and is not stored.
	    try {
	      String strVal = sysprops.getProperty(key);

	      if (strVal == null) {
	        //Put the value in preferences
	        if(setValue){
		      // Stored only when the key is absent, as a decimal string such as "1", so that later
		      // reads find it.
		      sysprops.put(key, Integer.toString(defaultVal));
	        }
	        return defaultVal;
	      }

	      return Integer.parseInt(strVal);
	    }
	    catch(Throwable nfe) {
	      //Throwable variable used in order to not proceed any further with
	      //StackOverFlowError
	      return defaultVal;
	    }
	  }


    /**
     * Creates and registers all the necessary services for ZalnoRen Utility Bundle
     * @param bc the bundle's context.
     * @exception org.osgi.framework.BundleException thrown if exception occur.
     */
    public void start(BundleContext bc) throws BundleException {

            // Must come first: every flag read below goes through sysprops.
            sysprops = PropertyUtils.getProperties(bc); // Caching the system properties

            startup = getBoolean("mbs.measurements.full") || getBoolean("mbs.measurements.bundles");

            if(startup) {
                long tmp = Time.getTick();
                // Start tick goes to index 0 and index 2, so the final measure, time[0] - time[2],
                // covers the whole of start.
                time = new long[]{tmp, 0, tmp};
                points = new long[3];
            }

            // Set before the try so the static context is available even if service setup fails.
            UtilActivator.bc = bc;


        try {


                    // The log is created before any step that logs, including the catch at the end
                    // of this method.
                    log = new Log(bc, false);

                    LOG_DEBUG = getBoolean("mbs.putil.debug");

                    log.setDebug(LOG_DEBUG);
                    log.setPrintOnConsole(getBoolean("mbs.putil.console"));

                    debugLevel = getInteger("mbs.putil.debug.level", 1, false);
                    if(startup) {
                        log.debug("[Putil Activator] [BEGIN - start method]", null);
                        log.measure(NLS.fmt("[Putil Activator] [BEGIN - Log instance] Loading referent classes took: {0}", String.valueOf(points[0] - time[0])));
                        log.measure(NLS.fmt("[Putil Activator] Getting system props, bundle id and log service took: {0}", String.valueOf(points[1] - points[0])));
                        log.measure(NLS.fmt("[Putil Activator] Init Log took: {0}", String.valueOf(points[2] - points[1])));
                        time[1] = time[0];
                        time[0] = points[2];
                        log.measure(NLS.fmt("[Putil Activator] [END - Log instance] Creating log instance took: {0}", String.valueOf(time[0] - time[1])));
                        // Restarts the step clock so the next timeLog measures only the code after
                        // the log setup.
                        time[0] = Time.getTick();
                    }




            // Only the presence of a ConditionalPermissionAdmin service reference is checked here.
            security = bc.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;


            // Reset so that a failed or absent lookup leaves null rather than an earlier value;
            // errors are swallowed and the thread factory then receives null.
            resourceManager = null;
            try {
                resourceManagerRef = bc.getServiceReference(ResourceManager.class.getName());

                if(resourceManagerRef != null) {
                    resourceManager = (ResourceManager)bc.getService(resourceManagerRef);
                }
            } catch(Exception e) {}

            if(startup) {
                timeLog("[Putil Activator] Getting Resource Manager Service took ");
            }

            // Optional: when no TransactionManager is registered the static field is left as it is
            // and no error is raised.
            ServiceReference txManagerRef = bc.getServiceReference(TransactionManager.class.getName());
            if(txManagerRef != null) {
                transactionManager = (TransactionManager)bc.getService(txManagerRef);
            }

            //create ThreadPool service
            // The thread pool and timer factories are named after this bundle.
            Bundle bundle = bc.getBundle();

            // The same derived name is passed to both the thread pool factory and the timer
            // factory.
            String bundleName = TPTUtil.getName(bundle);
            // Created before the timer because the timer factory below is given thMan.
            thMan = ThreadPoolManagerImpl.getThreadFactory(bundleName, log, resourceManager);

            if(startup) {
                timeLog("[Putil Activator] Creating Thread Pool service took ");
            }

            //register ThreadPool service
            thManReg = bc.registerService(new String[]{
              ThreadPoolManager.class.getName(),
              ThreadPoolFactory.class.getName()
            }, new TPServiceFactory(), null);

            if(startup) {
                timeLog("[Putil Activator] Registering Thread Pool service took ");
            }

            //create timer
            timer = TimerServiceFactory.newTimerFactory(bundleName, thMan);

            if(startup) {
                timeLog("[Putil Activator] Creating Timer service took");
            }

            //register Timer service
            int inactiveTime = getInteger("mbs.util.threadpool.inactiveTime", 30, false);
            // Use service factory for any use of timer service
            timerReg = bc.registerService(Timer.class.getName(), new TimerServiceFactory(), null);
            // also bind timer to periodically notify the thread pool, so that threads inactive for
            // the configured amount of time can be removed from the pool
            timer.addNotifyListener(ThreadPoolManagerImpl.threadPool, Thread.NORM_PRIORITY, 1, ((long)inactiveTime) * 1000, 0);
            // Published through TimerRef only after the notify listener is attached.
            TimerRef.timer = timer;

            if(startup) {
                timeLog("[Putil Activator] Registering Timer service took ");
            }

            //create system service
            systemService = new SystemServiceImpl(bc);

            if(startup) {
                timeLog("[Putil Activator] Creating System Service took ");
            }

            //register system service
            systemReg = bc.registerService(SystemService.class.getName(), systemService, null);

            if(startup) {
                timeLog("[Putil Activator] Registering System Service took ");
            }

            if(startup) {
                timeLog("[Putil Activator] Creating System Plugable took");
            }

            //create parser
            parserService = new ParserServiceImpl();

            if(startup) {
                timeLog("[Putil Activator] Creating Parser Service took");
            }

            //Set BundleContext to the Parser Service (and for at alisases manager trough the parser service)
            ParserServiceImpl.setBundleContext(bc);

            //Set ThreadPoolManager to the at Service
            ParserServiceImpl.setThreadPoolManager(thMan);

            //add platform commands to parser's array
            parserService.addCommands("info", new PluggableCommandsProxy(1));

            if(startup) {
                timeLog("[Putil Activator] Adding System Plugable to Parser Service took ");
            }
            //add default framework commands to parser's array

            if(startup) {
                timeLog("[Putil Activator] Creating Default Framework Plugable took ");
            }
            // Commands are grouped under names: "info", "fw" and, further down, "tm", each served
            // by a proxy built with its own number.
            parserService.addCommands("fw", new PluggableCommandsProxy(2));

            if(startup) {
                timeLog("[Putil Activator] Adding Default Framework to Parser Service took ");
            }

            //register parser service
            parserReg = bc.registerService(ParserService.class.getName(), parserService, null);

            // Read from the cached properties; the script runs only when this key is set.
            String prop = sysprops.getProperty("mbs.parser.startup");
            /*
             * mbs.parser.startup.onfwstart == true
             *      executes parser commands on framework start
             * mbs.parser.startup.onfwstart == false
             *      executes parser commands immediately
             */

            if(prop != null) { // if property is available
                boolean onFWStart = PropertyUtils.getBoolean(bc, "mbs.parser.startup.onfwstart");
                boolean isClean = PropertyUtils.getBoolean(bc, "mbs.storage.empty");


                // With onfwstart set, the script waits for the STARTED event, and only when
                // mbs.storage.empty is also true; otherwise it never runs.
                if(onFWStart) {
                    if(isClean) {
                        bc.addFrameworkListener(this);
                    }
                } else {
                    // Without onfwstart the script runs now: on a pool thread, or on the thread
                    // calling start, with output to System.out.
                    boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");

                    if(newThread) {
                        thMan.execute(new CommandsRunnable(prop), "Framework Startup Script");
                    } else {
                        parserService.executePerformed(new String[]{prop}, true, System.out);
                    }
                }
            }

            if(startup) {
                timeLog("[Putil Activator] Registering Parser Service took ");
            }

            //add service listener for pluggable commands
            String filter = "(objectclass=" + PluggableCommands.class.getName() + ')';
            // The listener is added before the existing services are listed, so a command service
            // registered between the two steps is still seen by one of them.
            bc.addServiceListener(this, filter);

            if(startup) {
                timeLog("[Putil Activator] Adding service listener took");
            }

            try {
                ServiceReference[] services = bc.getServiceReferences(PluggableCommands.class.getName(), null);

                // getServiceReferences may return null when nothing matches, hence the check; a
                // failure here is logged and start continues.
                if(services != null && services.length > 0) {



                    for(int j = 0; j < services.length; j++) {
                        parserService.addCommands(services[j]);
                    }

                }
            } catch(Exception e) {
                log.error("[Putil Activator] Could not get references to the registered pluggable commands.", null);
            }

            if(startup) {
                timeLog("[Putil Activator] Collecting plugable commands took");

                log.measure(NLS.fmt("[Putil Activator] [END - start method] PutilActivator.start() method executed for: {0}", String.valueOf(time[0] - time[2])));
                // Clearing the arrays ends measurement for this run; no timeLog call follows.
                points = null;
                time = null;
            }

            // Separate tm commands from other framework commands - not available when tm is not registered
            ServiceReference tmRef = bc.getServiceReference("com.zalnoren.mbs.services.transaction.TransactionManager");
            // The "tm" commands are added only when a TransactionManager service is registered at
            // this point in start.
            if (tmRef != null) {
                parserService.addCommands("tm", new PluggableCommandsProxy(3));
            }

        } catch(Throwable ee) {
            // A missing service class surfaces here as NoClassDefFoundError and is turned into a
            // BundleException.
            log.error("[Putil Activator] An error has occurred while starting ZalnoRen Utility Bundle.", ee);
            // Any failure, including errors such as NoClassDefFoundError, is logged and rethrown
            // as a BundleException so the framework sees the start fail.
            throw new BundleException("Error while starting ZalnoRen Utililty Bundle!", ee);
        }
    }
    /**
     * Called when the BundleActivator will be stops
     * @param bc bundle's context
     * @exception BundleException
     */
    public void stop(BundleContext bc) throws BundleException {

        try {
            //unregister thread pool
            thManReg.unregister();

            //unregister timer
            timer = null;
            // Both timer references are cleared before the timer is stopped.
            TimerRef.timer = null;
            timerReg.unregister();
            TimerServiceFactory.stopTimer();

            //stop all threadpools
            TPServiceFactory.stopThreadPool();
            // Thread pools are stopped after the timer, which was built on thMan.
            thMan = null;

            // The service listener is removed before parserService is cleared below, so
            // serviceChanged no longer reaches the parser once it is gone.
            systemReg.unregister();
            systemService = null;

            //remove service listener
            bc.removeServiceListener(this);

            //release parser
            parserReg.unregister();
            // Commands are cleared and aliases saved before the parser is released.
            ParserServiceImpl.clearCommands();
            if(ParserServiceImpl.aliasesManager != null) {
                ParserServiceImpl.aliasesManager.saveAliases();
                ParserServiceImpl.aliasesManager = null;
            }

            parserService.release();
            parserService = null;
        } catch(Throwable e) {
            // A failure at any step skips the steps after it; the error is logged and rethrown.
            log.error("[Putil Activator] An error has occurred while stopping ZalnoRen Utility Bundle.", e);
            throw new BundleException("Error while stopping ZalnoRen Utililty Bundle!", e);
        } finally {
            /**
             * Close log
             */
            log.close();
            // Runs in the finally block, so the log is closed even when teardown fails.
            log = null;
        }
    }

	public static SystemService getSystemService(){
		return systemService;
	}

    /**
     * The filter given in start limits events to PluggableCommands services; events other than
     * REGISTERED and UNREGISTERING, such as MODIFIED, are ignored.
     */
    public void serviceChanged(ServiceEvent event) {
        ServiceReference reference = event.getServiceReference();

        switch(event.getType()) {
        case ServiceEvent.REGISTERED:
            parserService.addCommands(reference);

            break;

        case ServiceEvent.UNREGISTERING:
            parserService.removeCommands(reference);

            break;
        }
    }

    public void frameworkEvent(FrameworkEvent event){

        // Other framework events are ignored so the script runs only on STARTED.
        if(event.getType() != FrameworkEvent.STARTED) {
            return;
        }

        // Removing the listener first makes the script run at most once per start.
        bc.removeFrameworkListener(this);
        boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");

        // Read here from the context property rather than the cached sysprops; nothing runs when
        // it is absent.
        String prop = bc.getProperty("mbs.parser.startup");
        if(prop != null) {
            if(newThread) {
                thMan.execute(new CommandsRunnable(prop), "Framework Startup Script");
            } else {
                parserService.executePerformed(new String[]{prop}, true, System.out);
            }
        }
    }

    /**
     * Lets the startup script run on a pool thread; it reads the outer parserService when run, not
     * when created.
     */
    private class CommandsRunnable implements Runnable {
        String prop;
        public CommandsRunnable(String prop) {
            this.prop = prop;
        }

        public void run() {
            parserService.executePerformed(new String[]{prop}, true, System.out);
        }
    }
}
