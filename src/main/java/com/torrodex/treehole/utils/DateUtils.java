/*
 * Formats and checks times for bookings. Two formatters turn a database date string or a Unix time
 * in seconds into the same year-month-day-hour-minute resource text. A third shows hour and minute
 * for today and month and day otherwise, and getTime turns a minute count into hours and minutes.
 * isAvailableTime parses each existing booking start, widens it by the buffer on both sides and
 * rejects a requested hour inside that span on the same day.
 */
package com.torrodex.treehole.utils;

import android.content.Context;

import com.torrodex.treehole.R;
import com.minapp.android.sdk.util.DateUtil;

import java.util.Calendar;
import java.util.List;

public class DateUtils {
    private static final int BUFFER_TIME = 30;  //预约前后的缓冲时间（分钟）

    /**
     * Returns an empty string when the database date does not parse to a Calendar; Calendar months
     * are zero-based, hence the +1.
     */
    public static String BookDatetime2String(Context context, String bookDatetime) {
        Calendar datetime = DateUtil.parseDBDateString(bookDatetime);
        if (datetime != null){
            int year = datetime.get(Calendar.YEAR);
            int month = datetime.get(Calendar.MONTH)+1;
            int day = datetime.get(Calendar.DAY_OF_MONTH);
            int hour = datetime.get(Calendar.HOUR_OF_DAY);
            int minute = datetime.get(Calendar.MINUTE);
            return context.getString(R.string.my_order_book_datetime, year, month, day, hour, minute);
        }

        return "";
    }

    /**
     * The timestamp is in seconds and is scaled to milliseconds, then read in the device's default
     * time zone.
     */
    public static String Timestamp2String(Context context, long timestamp){
        Calendar datetime = Calendar.getInstance();
        datetime.setTimeInMillis(timestamp*1000);
        int year = datetime.get(Calendar.YEAR);
        int month = datetime.get(Calendar.MONTH)+1;
        int day = datetime.get(Calendar.DAY_OF_MONTH);
        int hour = datetime.get(Calendar.HOUR_OF_DAY);
        int minute = datetime.get(Calendar.MINUTE);
        return context.getString(R.string.my_order_book_datetime, year, month, day, hour, minute);
    }

    /**
     * The month goes straight into Calendar.set, so it must be zero-based. The time list must be
     * at least as long as the date list, since both are read at index i. Null lists mean no
     * bookings, and every hour is open.
     */
    public static boolean isAvailableTime(int year, int month, int day, int hour,
                                          List<String> teacherBookDateList, List<Integer> teacherBookTimeList){
        if (teacherBookDateList == null || teacherBookTimeList == null)
            return true;

        Calendar bookTime = Calendar.getInstance();
        bookTime.set(year, month, day, hour, 0);

        for (int i = 0; i < teacherBookDateList.size(); i++) {
            String bookDate = teacherBookDateList.get(i);
            int bookDuration = teacherBookTimeList.get(i);

            Calendar startTime = DateUtil.parseDBDateString(bookDate);
            if (startTime != null){
                // The end is cloned before the start is moved back, so it is measured from the
                // unbuffered start.
                Calendar endTime = (Calendar)startTime.clone();

                startTime.add(Calendar.MINUTE, -BUFFER_TIME);
                endTime.add(Calendar.MINUTE, BUFFER_TIME + bookDuration);

                if((bookTime.get(Calendar.YEAR) == startTime.get(Calendar.YEAR)) &&
                        (bookTime.get(Calendar.MONTH) == startTime.get(Calendar.MONTH)) &&
                        (bookTime.get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH))){
                    int bookDateHour = bookTime.get(Calendar.HOUR_OF_DAY);
                    int startHour = startTime.get(Calendar.HOUR_OF_DAY);
                    int endHour = endTime.get(Calendar.HOUR_OF_DAY);
                    // A buffered end past midnight takes the rest of the day.
                    if (endTime.get(Calendar.DAY_OF_MONTH) != startTime.get(Calendar.DAY_OF_MONTH)) endHour += 24;

                    // Only whole hours are compared, inclusively. A 60-minute booking at 14:00
                    // spans 13:30 to 15:30, so hours 13, 14 and 15 are refused. One at 23:00 ends
                    // at 00:30 the next day, so endHour becomes 24 and hours 22 and 23 are
                    // refused.
                    if (bookDateHour >= startHour && bookDateHour <= endHour){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static String updatedAt2String(Context context, long updatedAt){
        Calendar datetime = Calendar.getInstance();
        datetime.setTimeInMillis(updatedAt *1000);
        int month = datetime.get(Calendar.MONTH)+1;
        int day = datetime.get(Calendar.DAY_OF_MONTH);
        int hour = datetime.get(Calendar.HOUR_OF_DAY);
        int minute = datetime.get(Calendar.MINUTE);

        Calendar now = Calendar.getInstance();

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        // now is today's midnight, so anything from 00:00 today onward shows as hour and minute
        // and anything earlier as month and day.
        int compare = datetime.compareTo(now);
        if (compare >= 0)
            return context.getString(R.string.hour_minute, hour, minute);
        else
            return context.getString(R.string.month_day, month, day);
    }

    /**
     * Hours are neither padded nor wrapped: 125 gives 2:05 and 1500 gives 25:00.
     */
    public static String getTime(int minute) {
        String hh = String.valueOf(minute / 60);
        String mm = String.valueOf(minute % 60);

        if (minute % 60 < 10)
            mm = "0" + mm;

        return hh + ":" + mm;
    }
}
