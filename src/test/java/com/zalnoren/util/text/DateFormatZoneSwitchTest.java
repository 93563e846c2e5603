/*
 * Expects the formatting zone to be Europe/Berlin, one hour past GMT in November, so T is written
 * as 09:49:37 with the zone id and read back.
 */
package com.zalnoren.util.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateFormatZoneSwitchTest {

    @Test
    public void zoneComesFromProperty() {
        String s = "Sun, 06 Nov 1994 09:49:37 Europe/Berlin";
        assertEquals(s, DateFormat.format(784111777000L));
        assertEquals(784111777000L, DateFormat.parse(s));
    }
}
