/*
 * Tests DateFormat. format writes RFC 1123 text in GMT. parse accepts that form, the RFC 850 form
 * with a two-digit year and the asctime form, and throws IllegalArgumentException on anything
 * else. T is the instant that S spells out.
 */
package com.zalnoren.util.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateFormatTest {

    static final long T = 784111777000L;
    static final String S = "Sun, 06 Nov 1994 08:49:37 GMT";

    @Test
    public void formatWritesRfc1123() {
        assertEquals(S, DateFormat.format(T));
        StringBuffer sb = new StringBuffer("x");
        // The StringBuffer form appends to the buffer and returns its whole contents.
        assertEquals("x" + S, DateFormat.format(T, sb));
        assertEquals("x" + S, sb.toString());
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(DateFormat.parse(DateFormat.format()) - now) < 5000);
    }

    @Test
    public void parseReadsTheThreeForms() {
        assertEquals(T, DateFormat.parse(S));
        assertEquals(T, DateFormat.parse("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(T, DateFormat.parse("Sun Nov  6 08:49:37 1994"));
    }

    @Test
    public void formatAndParseRules() {
        // The first instant of year 10000, written with five year digits.
        assertEquals("Sat, 01 Jan 10000 00:00:00 GMT", DateFormat.format(253402300800000L));
        // Formatting a time that has milliseconds must not change what the next parse returns.
        DateFormat.format(T + 123);
        assertEquals(T, DateFormat.parse(S));
        // 864000000 ms is ten days, so Nov 16 is T plus ten days.
        assertEquals(T + 864000000L, DateFormat.parse("Wed Nov 16 08:49:37 1994"));
        // Year 70 reads as 1970, giving 0, and year 69 as 2069.
        assertEquals(0L, DateFormat.parse("Thursday, 01-Jan-70 00:00:00 GMT"));
        assertEquals(DateFormat.parse("Tue, 01 Jan 2069 00:00:00 GMT"),
            DateFormat.parse("Tuesday, 01-Jan-69 00:00:00 GMT"));
    }

    @Test
    public void parseRejectsMalformedDates() {
        // Each string breaks the format: a lowercase month, a '.' in the time, '-' before the
        // year, or no time at all.
        String[] bad = {"Sun, 06 nov 1994 08:49:37 GMT", "Sun, 06 Nov 1994 08.49:37 GMT",
            "Sunday, 06-Nov-94 08:49.37 GMT", "Sun Nov  6 08:49:37-1994", "Sun, 06 Nov 1994",
            "Sunday, 06-Nov-94", "Sun Nov  6"};
        for (int i = 0; i < bad.length; i++) {
            try {
                DateFormat.parse(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
