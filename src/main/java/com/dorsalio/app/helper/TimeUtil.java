/*
 * Static time helpers: an estimated server clock and formatting of timestamps given in seconds.
 */
package com.dorsalio.app.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private static long baseElapsed = 0;
    private static long baseServerTime = 0;

    /**
     * Adds the milliseconds passed since baseElapsed to baseServerTime.
     */
    public static long getServerTime() {
        long elapsed = System.currentTimeMillis() - baseElapsed;
        return baseServerTime + elapsed;
    }

    /**
     * The input is in seconds, so 1 becomes 1000 ms; the pattern comes from the caller and uses
     * the default locale.
     */
    public static String formatTimestamp(long second, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(second * 1000);
        return sdf.format(date);
    }

}
