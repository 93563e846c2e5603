/*
 * Tests the util bundle's activator inside an embedded Felix that FelixRule builds fresh for each
 * test. Each test starts util, then checks the registered services, the timer thread, the startup
 * script and the output of parser commands, often across a stop and start of util. Commands go
 * through the ParserService with echo off, and their output is read from a byte stream. System
 * properties set through prop, and any capture of System.out, are undone after each test, because
 * both are global to the VM.
 */
package com.zalnoren.util;

import static org.junit.Assert.*;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.stubs.ResourceManagerStub;
import com.zalnoren.stubs.TransactionManagerStub;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

public class UtilActivatorTest {

    @Rule
    public FelixRule felix = new FelixRule();

    /**
     * The class names assertServices checks; all must be registered while util is started and none
     * after it stops.
     */
    static final String[] SERVICES = {"com.zalnoren.util.threadpool.ThreadPoolManager",
        "com.zalnoren.util.threadpool.ThreadPoolFactory", "com.zalnoren.util.timer.Timer",
        "com.zalnoren.util.system.SystemService", ParserService.class.getName()};

    /**
     * Saved at construction, before capture replaces System.out, so restore can put it back.
     */
    PrintStream sysout = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    /**
     * Every key set through prop; restore clears them so a property cannot leak into a later test
     * in the same VM.
     */
    Vector keys = new Vector();

    @After
    public void restore() {
        System.setOut(sysout);
        for (int i = 0; i < keys.size(); i++) {
            System.clearProperty((String)keys.elementAt(i));
        }
    }

    void prop(String key, String value) {
        keys.addElement(key);
        System.setProperty(key, value);
    }

    /** Captures System.out, each line prefixed with the name of the thread that printed it */
    void capture() {
        // Autoflush is on and only println(String) is overridden, so only such lines get the
        // thread prefix, e.g. "FelixDispatchQueue:> help".
        System.setOut(new PrintStream(buf, true) {
            public void println(String s) {
                super.println(Thread.currentThread().getName() + ":" + s);
            }
        });
    }

    String waitFor(String s) throws Exception {
        // Polls at most 1000 times at 10 ms, about 10 seconds, and returns the buffer whether or
        // not s appeared, so callers must still check it.
        for (int i = 0; i < 1000 && buf.toString().indexOf(s) < 0; i++) {
            Thread.sleep(10);
        }
        return buf.toString();
    }

