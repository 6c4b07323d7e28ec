package com.dorrinia.workspace;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats and arithmetic.
 */
public class DateHelper {

    /** Parses and formats dates like "30 Oct 2013"; lock it while using it. */
    public static final DateFormat ymdDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    private DateHelper() {
    }

    /**
     * Formats a date in UTC for use in file names, e.g. 20131030T101502Z.
     */
    public static String formatISOZulu(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
