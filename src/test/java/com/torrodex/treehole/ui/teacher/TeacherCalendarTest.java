/*
 * Checks the teacher app's calendar. A user signed in by phone books orders through Orders, status
 * moves them along, and Orders.teacherApp then switches to the teacher and opens MainActivity.
 * pick taps a day cell found by its "day_N" tag. Orders.texts reads the shown schedule, duration
 * and user views, so only bookings visible on the picked day count.
 */
package com.torrodex.treehole.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TeacherCalendarTest {

    /**
     * Finds the day cell by its tag "day_" plus the day of the month, for example "day_20", in the
     * current month's grid.
     */
    private static void pick(Activity main, int day) {
        Flow.click(main.getWindow().getDecorView().findViewWithTag("day_" + day));
    }

    @Test
    public void pickedDayShowsItsBookingAndDetail() {
        Flow.signInByPhone("13800000001");
        // otherDay gives 20 when today is on or before the 15th and 5 otherwise, so day - 1 and
        // day + 1 are never today; for example, today 14 gives day 20, with neighbours 19 and 21.
        int day = Orders.otherDay();
        // A 60-minute booking at 14:30 for 120, moved to status 2, the taken-up state.
        Orders.status(Orders.book(Orders.at(day, 14, 30), 60, 120), 2);
        Activity main = Orders.teacherApp();
        Calendar now = Calendar.getInstance();
        assertEquals(Arrays.asList("你好，林老师"), Orders.texts(main, R.id.teacher_calendar_hello_title));
        assertEquals(Arrays.asList(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月"),
                Orders.texts(main, R.id.teacher_calendar_year_month_tv));
        // Before a day is picked, today is shown, and it has no booking.
        assertEquals(Collections.emptyList(), Orders.texts(main, R.id.teacher_calendar_schedule_tv));

        pick(main, day);
        // The end time is the start plus the duration: 14:30 plus 60 minutes is 15:30.
        assertEquals(Arrays.asList("14:30 - 15:30"), Orders.texts(main, R.id.teacher_calendar_schedule_tv));
        assertEquals(Arrays.asList("60分钟"), Orders.texts(main, R.id.teacher_calendar_duration_tv));
        assertEquals(1, Orders.texts(main, R.id.teacher_calendar_user_tv).size());

        Flow.click(Orders.shown(main.getWindow().getDecorView(), R.id.calendar_card).get(0));
        Activity detail = Flow.next(main, OrderDetailActivity.class);
        assertEquals(Arrays.asList("14:30 - 15:30"), Orders.texts(detail, R.id.order_detail_info_1_tv));
        assertEquals(Arrays.asList("60"), Orders.texts(detail, R.id.order_detail_info_2_tv));
        // The price is a float, so 120 shows as "120.0".
        assertEquals(Arrays.asList("120.0"), Orders.texts(detail, R.id.order_detail_info_3_tv));
    }

    /** A day lists its own booking orders, by time, once the teacher has taken them up. */
    @Test
    public void dayListsOnlyItsTakenBookingsInTimeOrder() {
        Flow.signInByPhone("13800000001");
        int day = Orders.otherDay();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // 23:30 plus 60 minutes ends at 00:30 the next day, yet the booking is listed on its start
        // day only. Status 5 still counts as taken.
        Orders.status(Orders.book(Orders.at(day, 23, 30), 60, 120), 5);
        Orders.status(Orders.book(Orders.at(day, 8, 0), 30, 60), 2);
        Orders.book(Orders.at(day, 12, 0), 30, 60);                       // pending
        // This booking starts at 23:50 on the day before and runs 20 minutes into day, but it must
        // not be listed on day.
        Orders.status(Orders.book(Orders.at(day - 1, 23, 50), 30, 60), 2);
        Orders.status(Orders.book(Orders.at(day + 1, 8, 0), 30, 60), 2);
        // Today's booking is asserted right after launch, since today is shown before anything is
        // picked.
        Orders.status(Orders.book(Orders.at(today, 10, 10), 30, 60), 2);
        // A question order has no booking time and must not appear on any picked day.
        Orders.status(Orders.ask("问题", 30), 5);
        Activity main = Orders.teacherApp();
        assertTrue(Orders.texts(main, R.id.teacher_calendar_schedule_tv).contains("10:10 - 10:40"));

        pick(main, day);
        // The rows are sorted by start time: 08:00 comes before 23:30 even though it was booked
        // later.
        assertEquals(Arrays.asList("08:00 - 08:30", "23:30 - 00:30"),
                Orders.texts(main, R.id.teacher_calendar_schedule_tv));
        pick(main, day + 1);
        assertEquals(Arrays.asList("08:00 - 08:30"), Orders.texts(main, R.id.teacher_calendar_schedule_tv));
    }
}
