/*
 * Reads the system clock, either as epoch milliseconds or as a day key from the calendar in the
 * default zone.
 */
package org.xy.util;

import java.util.Calendar;

public class DateUtil {

    public static long getTime() {
        return System.currentTimeMillis();
    }

    /** Today as "year_month_day" without leading zeros, such as "2026_1_5". */
    public static String getDateString() {
        Calendar c = Calendar.getInstance();
        // MONTH counts from zero, so one is added: January gives 1.
        return c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH);
    }
}
