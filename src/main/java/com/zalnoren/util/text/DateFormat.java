package com.zalnoren.util.text;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date format util related functions.
 * <p>
 * Most of the calculations are hardcoded.
 */
public class DateFormat {

    /**
     * Static initializers run in textual order, so this block sets zone before the calendar field
     * below is built with it.
     */
    protected static TimeZone zone = null;
    static {
        TimeZone tz = null;
        try {
            // Any failure here is printed and swallowed, so zone stays null.
            tz = (TimeZone)PrivilegedRunner.doPrivileged(null, new PrivilegedDispatcher() {
                public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3,
                        Object arg4) throws Exception {
                    return getTimeZone(); 
                }
            }, 0, null);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        zone = tz;
    }

    protected static final String[] MONTH_NAMES = { "Jan", "Feb", "Mar",
            "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    protected static final String[] WEEK_DAYS = { "Sun", "Mon", "Tue", "Wed",
            "Thu", "Fri", "Sat" };

    /**
     * @GuardedBy this#calendar
     */
    protected static Calendar calendar = new GregorianCalendar(zone);

    /**
     * cached date object
     * @GuardedBy this#calendar
     */
    protected static Date date = calendar.getTime();

    /**
     * Determines the time zone. If the property is not set, GMT is used.
     * 
     * @return time zone object for the date format.
     */
    final static TimeZone getTimeZone() {
        // Unset property gives GMT, the value "default" gives the JVM default zone, and anything
        // else is passed to TimeZone.getTimeZone, which falls back to GMT for unknown IDs.
        String id = PropertyUtils.getProperty(null,
                "mbs.dateformat.timezone", null);
        return id == null ? TimeZone.getTimeZone("GMT") : id
                .equals("default") ? TimeZone.getDefault() : TimeZone
                .getTimeZone(id);
    }

    /**
     * Format the date in <i>RFC 1123</i> format.
     * 
     * @return a <code>String</code> representing the date in <i>RFC 1123</i>
     *         format.
     */
    public static String format() {

        // The shared date object is guarded by the calendar lock as well, since setTime and the
        // field reads must not interleave with another thread.
        synchronized (calendar) { // do all calendar and time zone operations
            // in single synchronized block
            date.setTime(System.currentTimeMillis());
            calendar.setTime(date);

            return format(calendar, null);
        }
    }

    /**
     * Format the passed date in <i>RFC 1123</i> format.
     * 
     * @param date
     *            the date as a long
     * @return a <code>String</code> representing the date in <i>RFC 1123</i>
     *         format.
     */
    public static String format(long date) {
        return format(date, null);
    }

    /**
     * Format the passed date in <i>RFC 1123</i> format.
     * 
     * @param date
     *            the date as a long
     * @param tbuff
     *            the <code>StringBuffer</code> to add the date to
     * @return a <code>String</code> representing the date in <i>RFC 1123</i>
     *         format.
     */
    public static String format(long date, StringBuffer tbuff) {

        // The static date field is named explicitly because the parameter shadows it.
        synchronized (calendar) { // do all calendar and time zone operations
            // in single synchronized block
            DateFormat.date.setTime(date);
            calendar.setTime(DateFormat.date);

            return format(calendar, tbuff);
        }
    }

