/*
 * Tests the user's order lists, the order comment screen and the followed-teacher list. start
 * signs in by phone and launches MainActivity before each test. Orders are created straight
 * through OrderSteps and MinappApiRequest, and only then are the screens opened. myOrders goes
 * through the Mine tab to MyOrderActivity. tab switches tabs, and list returns the RecyclerView of
 * the resumed fragment, so the row helpers read the tab on screen. orderRows leaves out the last
 * adapter item, the footer, and rowWith finds a row by text it shows. scrolled fires one scroll
 * callback without a layout pass, so a test can stage a burst of them.
 */
package com.torrodex.treehole.ui.mine;

import static com.torrodex.treehole.OrderSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.chat.AnswerActivity;
import com.torrodex.treehole.ui.home.TopicScreens;
import com.torrodex.treehole.ui.chat.ChatRoomActivity;
import com.torrodex.treehole.ui.home.TeacherDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyOrderJobsTest {
    /**
     * Set by start before each test; myOrders and the follow test navigate from it.
     */
    Activity main;

    @Before
    public void start() {
        Flow.signInByPhone("13800000002");
        main = Flow.launch(MainActivity.class);
    }

    MyOrderActivity myOrders(int entry) {
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, entry);
        return Flow.next(main, MyOrderActivity.class);
    }

    /**
     * tab is a 0-based index. Flow.idle lets the switch and the new tab's loading settle before
     * rows are read.
     */
    static void tab(MyOrderActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.my_order_tab_title)).getTabAt(tab).select();
        Flow.idle();
    }

    static RecyclerView list(MyOrderActivity a) {
        // Only the resumed fragment is the tab on screen, so its list is the one returned. If no
        // fragment is resumed, the test fails with the AssertionError below.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) return f.getView().findViewById(R.id.my_order_list);
        }
        throw new AssertionError("no order tab shown");
    }

    /** The order rows of the shown tab. */
    static List<View> orderRows(MyOrderActivity a) {
        RecyclerView list = list(a);
        List<View> rows = new ArrayList<>();
        // Subtracting one drops the footer: an adapter with 3 items yields rows 0 and 1.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) rows.add(row(list, i));
        return rows;
    }

    /** The first order row of the shown tab that holds {@code text}. */
    static View rowWith(MyOrderActivity a, String text) {
        for (View row : orderRows(a)) {
            ArrayList<View> out = new ArrayList<>();
            // Collects the row's views whose text matches; the first row with any match is
            // returned.
            row.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
            if (!out.isEmpty()) return row;
        }
        throw new AssertionError("no row with " + text);
    }

    /** One scroll callback to the list's listeners, as a fling gives several before the next frame. */
    static void scrolled(RecyclerView list) throws Exception {
        // dispatchOnScrolled is private, so it is looked up by reflection and made accessible.
        // Invoking it with dy 10 reports a downward scroll to the list's listeners.
        Method m = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        m.setAccessible(true);
        m.invoke(list, 0, 10);
    }

    @Test
    public void myOrderActions() {
        // Each order is created with a type and a status. These three give an open room, a
        // question and a booking to comment on.
        order(1, 3);
        order(2, 5);
        order(1, 5);
        // RECORD_AUDIO is granted so opening the chat room is not held up by a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MyOrderActivity a = myOrders(R.id.mine_my_order_book_cl);
        Flow.click(rowWith(a, "房间已开启").findViewById(R.id.my_order_action_button));
        assertEquals(ChatRoomActivity.class.getName(), started(a));
        order(1, 2); // a newer order takes the open room's row on refresh; its grey button does nothing
        // Pulling the list's parent refreshes the list, which brings in the order just made.
        TopicScreens.pull((ViewGroup) list(a).getParent());
        Flow.click(rowWith(a, "等待开始").findViewById(R.id.my_order_action_button));
        // The waiting row's button must start no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Tab 2 holds the finished orders, where one button opens the answer screen and another
        // the comment screen.
        tab(a, 2);
        Flow.click(rowWith(a, "q5").findViewById(R.id.my_order_action_button));
        assertEquals(AnswerActivity.class.getName(), started(a));
        Flow.click(rowWith(a, "评价").findViewById(R.id.my_order_action_button));
        assertEquals(CommentOrderActivity.class.getName(), started(a));
    }

    @Test
    public void commentOrder() {
        String id = order(1, 5);
        MyOrderActivity a = myOrders(R.id.mine_my_order_finish_cl);
        Flow.click(rowWith(a, "评价").findViewById(R.id.my_order_action_button));
        CommentOrderActivity c = Flow.next(a, CommentOrderActivity.class);
        assertEquals("林老师", text(c, R.id.comment_order_teacher_name_tv));
        RatingBar bar = c.findViewById(R.id.comment_order_rating_rb);
        // Rating 0 must show the first rating label, and rating 4 the label asserted below.
        bar.setRating(0);
        assertEquals(c.getString(R.string.comment_order_rating_1), text(c, R.id.comment_order_rating_tv));
        bar.setRating(4);
        assertEquals("满意", text(c, R.id.comment_order_rating_tv));
        ((EditText) c.findViewById(R.id.comment_order_content_et)).setText("很有帮助");
        // The count is characters typed out of a 200 limit: four here.
        assertEquals("4/200", text(c, R.id.comment_order_word_count_tv));
        Runnable restore = Flow.cutOff("order");
        Flow.click(c, R.id.comment_order_send_btn); // the comment is kept, the status update fails
        restore.run();
        // performClick followed by Flow.click gives two taps before an answer arrives.
        c.findViewById(R.id.comment_order_send_btn).performClick();
        Flow.click(c, R.id.comment_order_send_btn); // a second tap before the answer
        // Three taps in all, one of them failing at the status update, still leave a single
        // comment row, so retries add no second comment.
        assertEquals(1, rows("teacher_comment", "order_id", id).size());
        Record comment = rows("teacher_comment", "order_id", id).get(0);
        assertEquals(4, (int) comment.getInt("rating"));
        assertEquals("很有帮助", comment.getString("comment"));
        // A successful send sets the order's status to 8.
        assertEquals(8, (int) rows("order", "_id", id).get(0).getInt("order_status"));
        Flow.returnResult(a, c);
        // Once the result is back, the row shows the commented state, and its button must start
        // nothing.
        Flow.click(rowWith(a, "已评价").findViewById(R.id.my_order_action_button));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A failed load lets later loads start; a burst of scroll callbacks starts one. */
    @Test
    public void failedLoadThenScrollBurstAndPull() throws Exception {
        order(1, 1);
        // With order cut off, the first load made when the screen opens fails.
        Runnable restore = Flow.cutOff("order");
        MyOrderActivity a = myOrders(R.id.mine_my_order_request_cl);
        // The toast count is taken here so the assertion below counts only toasts from the scroll
        // burst.
        int toasts = ShadowToast.shownToastCount();
        scrolled(list(a));
        scrolled(list(a));
        Flow.idle();
        // Two scroll callbacks after a failed load must start exactly one more load, and so show
        // exactly one more failure toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        restore.run();
        // After the restore, pulling loads the single order made at the start.
        TopicScreens.pull((ViewGroup) list(a).getParent());
        assertEquals(1, orderRows(a).size());
    }

    @Test
    public void myFollowedTeachers() {
        // Follows the teacher through the API before any screen is opened.
        Integer ok = get(cb -> MinappApiRequest.postTeacherFollow(TEACHER, TEACHER_INFO, "600000000000000000000003", cb));
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_follow_teacher_desc_tv);
        Runnable restore = Flow.cutOff("teacher_follow");
        MyFollowActivity f = Flow.next(main, MyFollowActivity.class); // the first load fails
        restore.run();
        // Pulling the list's refresh layout retries the failed first load and fills the list.
        TopicScreens.pull(f.findViewById(R.id.my_follow_list_refresh));
        View r = row(f, R.id.my_follow_list, 0);
        assertText("林老师", r, R.id.teacher_name_tv);
        Flow.click(r);
        TeacherDetailActivity d = Flow.next(f, TeacherDetailActivity.class);
        assertEquals("1", text(d, R.id.teacher_header_follow_tv));
        // The follow count starts at 1; tapping the follow button unfollows, which must drop the
        // count to 0 and delete the follow row.
        Flow.click(d, R.id.teacher_follow_btn);
        assertEquals("0", text(d, R.id.teacher_header_follow_tv));
        assertTrue(rows("teacher_follow", "user_id", THApplication.getCurrentUser().getId()).isEmpty());
    }

    @Test
    public void eachTabShowsItsStatuses() {
        // Creates bookings in statuses 1 through 8 and one question in status 1, nine orders for
        // the signed-in user in all.
        for (int status = 1; status <= 8; status++) order(1, status);
        order(2, 1);
        Order other = new Order();
        other.userId = TEACHER;
        other.teacherId = TEACHER;
        other.orderType = 2;
        // This order's user is the teacher, so it must not appear in the signed-in user's lists.
        String id = get(cb -> MinappApiRequest.postOrder(other, cb));
        MyOrderActivity a = myOrders(R.id.mine_my_order_request_cl);
        // The expected titles per tab are 2 + 2 + 5 = 9, which shows every one of the user's
        // orders is listed once and the teacher's order is not.
        String[] want = {"[等待回答, 等待老师确认]", "[房间已开启, 等待开始]", "[已取消, 已完成, 已完成, 订单异常, 订单异常]"};
        for (int t = 0; t < 3; t++) {
            tab(a, t);
            List<String> titles = new ArrayList<>();
            for (View row : orderRows(a)) titles.add(text(row, R.id.my_order_status_title_tv));
            // The titles are sorted, so only which statuses a tab shows is compared, not their
            // order.
            Collections.sort(titles);
            assertEquals(want[t], titles.toString());
        }
    }

    /** Users whose second avatar is null show their first one on the order. */
    @Test
    public void nullSecondAvatarsFallBackToAvatars() throws Exception {
        String id = order(1, 2);
        for (String user : new String[]{THApplication.getCurrentUser().getId(), TEACHER}) {
            // fetchWithoutData gives a record by id that can be changed and saved without loading
            // it first; here avatar2 is cleared for both the user and the teacher.
            Record r = new Table("_user").fetchWithoutData(user);
            r.put("avatar2", null);
            r.save();
        }
        // queryOrder must still fill both avatars, falling back to each user's first avatar field.
        Order o = get(cb -> MinappApiRequest.queryOrder(id, cb));
        assertTrue(o.userAvatar.startsWith("https://cloud-minapp.invalid/avatar/"));
        assertEquals("https://cloud-minapp.invalid/avatar/teacher.png", o.teacherAvatar);
    }
}
