/*
 * Robolectric tests of the teacher side of the home screen: the teacher list and its follow
 * counts, the detail screen, booking and asking a teacher, paying and the pay result screen, and
 * paging that recovers from a failed request. Each test first signs in the same phone user.
 * teacherTab opens the home screen on its second tab, and the other static helpers open the
 * detail, drive a booking to the pay screen or hand that screen a paid result. Server state is
 * read back through OrderSteps helpers such as rows and get, to check orders, messages and
 * follows.
 */
package com.torrodex.treehole.ui.home;

import static com.torrodex.treehole.OrderSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.minapp.android.sdk.alipay.AlipayComponent;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.minapp.android.sdk.wechat.WechatComponent;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.pay.PayActivity;
import com.torrodex.treehole.ui.pay.PayResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

    /**
     * Every test here runs as this one signed-in user, whose id me() returns.
     */
    @Before
    public void signIn() {
        Flow.signInByPhone("13800000001");
    }

    /**
     * Launches the home screen and selects tab index 1, idling so the teacher list has loaded
     * before the test reads it.
     */
    static Activity teacherTab() {
        Activity main = Flow.launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.home_tab_title)).getTabAt(1).select();
        Flow.idle();
        return main;
    }

    static View teacherRow(Activity main) {
        return row(main, R.id.teacher_list, 0);
    }

    static TeacherDetailActivity detail(Activity main) {
        Flow.click(teacherRow(main));
        return Flow.next(main, TeacherDetailActivity.class);
    }

    static String me() {
        return THApplication.getCurrentUser().getId();
    }

    @Test
    public void teacherListFollowAndBook() {
        Activity main = teacherTab();
        assertText("林老师", teacherRow(main), R.id.teacher_name_tv);
        assertText("0", teacherRow(main), R.id.teacher_fans_tv);
        Flow.click(teacherRow(main).findViewById(R.id.teacher_follow_btn));
        // Following from the list raises the fan count to 1 on the row, on the teacher's record
        // and in teacher_follow; unfollowing brings all three back to 0.
        assertText("1", teacherRow(main), R.id.teacher_fans_tv);
        // Fetches the teacher through the request layer, to check the count stored on the server
        // rather than the one shown.
        Teacher t = get(cb -> MinappApiRequest.queryTeacher(TEACHER_INFO, cb));
        assertEquals(1, t.followCount);
        assertEquals(1, rows("teacher_follow", "user_id", me()).size());
        Flow.click(teacherRow(main).findViewById(R.id.teacher_follow_btn));
        assertText("0", teacherRow(main), R.id.teacher_fans_tv);
        assertEquals(0, rows("teacher_follow", "user_id", me()).size());
        // Row 1 is the footer, so the list holds a single teacher.
        assertText("没有更多了", row(main, R.id.teacher_list, 1), R.id.footer_desc);
        Flow.click(teacherRow(main).findViewById(R.id.order_button));
        assertEquals(TeacherBookActivity.class.getName(), started(main));
    }

    @Test
    public void teacherDetail() throws Exception {
        Activity main = teacherTab();
        // A comment saved for the teacher beforehand must appear as the first row of the detail's
        // comment list.
        Record c = new Table("teacher_comment").createRecord();
        c.put("teacher_id", TEACHER);
        c.put("user_id", me());
        c.put("comment", "讲得很好");
        c.save();
        TeacherDetailActivity d = detail(main);
        assertEquals("林老师", text(d, R.id.teacher_header_name_tv));
        assertEquals("从业5年", text(d, R.id.teacher_header_years_tv));
        assertEquals("30.0", text(d, R.id.teacher_header_ask_price_tv));
        assertText("讲得很好", row(d, R.id.teacher_comments_list, 0), R.id.teacher_comment_content_tv);
        Flow.click(d, R.id.teacher_follow_btn);
        assertEquals("1", text(d, R.id.teacher_header_follow_tv));
        Flow.click(d, R.id.ask_teacher_btn);
        assertEquals(TeacherAskActivity.class.getName(), started(d));
        // Booking from the detail first shows a warning dialog, and only its OK button starts the
        // booking screen.
        Flow.click(d, R.id.book_teacher_btn);
        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.teacher_book_warning_ok_btn));
        assertEquals(TeacherBookActivity.class.getName(), started(d));
        Flow.click(d, R.id.back_btn);
        // A follow made in the detail reaches the list row only through the result handed back.
        Flow.returnResult(main, d);
        assertText("1", teacherRow(main), R.id.teacher_fans_tv);
    }

    @Test
    public void bookTeacher() {
        Activity main = teacherTab();
        Flow.click(teacherRow(main).findViewById(R.id.order_button));
        TeacherBookActivity book = Flow.next(main, TeacherBookActivity.class);
        // today's preselected hour has begun already
        Flow.click(book, R.id.pay_btn);
        assertEquals("所选时间已过，请重新选择", ShadowToast.getTextOfLatestToast());
        Flow.click(book, R.id.teacher_book_date_2);
        // The minutes icon of the 10:00 hour opens a dialog; picking 30 there and dismissing it
        // changes that hour's label to 10:30.
        Flow.click(book, R.id.teacher_book_select_min_iv_10);
        Dialog minutes = ShadowDialog.getLatestDialog();
        Flow.click(minutes.findViewById(R.id.dialog_book_min_30));
        minutes.dismiss();
        Flow.idle();
        assertEquals("10:30", text(book, R.id.teacher_book_hh_mm_tv_10));
        // With the 60-minute length picked, the pay button reads ¥120, and the pay screen shows
        // the same amount as 120.0.
        Flow.click(book, R.id.teacher_book_select_min_60);
        assertEquals("支付 ¥120", text(book, R.id.pay_btn));
        Flow.click(book, R.id.pay_btn);
        PayActivity pay = Flow.next(book, PayActivity.class);
        assertEquals("120.0", text(pay, R.id.pay_price));
    }

    @Test
    public void askTeacher() {
        TeacherDetailActivity d = detail(teacherTab());
        Flow.click(d, R.id.ask_teacher_btn);
        TeacherAskActivity ask = Flow.next(d, TeacherAskActivity.class);
        assertEquals("塔罗牌", text(ask, R.id.ask_tool1_tv));
        Flow.click(ask, R.id.ask_tool2_tv);
        assertEquals("支付 ¥50.0", text(ask, R.id.pay_btn));
        Flow.click(ask, R.id.female_btn); // already checked: stays so
        Flow.click(ask, R.id.male_btn);
        Flow.click(ask, R.id.birth_location_edit_btn);
        // The city picker is driven directly through select and confirm, and its three parts are
        // shown joined by spaces.
        ask.mCityPicker.select("广东省", "广州市", "天河区");
        ask.mCityPicker.confirm();
        assertEquals("广东省 广州市 天河区", text(ask, R.id.birth_location_tv));
        Flow.click(ask, R.id.birthday_edit_btn);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View wheels = picker.getWindow().getDecorView();
        // Each wheel of the date dialog is found by its tag and set before the positive button
        // confirms the dialog.
        String[] tags = {"year", "month", "day", "hour", "minute"};
        int[] values = {1995, 6, 15, 8, 30};
        for (int i = 0; i < 5; i++) ((NumberPicker) wheels.findViewWithTag(tags[i])).setValue(values[i]);
        Flow.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1995年6月15日 8:30", text(ask, R.id.birthday_tv));
        ((EditText) ask.findViewById(R.id.question_et)).setText("今年运势如何？");
        // The question is seven characters, hence 7/200.
        assertEquals("7/200", text(ask, R.id.question_text_count_tv));
        Flow.click(ask, R.id.pay_btn);
        PayActivity pay = Flow.next(ask, PayActivity.class);
        assertEquals("50.0", text(pay, R.id.pay_price));
        // Once paid, the order holds what the form chose: the second tool, gender 1 after tapping
        // male, the place, the birthday, the question, a price of 50 and a first message of type
        // 230.
        paid(pay, 302, WechatComponent.EXTRA_PAID);
        Record o = rows("order", "user_id", me()).get(0);
        assertEquals("今年运势如何？", o.getString("question"));
        assertEquals("星盘", o.getString("ask_tool"));
        assertEquals(1, (int) o.getInt("gender"));
        assertEquals("广东省 广州市 天河区", o.getString("birth_location"));
        assertEquals("1995年6月15日 8:30", o.getString("birthday"));
        assertEquals(50f, o.getFloat("price"), 0f);
        assertEquals(230, (int) rows("message", "order_id", o.getString("_id")).get(0).getInt("type"));
    }

    /** Hands the pay screen a paid result, as the billing service would, and checks the success screen. */
    static PayResultActivity paid(PayActivity pay, int requestCode, String extra) {
        // Request code and extra go as a pair: the tests use 302 with the WeChat extra and 301
        // with the Alipay one.
        shadowOf(pay).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra(extra, true));
        PayResultActivity result = Flow.next(pay, PayResultActivity.class);
        // Passes only if some view on the result screen contains the success text.
        assertNotNull(findText(result, "支付成功"));
        return result;
    }

    /**
     * Collects the views whose text contains the given string, ignoring case as findViewsWithText
     * does, and returns the first one or null when none match, so callers check presence with
     * assertNotNull.
     */
    static View findText(Activity a, String text) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Books the 10:00 hour on the second date and taps pay, returning the pay screen; the order
     * this leads to is priced 60 and set for 10:00.
     */
    static PayActivity payForBooking(Activity main) {
        Flow.click(teacherRow(main).findViewById(R.id.order_button));
        TeacherBookActivity book = Flow.next(main, TeacherBookActivity.class);
        Flow.click(book, R.id.teacher_book_date_2);
        Flow.click(book, R.id.teacher_book_select_hr_10);
        Flow.click(book, R.id.pay_btn);
        return Flow.next(book, PayActivity.class);
    }

    @Test
    public void payUnpaidThenPaid() {
        Activity main = teacherTab();
        PayActivity pay = payForBooking(main);
        // Tapping pay with no result from a billing screen leads to the failure screen, and no
        // order exists yet.
        Flow.click(pay, R.id.pay_btn);
        PayResultActivity fail = Flow.next(pay, PayResultActivity.class);
        assertNotNull(findText(fail, "支付失败"));
        assertTrue(rows("order", "user_id", me()).isEmpty());
        // The paid result then creates exactly one order, with status 1, price 60, a 10:00 booking
        // time and a first message of type 223.
        PayResultActivity ok = paid(pay, 302, WechatComponent.EXTRA_PAID);
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        List<Record> orders = rows("order", "user_id", me());
        assertEquals(1, orders.size());
        Record o = orders.get(0);
        assertEquals(1, (int) o.getInt("order_status"));
        assertEquals(60f, o.getFloat("price"), 0f);
        assertTrue(o.getString("booking_datetime").contains("T10:00:00"));
        assertEquals(223, (int) rows("message", "order_id", o.getString("_id")).get(0).getInt("type"));
        // The result screen's button hands its result back, after which the pay screen must
        // finish.
        Flow.click(ok, R.id.pay_result_action_btn);
        Flow.returnResult(pay, ok);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void followDeltasGoBackToTheList() {
        Activity main = teacherTab();
        TeacherDetailActivity d = detail(main);
        // A follow and an unfollow in the detail cancel out, so the list still shows 0.
        Flow.click(d, R.id.teacher_follow_btn);
        Flow.click(d, R.id.teacher_follow_btn);
        assertEquals("0", text(d, R.id.teacher_header_follow_tv));
        Flow.click(d, R.id.back_btn);
        Flow.returnResult(main, d);
        assertText("0", teacherRow(main), R.id.teacher_fans_tv);
        // followed in the list, unfollowed in the detail
        Flow.click(teacherRow(main).findViewById(R.id.teacher_follow_btn));
        // The detail opens showing the follow made in the list; unfollowing there must bring both
        // the list and the teacher's record back to 0.
        d = detail(main);
        assertEquals("1", text(d, R.id.teacher_header_follow_tv));
        Flow.click(d, R.id.teacher_follow_btn);
        Flow.click(d, R.id.back_btn);
        Flow.returnResult(main, d);
        assertText("0", teacherRow(main), R.id.teacher_fans_tv);
        Teacher t = get(cb -> MinappApiRequest.queryTeacher(TEACHER_INFO, cb));
        assertEquals(0, t.followCount);
    }

    /**
     * Looks up the minutes icon of the given hour by resource name and counts the hour as open
     * when that icon is visible; the booking tests read an hour's state this way.
     */
    static boolean open(Activity book, int hour) {
        String name = "teacher_book_select_min_iv_" + hour;
        int id = book.getResources().getIdentifier(name, "id", book.getPackageName());
        return book.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bookingHoursFollowAvailableTimeAndBookings() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // The literal T14:00:00.000, with XXX for the local offset, makes a sixty-minute booking
        // at 14:00 local time tomorrow.
        String at = new SimpleDateFormat("yyyy-MM-dd'T'14:00:00.000XXX").format(day.getTime());
        Integer ok = get(cb -> MinappApiRequest.postTeacherAddBookedTime(TEACHER_INFO, at, 60, cb));
        // the day after, 23:00 to 0:00: its buffer ends past midnight
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        String late = new SimpleDateFormat("yyyy-MM-dd'T'23:00:00.000XXX").format(next.getTime());
        // A second sixty-minute booking, at 23:00 on the day after tomorrow.
        ok = get(cb -> MinappApiRequest.postTeacherAddBookedTime(TEACHER_INFO, late, 60, cb));
        // tomorrow's weekday (Sunday first) closes 10:00
        JsonArray week = new JsonArray();
        for (int i = 0; i < 7; i++) {
            // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives tomorrow's index in the
            // Sunday-first week; that day's mask differs from the others only at index 10, which
            // the comment above ties to 10:00.
            week.add(i == day.get(Calendar.DAY_OF_WEEK) - 1 ? "000000001101111111111110" : "000000001111111111111110");
        }
        Record t = new Table("teacher").fetchWithoutData(TEACHER_INFO);
        t.put("available_time", week);
        t.save();
        Activity main = teacherTab();
        Flow.click(teacherRow(main).findViewById(R.id.order_button));
        TeacherBookActivity book = Flow.next(main, TeacherBookActivity.class);
        Flow.click(book, R.id.teacher_book_date_2);
        boolean[] tomorrow = {open(book, 10), open(book, 12), open(book, 13), open(book, 14),
                open(book, 15), open(book, 16), open(book, 23)};
        // Tomorrow 10:00 is closed by the mask, 13:00 to 15:00 are closed around the 14:00
        // booking, 23:00 is closed, and 12:00 and 16:00 are open.
        assertArrayEquals(new boolean[]{false, true, false, false, false, true, false}, tomorrow);
        // a closed or booked hour can't be picked: 12:00 stays the chosen one
        Flow.click(book, R.id.teacher_book_select_hr_12);
        Flow.click(book, R.id.teacher_book_select_hr_23);
        Flow.click(book, R.id.teacher_book_select_hr_14);
        int white = book.getColor(R.color.white);
        assertEquals(white, ((TextView) book.findViewById(R.id.teacher_book_hh_mm_tv_12)).getCurrentTextColor());
        Flow.click(book, R.id.teacher_book_date_3);
        // On the third day 10:00, 13:00 and 14:00 are open and 23:00 is closed; the 23:00 booking
        // also closes 22:00, while 21:00 stays open.
        assertTrue(open(book, 10) && open(book, 13) && open(book, 14) && !open(book, 23));
        assertTrue(open(book, 21) && !open(book, 22));
        // 14:00 picked on the third day is booked on the second: no paying for it there
        Flow.click(book, R.id.teacher_book_select_hr_14);
        Flow.click(book, R.id.teacher_book_date_2);
        Flow.click(book, R.id.pay_btn);
        // The chosen hour carries across dates, so going back to the second date with 14:00 picked
        // must not start the pay screen.
        assertNull(shadowOf(book).getNextStartedActivity());
    }

    @Test
    public void openedBefore8ALaterDayNeedsAnHourPicked() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = (27 - utcHour) % 24; // the local time is 03:xx
        // For example, a UTC hour of 10 gives (27 - 10) % 24 = 17, which is above 14 and so
        // becomes -7, giving GMT-07:00 where it is 03:xx; a UTC hour of 0 gives GMT+03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        try {
            Activity main = teacherTab();
            Flow.click(teacherRow(main).findViewById(R.id.order_button));
            TeacherBookActivity book = Flow.next(main, TeacherBookActivity.class);
            Flow.click(book, R.id.teacher_book_date_2);
            // At 03:xx no hour is preselected on a later date, so paying must not start anything.
            Flow.click(book, R.id.pay_btn);
            assertNull(shadowOf(book).getNextStartedActivity());
        } finally {
            // Restores the default zone even when an assertion fails, since the setting is
            // JVM-wide and would shift every later test.
            TimeZone.setDefault(zone);
        }
    }

    /** Twenty more teachers, so the list has a second page of one. */
    static void moreTeachers() throws Exception {
        // Each new record carries the same teacher_id as the existing teacher.
        for (int i = 0; i < 20; i++) {
            Record t = new Table("teacher").createRecord();
            t.put("teacher_id", TEACHER);
            t.save();
        }
    }

    /**
     * Selects the teacher tab of an already built home screen, idling first so its views exist and
     * again so the list loads.
     */
    static ActivityController<MainActivity> teacherTabOf(ActivityController<MainActivity> c) {
        Flow.idle();
        ((TabLayout) c.get().findViewById(R.id.home_tab_title)).getTabAt(1).select();
        Flow.idle();
        return c;
    }

    @Test
    public void failedTeacherPageIsAskedForAgain() throws Exception {
        moreTeachers();
        RecyclerView list = teacherTab().findViewById(R.id.teacher_list);
        // The list holds 21 rows before the next page arrives and must hold 22 after it does.
        assertEquals(21, TopicScreens.count(list));
        // Cuts off requests to the teacher table; running the returned runnable puts them back.
        Runnable restore = Flow.cutOff("teacher");
        // Scrolling to the end asks for the next page while requests are cut off, so that request
        // fails.
        list.scrollBy(0, 20000);
        Flow.idle();
        restore.run();
        // A small scroll after restoring must ask for the failed page again and add the row it
        // holds.
        list.scrollBy(0, -10);
        Flow.idle();
        assertEquals(22, TopicScreens.count(list));
    }

    @Test
    public void leavingWhileFollowAndPageRequestsFailIsSafe() throws Exception {
        moreTeachers();
        ActivityController<MainActivity> c = teacherTabOf(Robolectric.buildActivity(MainActivity.class).setup());
        RecyclerView list = c.get().findViewById(R.id.teacher_list);
        Runnable restore = Flow.cutOff("teacher");
        // A follow tap and a page request both start while cut off, and the screen is destroyed
        // before idling lets their failures arrive; the test passes if nothing throws.
        teacherRow(c.get()).findViewById(R.id.teacher_follow_btn).performClick();
        list.scrollBy(0, 20000);
        c.pause().stop().destroy();
        Flow.idle();
        restore.run();
    }

    @Test
    public void rowOfATeacherWithoutTagsHidesTheLastOnesTags() {
        RecyclerView list = teacherTab().findViewById(R.id.teacher_list);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.teacher_tag1_tv).getVisibility());
        Teacher t = get(cb -> MinappApiRequest.queryTeacher(TEACHER_INFO, cb));
        // Clearing the tags of a fetched teacher and binding it into the holder that showed row 0
        // checks that a teacher with no tags hides the tag view the earlier bind made visible.
        t.tags = null;
        TeacherRecyclerViewAdapter adapter = (TeacherRecyclerViewAdapter) list.getAdapter();
        // addData appends the teacher at adapter position 1, which is then bound into the
        // position-0 holder.
        adapter.addData(Collections.singletonList(t));
        adapter.onBindViewHolder(h, 1);
        assertEquals(View.INVISIBLE, h.itemView.findViewById(R.id.teacher_tag1_tv).getVisibility());
    }

    @Test
    public void payResultBranches() {
        Activity main = teacherTab();
        PayActivity pay = payForBooking(main);
        // With Alipay chosen and no billing result, paying ends on the failure screen.
        Flow.click(pay, R.id.pay_alipay_card);
        Flow.click(pay, R.id.pay_btn);
        assertNotNull(findText(Flow.next(pay, PayResultActivity.class), "支付失败"));
        // backing out of the billing screen
        shadowOf(pay).callOnActivityResult(301, Activity.RESULT_CANCELED, null);
        assertNotNull(findText(Flow.next(pay, PayResultActivity.class), "支付失败"));
        assertTrue(rows("order", "user_id", me()).isEmpty());
        paid(pay, 301, AlipayComponent.EXTRA_PAID);
        assertEquals(1, rows("order", "user_id", me()).size());
    }
}
