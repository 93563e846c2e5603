/*
 * Tests Log, which sends messages to a registered LogService or, when there is none, to System.out
 * with "[0] " before each line. The tests replace System.out to capture the console and set
 * UtilActivator.points, both JVM-wide, so restore puts them back. ThreadPoolTimerTest also uses
 * logService to read what the pool logs.
 */
package com.zalnoren.util.ref;

import static org.junit.Assert.*;

import com.zalnoren.util.FelixRule;
import com.zalnoren.util.UtilActivator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class LogTest {

    @Rule
    public FelixRule felix = new FelixRule();

    private PrintStream sysout = System.out;

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @After
    public void restore() {
        System.setOut(sysout);
        UtilActivator.points = null;
    }

    /** Registers a LogService that records "level message [exception message]" */
    public static Vector logService(BundleContext bc) {
        final Vector got = new Vector();
        bc.registerService(LogService.class.getName(), new LogService() {
            public void log(int l, String m) {
                log(l, m, null);
            }
            public void log(int l, String m, Throwable t) {
                // Levels are the OSGi LogService constants, so the expected strings use 1 for
                // error, 3 for info (measure) and 4 for debug.
                got.addElement(l + " " + m + (t != null ? " " + t.getMessage() : ""));
            }
            public void log(ServiceReference r, int l, String m) {
                log(l, m, null);
            }
            public void log(ServiceReference r, int l, String m, Throwable t) {
                log(l, m, t);
            }
        }, null);
        return got;
    }

    private String console() {
        // Drops \r so that expected text written with \n still matches where println ends lines
        // with \r\n.
        String s = out.toString().replaceAll("\r", "");
        out.reset();
        return s;
    }

    @Test
    public void withoutLogServiceMessagesGoToConsoleAndStartupPointsAreRecorded() {
        // The Log constructor must fill the three points with rising nonzero times.
        long[] points = UtilActivator.points = new long[3];
        Log log = new Log(felix.context(), false);
        assertTrue(points[0] > 0 && points[0] <= points[1] && points[1] <= points[2]);
        System.setOut(new PrintStream(out, true));
        // d1 is dropped because debug stays off until setDebug(true). The stack trace follows e,
        // hence the startsWith check.
        log.debug("d1", null);
        log.setDebug(true);
        log.debug("d2", null);
        log.measure("m");
        log.error("e", new Exception("boom"));
        String s = console();
        assertTrue(s, s.startsWith("[0] d2\n[0] m\n[0] e\njava.lang.Exception: boom\n"));
    }

    @Test
    public void logServiceGetsMessagesConsoleOnlyWithPrintOnConsoleOrAfterClose() {
        Vector got = logService(felix.context());
        // The true argument turns debug on, as "4 d" shows. While a LogService exists, nothing
        // reaches the console until setPrintOnConsole(true). After close, e3 goes to the console
        // only.
        Log log = new Log(felix.context(), true);
        System.setOut(new PrintStream(out, true));
        log.debug("d", null);
        log.measure("m");
        log.error("e", new Exception("boom"));
        assertEquals("", console());
        log.setDebug(false);
        log.debug("d2", null);
        log.setPrintOnConsole(true);
        log.error("e2", null);
        assertEquals("[0] e2\n", console());
        log.close();
        log.error("e3", null);
        assertEquals("[0] e3\n", console());
        assertEquals("[4 d, 3 m, 1 e boom, 1 e2]", got.toString());
    }
}
