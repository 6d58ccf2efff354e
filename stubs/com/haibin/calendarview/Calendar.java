// Small replacement written for this app: the day bean of the month calendar stand-in
// (CalendarView). Month is 1-based (March is 3).
package com.haibin.calendarview;

public class Calendar {

    private final int year;
    private final int month;
    private final int day;

    Calendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    /** 1-based month. */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
