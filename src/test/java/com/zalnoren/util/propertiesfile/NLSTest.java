/*
 * Tests NLS. fmt fills numbered {n} placeholders from its arguments, and initializeMessages sets
 * the public static String fields of a class from properties files picked by the default locale.
 * The tests change the JVM-wide default locale, so restore puts DEF back after each one.
 */
package com.zalnoren.util.propertiesfile;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class NLSTest {

    static final String P = "com.zalnoren.util.propertiesfile.";
    static final Locale DEF = Locale.getDefault();

    /**
     * hidden is package-private and must keep "h". FIXED is final.
     */
    public static class Msg {
        public static String hello, title;
        public static final String FIXED = "f";
        static String hidden = "h";
    }

    /**
     * LOCALE "de" makes initializeMessages leave the field values alone under a plain de default,
     * as localeFieldKeepsCompiledMessages expects.
     */
    public static class Loc {
        public static final String LOCALE = "de";
        public static String a, b;
    }

    @After
    public void restore() {
        Locale.setDefault(DEF);
    }

    @Test
    public void fmtReplacesArguments() {
        assertEquals("a1", NLS.fmt("a{0}", "1"));
        assertEquals("2-1", NLS.fmt("{1}-{0}", "1", "2"));
        assertEquals("123", NLS.fmt("{0}{1}{2}", "1", "2", "3"));
        assertEquals("4321", NLS.fmt("{3}{2}{1}{0}", "1", "2", "3", "4"));
        // Ten arguments passed in an Object[] reach index 9.
        assertEquals("j:a", NLS.fmt("{9}:{0}",
            new Object[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"}));
    }

    @Test
    public void fmtKeepsWhatIsNoArgument() {
        // Read as Java source, the pattern is \{0} \\ \x. A backslash makes the next character
        // literal, giving {0} \ x with no substitution.
        assertEquals("{0} \\ x", NLS.fmt("\\{0} \\\\ \\x", "a"));
        // An index past the arguments, a non-digit, or a missing closing brace leaves the text as
        // written.
        assertEquals("{1} {a} {0 {", NLS.fmt("{1} {a} {0 {", "a"));
        assertEquals("null", NLS.fmt("{0}", (Object)null));
        // A null argument prints as "null", and a null array leaves the pattern unchanged.
        assertEquals("{0}", NLS.fmt("{0}", (Object[])null));
    }

    @Test
    public void messagesComeFromLocaleFiles() {
        Locale.setDefault(new Locale("de"));
        NLS.initializeMessages(P + "msg", Msg.class);
        assertEquals("Hallo", Msg.hello);
        // title is missing from msg_de, so it comes from msg.properties. reloadMessages reads the
        // files again and overwrites the change to hello.
        assertEquals("Title", Msg.title);
        Msg.hello = "x";
        NLS.reloadMessages();
        assertEquals("Hallo", Msg.hello);
    }

    @Test
    public void onlyPublicStaticFieldsAreLoadedAndRequired() {
        Locale.setDefault(new Locale("de"));
        NLS.initializeMessages(P + "msg", Msg.class);
        assertEquals("h", Msg.hidden);
        try {
            // reads msg_de.properties only, which lacks title
            NLS.initializeMessages(P + "msg_de", Msg.class);
            fail();
        } catch (RuntimeException e) {
            // The message must quote the field that has no value.
            assertTrue(e.getMessage(), e.getMessage().indexOf("'title'") > 0);
        }
    }

    @Test
    public void localeFieldKeepsCompiledMessages() {
        Locale.setDefault(new Locale("fr"));
        NLS.initializeMessages(P + "loc", Loc.class);
        assertEquals("root", Loc.a);
        // Under fr the root file supplied "root". Under de, which is LOCALE, the fields keep their
        // set values. Under de_DE, a takes the de_DE value while b stays, so the test expects only
        // files more specific than LOCALE to be applied.
        Loc.a = Loc.b = "C";
        Locale.setDefault(new Locale("de"));
        NLS.initializeMessages(P + "loc", Loc.class);
        assertEquals("C", Loc.a);
        Locale.setDefault(new Locale("de", "DE"));
        NLS.initializeMessages(P + "loc", Loc.class);
        assertEquals("de_DE", Loc.a);
        assertEquals("C", Loc.b);
        // msg.properties has a key b: it must not reach Loc
        NLS.initializeMessages(P + "msg", Msg.class);
        assertEquals("C", Loc.b);
    }
}