    static String run(BundleContext bc, String commands) {
        // The parser is looked up through the given context on each call, so it is the service of
        // util's current start.
        ParserService parser = (ParserService)bc.getService(bc.getServiceReference(ParserService.class.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One string may hold several commands separated by ';'; with echo off the output holds
        // only their results.
        parser.executePerformed(new String[]{commands}, false, new PrintStream(out, true));
        return out.toString();
    }

    String run(String commands) {
        return run(felix.context(), commands);
    }

    Bundle startUtil() throws Exception {
        Bundle util = felix.installUtil();
        util.start();
        return util;
    }

    /**
     * Matches live threads by the timer's name; tests compare a snapshot from before a start with
     * one from after, to single out the thread this start created.
     */
    static Vector timers() {
        Vector v = new Vector();
        for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
            Thread t = (Thread)i.next();
            if (t.isAlive() && t.getName().equals("com.zalnoren.util: Timer")) {
                v.addElement(t);
            }
        }
        return v;
    }

    void assertServices(boolean registered) {
        for (int i = 0; i < SERVICES.length; i++) {
            // The service name is the failure message, so a failure names the missing or leftover
            // service.
            assertEquals(SERVICES[i], registered, felix.context().getServiceReference(SERVICES[i]) != null);
        }
    }

    @Test
    public void startRegistersServicesAndStopRemovesThem() throws Exception {
        Vector timers = timers();
        Bundle util = startUtil();
        assertServices(true);
        Vector started = timers();
        started.removeAll(timers);
        // Exactly one new timer thread must appear per start.
        assertEquals(1, started.size());
        util.stop();
        assertServices(false);
        assertNull(ThreadPoolManagerImpl.threadPool);
        Thread timer = (Thread)started.elementAt(0);
        // After stop, the timer thread must end within 10 seconds.
        timer.join(10000);
        assertFalse(timer.isAlive());
        // Starting the same bundle again must bring back the services, the pool and a working
        // parser.
        util.start();
        assertServices(true);
        assertNotNull(ThreadPoolManagerImpl.threadPool);
        assertTrue(run("info.mem").startsWith("Total memory: "));
    }

    @Test
    public void startupScriptRunsInlineOrOnPoolThread() throws Exception {
        prop("mbs.parser.startup", "help;fw.lb;info.mem");
        capture();
        Bundle util = startUtil();
        // An inline run echoes each command on the test's own thread, so each echo line starts
        // with this name.
        String me = Thread.currentThread().getName() + ":";
        String out = buf.toString();
        int help = out.indexOf(me + "> help\n"), lb = out.indexOf(me + "> fw.lb\n");
        int mem = out.indexOf(me + "> info.mem\n");
        // Each echo must come before its output, and the outputs must keep script order; "fw.lb -
        // " is a line of the help, and "\tcom.zalnoren.util" a row of the bundle list.
        assertTrue(out, help >= 0 && help < out.indexOf("fw.lb - ") && out.indexOf("fw.lb - ") < lb
                && lb < out.indexOf("\tcom.zalnoren.util") && out.indexOf("\tcom.zalnoren.util") < mem
                && mem < out.indexOf("Total memory: "));
        util.stop();
        // With newthread set, the script runs on the pool thread named in the assert, so the test
        // waits for the last command's output.
        prop("mbs.parser.startup.newthread", "true");
        buf.reset();
        util.start();
        assertTrue(waitFor("Total memory").indexOf("com.zalnoren.util: Framework Startup Script:> info.mem") >= 0);
    }

    /** Restarts the framework and waits until its events so far are delivered */
    void restart(Framework fw, String sync) throws Exception {
        fw.stop();
        fw.waitForStop(10000);
        fw.start();
        // The listener is added after start, so it only sees the install below.
        fw.getBundleContext().addBundleListener(new BundleListener() {
            public void bundleChanged(BundleEvent e) {
                System.out.println("synced " + e.getBundle().getSymbolicName());
            }
        });
        // The sync name must differ per call, since each call writes and installs a jar of that
        // name.
        felix.install(sync, new String[0], new String[0]);
        waitFor(":synced " + sync);
    }

    @Test
    public void startupScriptOnFrameworkStarted() throws Exception {
        prop("mbs.parser.startup", "help");
        prop("mbs.parser.startup.onfwstart", "true");
        capture();
        startUtil();
        Framework fw = (Framework)felix.context().getBundle();
        restart(fw, "s1");
        // With onfwstart set, a plain restart must not run the script.
        assertEquals(-1, buf.toString().indexOf("> help"));
        // Once mbs.storage.empty is true, the restart runs the script on the Felix dispatch
        // thread, before the sync line.
        prop("mbs.storage.empty", "true");
        restart(fw, "s2");
        String out = buf.toString();
        assertTrue(out, out.indexOf("FelixDispatchQueue:> help") >= 0 && out.indexOf("> help") < out.indexOf(":synced s2"));
    }

    @Test
    public void fwCommands() throws Exception {
        startUtil();
        long id = felix.install("b", new String[0], new String[0]).getBundleId();
        // This bundle imports a package nothing exports, so it cannot resolve and fw.start must
        // report failure.
        long bad = felix.install("bad", new String[]{"Import-Package: no.such"}, new String[0]).getBundleId();
        String out = run("fw.start " + id + ";fw.lb");
        assertTrue(out, out.startsWith("Bundle " + id + " is ACTIVE\n") && out.indexOf("\n" + id + "\tACTIVE\tb\n") > 0);
        assertEquals("Bundle " + id + " is RESOLVED\n", run("fw.stop " + id));
        assertTrue(run("fw.start " + bad).startsWith("Could not start bundle " + bad + ": "));
        // Each bad argument prints one line, and the parser goes on to the next command.
        assertEquals("fw.start needs a bundle id\nNot a bundle id: x\nNo bundle with id 99\n",
                run("fw.start;fw.stop x;fw.stop 99"));
    }

    @Test
    public void infoAndTmCommands() throws Exception {
        prop("mbs.test.key", "v");
        Bundle util = startUtil();
        assertEquals("mbs.test.key = v\ninfo.prop needs a property name\nNo resource manager is registered\n"
                + "Unknown command group: tm\n", run("info.prop mbs.test.key;info.prop;info.res;tm.current"));
        util.stop();
        // The stubs are registered before util starts, so the started parser finds both managers
        // and the tm group exists.
        ServiceRegistration rm = felix.context().registerService(ResourceManager.class.getName(), new ResourceManagerStub(), null);
        ServiceRegistration tm = felix.context().registerService(TransactionManager.class.getName(), new TransactionManagerStub(), null);
        util.start();
        String out = run("info.res;tm.current");
        assertTrue(out, out.startsWith("EmptyContext: ") && out.endsWith("No transaction on this thread\n"));
        util.stop();
        util.start();
        // Unregistering after start keeps the tm group, but tm.current then reports the missing
        // manager.
        tm.unregister();
        assertEquals("No transaction manager is registered\n", run("tm.current"));
        util.stop();
        rm.unregister();
        util.start();
        // After a start with no resource manager, info.res reports it and the tm group is unknown.
        assertEquals("No resource manager is registered\nUnknown command group: tm\n", run("info.res;tm.current"));
    }

    @Test
    public void aliasIsUsedAndKeptOverRestart() throws Exception {
        prop("mbs.test.key", "v");
        Bundle util = startUtil();
        // The alias works in the same string that defines it, and after a restart it is still
        // listed and usable.
        assertEquals("Alias p = info.prop\nmbs.test.key = v\n", run("alias p info.prop;p mbs.test.key"));
        util.stop();
        util.start();
        assertEquals("p = info.prop\nmbs.test.key = v\n", run("alias;p mbs.test.key"));
    }

    @Test
    public void pluggableCommandsOfAnotherBundle() throws Exception {
        Bundle util = startUtil();
        Bundle b = felix.install("b", new String[0], new String[0]);
        b.start();
        // Registered from bundle b's context, so the parser must pick up groups of other bundles;
        // the command prints its name and first argument.
        ServiceRegistration reg = b.getBundleContext().registerService(PluggableCommands.class.getName(), new PluggableCommands() {
            public void executeCommand(String command, String[] args, PrintStream out) {
                out.println(command + " " + args[0]);
            }
            public CommandInfo[] getCommandsInfo() {
                return new CommandInfo[]{new CommandInfo("go", "")};
            }
            public String getGroupHelpMessage() {
                return "";
            }
            public String getGroupName() {
                return "x";
            }
        }, null);
        assertEquals("go 1\n", run("x.go 1"));
        // The group stays usable after util restarts, and its unregistration removes it at once.
        util.stop();
        util.start();
        assertEquals("go 2\n", run("x.go 2"));
        reg.unregister();
        assertEquals("Unknown command group: x\n", run("x.go 3"));
    }

    @Test
    public void measurementsArePrinted() throws Exception {
        // These properties make the startup timings print on the console; each timing line
        // contains "took" and ends in ":" and a number.
        prop("mbs.measurements.full", "true");
        prop("mbs.putil.console", "true");
        capture();
        startUtil();
        int n = 0;
        for (StringTokenizer st = new StringTokenizer(buf.toString(), "\n"); st.hasMoreTokens();) {
            String line = st.nextToken();
            if (line.indexOf("took") >= 0) {
                n++;
                // The number after the last colon must parse and be zero or more.
                assertTrue(line, Long.parseLong(line.substring(line.lastIndexOf(':') + 1).trim()) >= 0);
            }
        }
        assertEquals(19, n);
    }

    @Test
    public void unknownNamesAreReportedAndNextCommandRuns() throws Exception {
        startUtil();
        // Surrounding blanks are trimmed, the empty command between ";;" prints nothing, and a
        // word without a dot that is no alias is reported.
        String out = run(" zz.a ;fw.zz;;zz 1;info.mem");
        assertTrue(out, out.startsWith("Unknown command group: zz\nUnknown command: fw.zz\n"
                + "Unknown command or alias: zz\nTotal memory"));
        // An alias that names itself must not hang the parser; info.mem after it still runs.
        assertTrue(run("alias loop loop;loop;info.mem").indexOf("Total memory") > 0);
    }
}