    /**
     * Helper method to format a given <code>Calendar</code> instance into a
     * given <code>StringBuffer</code>.
     * 
     * @param calendar
     *            the calendar to format
     * @param tbuff
     *            the <code>StringBuffer</code> to add the date to
     * @return the formatted date
     */
    private static String format(Calendar calendar, StringBuffer tbuff) {

        // Output layout is "Sun, 06 Nov 1994 08:49:37 GMT", 29 characters with a GMT zone.
        // DAY_OF_WEEK runs 1 (Sunday) to 7, hence the -1 when indexing WEEK_DAYS. When a buffer is
        // passed in, the returned string also holds whatever the buffer held before.
        if (tbuff == null) {
            // enough for date formated according to RFC 1123
            tbuff = new StringBuffer(30);
        }

        // Day of week
        tbuff.append(WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        tbuff.append(", ");

        // Day of month
        formatDoubleDigit(tbuff, calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is 0-based, so it indexes MONTH_NAMES directly.
        tbuff.append(' ');

        // Month
        tbuff.append(MONTH_NAMES[calendar.get(Calendar.MONTH)]);
        tbuff.append(' ');

        // Year
        appendInt(tbuff, calendar.get(Calendar.YEAR));
        tbuff.append(' ');

        // Time
        formatDoubleDigit(tbuff, calendar.get(Calendar.HOUR_OF_DAY));
        tbuff.append(':');
        formatDoubleDigit(tbuff, calendar.get(Calendar.MINUTE));
        tbuff.append(':');
        formatDoubleDigit(tbuff, calendar.get(Calendar.SECOND));
        // The zone is written as the calendar's zone ID, so a non-GMT zone gives a longer, non-GMT
        // suffix.
        tbuff.append(' ');

        // Time zone
        tbuff.append(calendar.getTimeZone().getID());
        return tbuff.toString();
    }

    /**
     * Parse a time/date string. Any of the three formats specified by
     * <i>HTTP/1.0</i> may be used.
     * <p>
     * <i>HTTP/1.0</i> time header formats:
     * 
     * <pre>
     *    Sun, 06 Nov 1994 08:49:37 GMT   ; RFC 822, updated by RFC 1123
     *    Sunday, 06-Nov-94 08:49:37 GMT   ; RFC 850, obsoleted by RFC 1036
     *    Sun Nov  6 08:49:37 1994        ; ANSI C's asctime() format
     * </pre>
     */
    public static long parse(String str) throws IllegalArgumentException {
        // A comma after position 0 selects RFC 1123 or RFC 1036, and a dash decides between them.
        // With no comma the string is read as asctime. A null string throws NullPointerException.
        return str.indexOf(',') > 0 ? (str.indexOf('-') > 0) ? parseRFC1036(str)
                : parseRFC1123(str) : parseASC(str);
    }

    /**
     * Parse time in the <i>ASC</i> format.
     * 
     * @param str date in asc format. must be in the format specified by
     *            <i>HTTP/1.0 </i>
     * @return the date parsed date.
     * @exception IllegalArgumentException
     *                if date parse problems occurs.
     */
    public static long parseASC(String str) throws IllegalArgumentException {

        try {
            // Fixed positions: "Sun Nov  6 08:49:37 1994". The weekday name is not checked. A
            // string too short for these offsets is rejected like any other malformed one.
            if (str.charAt(3) == ' ') {
                int month = locateMonth(str.substring(4, 7));
                int day;
                if (str.charAt(7) == ' ') {
                    // day may be padded with a leading space
                    if (str.charAt(8) == ' ') {
                        // A space at position 8 means a one-digit day padded with a leading space.
                        day = Integer.parseInt(str.substring(9, 10));
                    } else {
                        day = Integer.parseInt(str.substring(8, 10));
                    }
                    if (str.charAt(10) == ' ') {
                        int hour = Integer.parseInt(str.substring(11, 13));
                        if (str.charAt(13) == ':') {
                            int minute = Integer.parseInt(str.substring(14, 16));
                            if (str.charAt(16) == ':') {
                                int second = Integer.parseInt(str
                                        .substring(17, 19));
                                if (str.charAt(19) == ' ') {
                                    // The year takes all remaining text, so trailing characters
                                    // make parseInt fail.
                                    int year = Integer.parseInt(str
                                            .substring(20));

                                    long date;

                                    // The six-argument set leaves milliseconds untouched, so they
                                    // are cleared first, or a value left from an earlier call
                                    // would leak in. Fields are taken in the calendar's zone, and
                                    // the lenient calendar rolls out-of-range values over.
                                    synchronized (calendar) { // do all
                                        // calendar and time
                                        // zone operations in
                                        // single synchronized
                                        // block
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        calendar.set(year, month, day, hour,
                                                minute, second);

                                        date = calendar.getTime().getTime();
                                    }
                                    return date;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
        } catch (StringIndexOutOfBoundsException sioobe) {
        }
        // Reached on a separator mismatch, on a NumberFormatException, including a bad month
        // name, and on a string that is too short.
        throw new IllegalArgumentException();
    }

    /**
     * Parse date in <i>RFC 1036</i> format. Used internally by
     * parse(String).
     * 
     * @return the date parsed date
     * @exception IllegalArgumentException
     *                if date parse problems occurs
     */
    public static long parseRFC1036(String str) throws IllegalArgumentException {
        try {
            // Everything up to ", " is the weekday name, which is skipped unchecked. Offsets below
            // apply to "06-Nov-94 08:49:37 GMT".
            int start = str.indexOf(", ");
            if (start != -1) {
                str = str.substring(start + 2);
                int day = Integer.parseInt(str.substring(0, 2));
                if (str.charAt(2) == '-') {
                    int month = locateMonth(str.substring(3, 6));
                    if (str.charAt(6) == '-') {
                        int year = Integer.parseInt(str.substring(7, 9));
                        // Two-digit year pivot: 70..99 become 1970..1999 and 00..69 become
                        // 2000..2069, for example 94 becomes 1994 and 05 becomes 2005.
                        year += (year >= 70) ? 1900 : 2000;
                        if (str.charAt(9) == ' ') {
                            int hour = Integer.parseInt(str.substring(10, 12));
                            if (str.charAt(12) == ':') {
                                int minute = Integer
                                        .parseInt(str.substring(13, 15));
                                if (str.charAt(15) == ':') {
                                    int second = Integer.parseInt(str
                                            .substring(16, 18));
                                    // Only the space is checked; the zone name after it is never
                                    // read.
                                    if (str.charAt(18) == ' ') {

                                        long date;

                                        synchronized (calendar) { // do all
                                            // calendar and time
                                            // zone operations in
                                            // single synchronized
                                            // block
                                            calendar.set(Calendar.MILLISECOND,
                                                    0);
                                            calendar.set(year, month, day,
                                                    hour, minute, second);

                                            date = calendar.getTime().getTime();
                                        }
                                        return date;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
        } catch (StringIndexOutOfBoundsException sioobe) {
        }
        throw new IllegalArgumentException();
    }

    /**
     * Parse date in <i>RFC 1123</i> format. Used internally by
     * parse(String).
     * 
     * @return the date parsed date
     * @exception IllegalArgumentException
     *                if date parse problems occurs
     */
    public static long parseRFC1123(String str)
            throws IllegalArgumentException {
        try {
            // Fixed positions: "Sun, 06 Nov 1994 08:49:37 GMT". Text after position 25 is not
            // read, so the named zone is ignored.
            if (str.charAt(3) == ',' && str.charAt(4) == ' ') {
                int day = Integer.parseInt(str.substring(5, 7));
                if (str.charAt(7) == ' ') {
                    int month = locateMonth(str.substring(8, 11));
                    if (str.charAt(11) == ' ') {
                        int year = Integer.parseInt(str.substring(12, 16));
                        if (str.charAt(16) == ' ') {
                            int hour = Integer.parseInt(str.substring(17, 19));
                            if (str.charAt(19) == ':') {
                                int minute = Integer
                                        .parseInt(str.substring(20, 22));
                                if (str.charAt(22) == ':') {
                                    int second = Integer.parseInt(str
                                            .substring(23, 25));
                                    if (str.charAt(25) == ' ') {

                                        long date;

                                        synchronized (calendar) { // do all
                                            // calendar and time
                                            // zone operations in
                                            // single synchronized
                                            // block
                                            calendar.set(Calendar.MILLISECOND,
                                                    0);
                                            calendar.set(year, month, day,
                                                    hour, minute, second);

                                            date = calendar.getTime().getTime();
                                        }
                                        return date;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
        } catch (StringIndexOutOfBoundsException sioobe) {
        }
        throw new IllegalArgumentException();
    }

    /**
     * Locates the index number of a given month.
     * 
     * @param monthName
     *            string containing the month
     * @return month index
     * @see MONTH_NAMES
     */
    protected static int locateMonth(String monthName)
            throws NumberFormatException {
        // Matching is exact and case-sensitive: "nov" or "November" fails.
        for (int i = 0; i < MONTH_NAMES.length; ++i) {
            if (MONTH_NAMES[i].equals(monthName)) {
                return i;
            }
        }

        // NumberFormatException is thrown so the parse methods' catch turns it into
        // IllegalArgumentException.
        throw new NumberFormatException("Invalid month: " + monthName);
    }

    /**
     * Formats the given number as two digit number
     * 
     * @param sb
     *            string buffer to write to
     * @param number
     *            number to be formatted as a 2-digit value. The caller should
     *            ensure that the number is 2-digit.
     * @exception IllegalArgumentException
     *                if the number is greater than 99
     */
    protected static void formatDoubleDigit(StringBuffer sb, int number) {
        // Only the upper bound is checked. A negative value would index outside digits. Calendar
        // hour, minute, second and day values stay within 0..59. Example: 7 gives "07".
        if (number > 99) {
            throw new IllegalArgumentException("It's more than double digit!");
        }
        int tens = number / 10;
        int ones = number % 10;

        sb.append(digits[tens]);
        sb.append(digits[ones]);
    }

    /**
     * Adds a string representation of the given number to a given string
     * buffer.
     * 
     * @param sb
     *            string buffer where the int should be added to.
     * @param number
     *            int being processed.
     */
    protected static void appendInt(StringBuffer sb, int number) {
        // Four-digit values are emitted digit by digit, for example 1994 gives 1, 9, 9, 4. Others
        // use StringBuffer.append(int), so 999 gives "999" without zero padding.
        if (number > 999 && number <= 9999) { // other numbers go via
            // the slow path
            int div = 1000;
            while (div > 1) {
                sb.append(digits[number / div]);
                number %= div;
                div /= 10;
            }
            sb.append(digits[number]);
        } else {
            sb.append(number);
        }
    }

    /** digit constants */
    final static char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
}
