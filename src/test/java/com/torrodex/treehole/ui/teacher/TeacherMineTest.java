/*
 * Checks the teacher's Mine tab: the balance, the ask tools, the withdrawal and the revenue list.
 * It also checks loading with unset teacher fields, and a withdrawal answered after the app has
 * been torn down. Orders are booked as a user before the teacher app is opened through Orders, and
 * revenue is added directly with updateTeacherRevenue. The assertions read the shown texts and the
 * withdrawal table's rows through OrderSteps.rows.
 */
package com.torrodex.treehole.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeacherMineTest {

    @Test
    public void balanceTagsWithdrawalAndRevenue() {
        Flow.signInByPhone("13800000001");
        // Three orders in statuses 5, 8 and 4. The revenue page lists only the first two.
        Orders.status(Orders.book(Orders.at(Orders.otherDay(), 9, 0), 60, 120), 5);
        Orders.status(Orders.ask("问题", 30), 8);
        Orders.status(Orders.book(Orders.at(Orders.otherDay(), 11, 0), 30, 60), 4);
        // The revenue added is 120 + 29.6 = 149.6.
        for (float price : new float[]{120, 29.6f}) {
            OrderSteps.<Record>get(cb -> MinappApiRequest.updateTeacherRevenue(OrderSteps.TEACHER_INFO, price, cb));
        }
        Activity main = Orders.teacherApp();
        Flow.click(main, R.id.navigation_teacher_mine);
        // 149.6 is shown rounded as 150.
        assertEquals(Arrays.asList("150"), Orders.texts(main, R.id.teacher_mine_money));
        assertEquals(Arrays.asList("情感, 成长"), Orders.texts(main, R.id.teacher_mine_ask_tools));

        Flow.click(main, R.id.teacher_mine_withdrawal_btn);
        // One tap must write one withdrawal row for the whole balance of 150, with the teacher's
        // id inside the teacher_id object.
        List<Record> asked = OrderSteps.rows("withdrawal", "teacher_info_id", OrderSteps.TEACHER_INFO);
        assertEquals(1, asked.size());
        assertEquals(150, (int) asked.get(0).getInt("amount"));
        assertEquals(OrderSteps.TEACHER, asked.get(0).getJsonObject("teacher_id").get("id").getAsString());
        // The withdrawal also opens a dialog, which its dismiss button closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Flow.click(dialog.findViewById(R.id.dlg_withdrawal_dismiss_btn));
        assertFalse(dialog.isShowing());

        Flow.click(main, R.id.teacher_mine_money);
        Activity revenue = Flow.next(main, RevenueDetailActivity.class);
        // Only the 30 and 120 orders appear, in this order; the 60 booking in status 4 does not.
        assertEquals(Arrays.asList("¥30", "¥120"), Orders.texts(revenue, R.id.order_price_tv));
    }

    /** A teacher row without ask tools, and a teacher whose second avatar is null, still load. */
    @Test
    public void unsetAskToolsAndNullSecondAvatar() throws Exception {
        // The teacher row's ask_tools and the teacher user's avatar2 are both cleared before the
        // app starts.
        Record info = new Table("teacher").fetchWithoutData(OrderSteps.TEACHER_INFO);
        info.put("ask_tools", null);
        info.save();
        Record user = new Table("_user").fetchWithoutData(OrderSteps.TEACHER);
        user.put("avatar2", null);
        user.save();
        Orders.teacherApp();
        Teacher mine = OrderSteps.get(MinappApiRequest::queryTeacherMine);
        // A null ask_tools must load as an empty list, and the avatar must fall back to the first
        // avatar field.
        assertTrue(mine.askTools.isEmpty());
        assertEquals("https://cloud-minapp.invalid/avatar/teacher.png", mine.avatar);
        Teacher shown = OrderSteps.get(cb -> MinappApiRequest.queryTeacher(OrderSteps.TEACHER_INFO, cb));
        // The teacher profile query must give the same avatar as the teacher's own Mine query.
        assertEquals(mine.avatar, shown.avatar);
    }

    /** The teacher leaves before the withdrawal is answered: it is kept, and nothing crashes. */
    @Test
    public void withdrawalAnsweredAfterLeaving() {
        ActivityController<MainActivity> app = Orders.teacherAppToLeave();
        Flow.click(app.get(), R.id.navigation_teacher_mine);
        // performClick sends the withdrawal, and the activity is paused, stopped and destroyed
        // before Flow.idle lets the answer arrive.
        app.get().findViewById(R.id.teacher_mine_withdrawal_btn).performClick();
        app.pause().stop().destroy();
        Flow.idle();
        // The withdrawal row must still be written after the teardown.
        assertEquals(1, OrderSteps.rows("withdrawal", "teacher_info_id", OrderSteps.TEACHER_INFO).size());
    }
}
