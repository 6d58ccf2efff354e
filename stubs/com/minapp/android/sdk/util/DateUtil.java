// Replacement of the BaaS SDK, written for this app: parses the ISO 8601 date strings the app
// stores (e.g. 2026-12-18T14:30:00.000+08:00) into a Calendar in the default time zone.
package com.minapp.android.sdk.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"
    };

    /** Returns null when the string is null or not one of the accepted forms. */
    public static Calendar parseDBDateString(String text) {
        if (text == null) return null;
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            }
        }
        return null;
    }
}
