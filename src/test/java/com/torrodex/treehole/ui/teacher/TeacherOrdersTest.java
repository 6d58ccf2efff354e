/*
 * Robolectric tests of the teacher's orders tab. Each test signs in by phone, seeds bookings and
 * questions through Orders, opens the tab in the teacher app, then taps buttons found by id and
 * position. It then checks the shown texts, the rows read back with Orders.row, and the activity
 * each tap starts. The three pages of the orders pager are checked in turn. Data is always seeded
 * before the tab opens, because the texts are asserted right after opening with no pull in
 * between. Flow.cutOff makes loads fail until its returned Runnable is run.
 */
package com.torrodex.treehole.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.minapp.android.sdk.auth.Auth;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.chat.AnswerActivity;
import com.torrodex.treehole.ui.chat.ChatRoomActivity;
import com.torrodex.treehole.ui.home.TeacherBookActivity;
import com.torrodex.treehole.ui.home.TopicScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The screen is made 3000dp tall so the pages have room to lay out every row these tests read by
 * index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class TeacherOrdersTest {

    /**
     * The pager holding the three order pages: 0 for requests, 1 for booked chats, 2 for the rest,
     * as the statuses test below checks.
     */
    private static final int PAGER = R.id.teacher_order_main_viewpager;

    /**
     * The first page is the one showing afterwards, since the tests read it before any Orders.page
     * call.
     */
    private static Activity ordersTab() {
        Activity main = Orders.teacherApp();
        Flow.click(main, R.id.navigation_orders);
        return main;
    }

    /**
     * Returns the i-th view with this id among those Orders.shown finds under the decor view, so i
     * counts rows in the order they are shown; an index past the end throws.
     */
    private static View button(Activity a, int id, int i) {
        return Orders.shown(a.getWindow().getDecorView(), id).get(i);
    }

    /**
     * Copies before sorting so the sort works even if Orders.texts gives a list that cannot be
     * changed; sorting lets a page be compared without depending on its row order.
     */
    private static List<String> sorted(Activity a, int id) {
        List<String> list = new ArrayList<>(Orders.texts(a, id));
        Collections.sort(list);
        return list;
    }

    @Test
    public void acceptRejectOpenRoomAndAnswer() {
        Flow.signInByPhone("13800000001");
        // Booking a is made before b and the question after both, so newest first the rows read
        // question, b, a.
        Order a = Orders.book(Orders.at(Orders.today() + 1, 14, 0), 60, 120);
        Order b = Orders.book(Orders.at(Orders.today() + 1, 19, 0), 30, 60);
        Orders.ask("明年运势如何", 30);
        Activity main = ordersTab();
        // newest first
        assertEquals(Arrays.asList("请在24小时内回答", "新预约", "新预约"),
                Orders.texts(main, R.id.teacher_order_status_title_tv));

        // Accept button 1 belongs to booking a, the older one, as the status check next confirms.
        Flow.click(button(main, R.id.teacher_order_accept_btn, 1));
        assertEquals(2, (int) Orders.row("order", a.id).getInt("order_status"));
        assertEquals(Arrays.asList(223, 25), Orders.messageTypes(a));
        // Accepting writes a's booking time into the teacher row's booked_time array as its first
        // entry.
        JsonArray booked = Orders.row("teacher", OrderSteps.TEACHER_INFO)._getJson().getAsJsonArray("booked_time");
        assertEquals(a.bookingDatetime, booked.get(0).getAsString());

        // With a gone from the first page, reject button 0 is b's; rejecting takes a second tap on
        // the dialog's confirm button, after which the dialog closes and only the question stays.
        Flow.click(button(main, R.id.teacher_order_reject_btn, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Flow.click(dialog.findViewById(R.id.reject_order_btn));
        assertFalse(dialog.isShowing());
        assertEquals(4, (int) Orders.row("order", b.id).getInt("order_status"));
        assertEquals(Arrays.asList(223, 23), Orders.messageTypes(b));
        assertEquals(Arrays.asList("请在24小时内回答"), Orders.texts(main, R.id.teacher_order_status_title_tv));

        Flow.click(button(main, R.id.teacher_order_ask_view_btn, 0));
        assertEquals(AnswerActivity.class.getName(), OrderSteps.started(main));

        // Page 1 now holds accepted booking a, offered as 开启房间; recording audio is granted before
        // the tap that starts ChatRoomActivity.
        Orders.page(main, PAGER, 1);
        assertEquals(Arrays.asList("开启房间"), Orders.texts(main, R.id.teacher_order_action_button));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Flow.click(button(main, R.id.teacher_order_action_button, 0));
        assertEquals(ChatRoomActivity.class.getName(), OrderSteps.started(main));

        // Page 2 holds rejected b with its banner.
        Orders.page(main, PAGER, 2);
        assertEquals(Arrays.asList("你已拒绝该预约"), Orders.texts(main, R.id.teacher_order_status_banner_tv));
    }

    /** Requests (1) on the first tab, booked chats (2, 3) on the second, the rest on the third. */
    @Test
    public void eachTabListsItsStatuses() {
        Flow.signInByPhone("13800000001");
        // One booking per status 1 to 8, at hours 9 to 16 (8 + status); status 1 is left as
        // booked, so it stays on the first page.
        for (int status = 1; status <= 8; status++) {
            Order o = Orders.book(Orders.at(Orders.today() + 1, 8 + status, 0), 30, 60);
            if (status > 1) Orders.status(o, status);
        }
        // Question 一 stays on the first page; 二, set to 5, moves to the third.
        Orders.ask("一", 30);
        Orders.status(Orders.ask("二", 30), 5);
        Activity main = ordersTab();
        assertEquals(Arrays.asList("新预约", "请在24小时内回答"), sorted(main, R.id.teacher_order_status_title_tv));

        Orders.page(main, PAGER, 1);
        assertEquals(Arrays.asList("等待开始", "通话中"), sorted(main, R.id.teacher_order_status_title_tv));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Picks the action button reading 返回房间; if none does, indexOf gives -1 and the lookup
        // throws, failing the test.
        View back = button(main, R.id.teacher_order_action_button,
                Orders.texts(main, R.id.teacher_order_action_button).indexOf("返回房间"));
        Flow.click(back);
        assertEquals(ChatRoomActivity.class.getName(), OrderSteps.started(main));

        Orders.page(main, PAGER, 2);
        // Statuses 4 to 8 plus question 二 make the six rows here, and only three of them show a
        // banner.
        assertEquals(Arrays.asList("已关闭", "已关闭", "已完成", "已完成", "订单异常", "订单异常"),
                sorted(main, R.id.teacher_order_status_title_tv));
        assertEquals(Arrays.asList("你已拒绝该预约", "因你未按时开启房间，订单已关闭", "因用户未按时进入房间，订单已关闭"),
                sorted(main, R.id.teacher_order_status_banner_tv));
    }

    /** An accepted booking takes its hour and the half hours around it from users' booking screen. */
    @Test
    public void acceptedBookingBlocksItsHoursForUsers() {
        // As in the first test, newest first puts a at accept button 1 below.
        Flow.signInByPhone("13800000002");
        Order a = Orders.book(Orders.at(Orders.today() + 1, 14, 0), 60, 120);
        Orders.book(Orders.at(Orders.today() + 1, 19, 0), 30, 60);
        Activity main = ordersTab();
        Flow.click(button(main, R.id.teacher_order_accept_btn, 1));
        assertEquals(2, (int) Orders.row("order", a.id).getInt("order_status"));

        // The same phone signs in again after a logout and MainActivity is launched fresh; page 1
        // of home_viewpager holds the order button that opens TeacherBookActivity.
        Auth.logout();
        Flow.signInByPhone("13800000002");
        Activity home = Flow.launch(MainActivity.class);
        Orders.page(home, R.id.home_viewpager, 1);
        Flow.click(button(home, R.id.order_button, 0));
        Activity book = Flow.next(home, TeacherBookActivity.class);
        Flow.click(book, R.id.teacher_book_date_2);
        // Worked example: a at 14:00 hides 13, 14 and 15; 12 and 16 stay, and 19 stays because
        // booking b was not accepted.
        assertEquals(Arrays.asList(true, false, false, false, true, true), offered(book, 12, 13, 14, 15, 16, 19));
        Flow.click(book, R.id.teacher_book_date_1);
        // On date 1, hour 14 is still offered, so the block holds only for a's day.
        assertEquals(Arrays.asList(true), offered(book, 14));
    }

    /** A failed load leaves the tab to a pull; answers that come after the teacher has left crash nothing. */
    @Test
    public void failedLoadsAndLateAnswers() {
        Flow.signInByPhone("13800000001");
        Orders.book(Orders.at(Orders.today() + 1, 14, 0), 60, 120);
        Orders.ask("明年运势如何", 30);
        // A controller rather than a plain activity, so the test can destroy the activity later.
        ActivityController<MainActivity> app = Orders.teacherAppToLeave();
        Activity main = app.get();
        // The orders load runs while cut off, so the tab opens without rows; after restore, only
        // the pull on the list's parent loads them.
        Runnable restore = Flow.cutOff("order");
        Flow.click(main, R.id.navigation_orders);
        restore.run();
        TopicScreens.pull((ViewGroup) button(main, R.id.teacher_order_list, 0).getParent());
        assertEquals(Arrays.asList("请在24小时内回答", "新预约"), Orders.texts(main, R.id.teacher_order_status_title_tv));

        Flow.click(button(main, R.id.teacher_order_ask_view_btn, 0));
        // The AnswerActivity intent is kept so its result can be delivered once the cut-offs below
        // are in place.
        Intent answer = shadowOf(main).getNextStartedActivity();
        Runnable restoreTeacher = Flow.cutOff("teacher");
        restore = Flow.cutOff("order");
        button(main, R.id.teacher_order_accept_btn, 0).performClick(); // booked time fails
        shadowOf(main).receiveResult(answer, Activity.RESULT_OK, null); // reloads, and fails
        // The activity is destroyed before Flow.idle, so the work left by the failed accept and
        // reload runs after it is gone; the test passes if nothing throws.
        app.pause().stop().destroy();
        Flow.idle();
        restore.run();
        restoreTeacher.run();
    }

    /** Coming back to the orders tab shows its pages, with none left over from the last visit. */
    @Test
    public void ordersTabComesBackWithItsOwnPages() {
        Flow.signInByPhone("13800000001");
        Orders.book(Orders.at(Orders.today() + 1, 14, 0), 60, 120);
        Activity main = ordersTab();
        // Leaving for the calendar tab and coming back must not stack a second page: the one
        // booking shows once and exactly one TeacherOrderFragment is added.
        Flow.click(main, R.id.navigation_calendar);
        Flow.click(main, R.id.navigation_orders);
        assertEquals(Arrays.asList("新预约"), Orders.texts(main, R.id.teacher_order_status_title_tv));
        assertEquals(1, pages(((MainActivity) main).getSupportFragmentManager()));
    }

    /** The order pages that are added, in this manager and those under it. */
    private static int pages(FragmentManager fm) {
        int n = 0;
        for (Fragment f : fm.getFragments()) {
            // A fragment counts itself if it is an added TeacherOrderFragment, then adds the count
            // from its own child manager, so a page nested several managers down still counts
            // once.
            n += (f instanceof TeacherOrderFragment && f.isAdded() ? 1 : 0) + pages(f.getChildFragmentManager());
        }
        return n;
    }

    private static List<Boolean> offered(Activity book, int... hours) {
        List<Boolean> out = new ArrayList<>();
        for (int h : hours) {
            // Visible means offered; the view id is looked up by name, so hour 14 gives
            // teacher_book_select_min_iv_14.
            int id = book.getResources().getIdentifier("teacher_book_select_min_iv_" + h, "id", book.getPackageName());
            out.add(book.findViewById(id).getVisibility() == View.VISIBLE);
        }
        return out;
    }
}
