/*
 * Robolectric tests of the voice chat room from both sides. The teacher opens it from the orders
 * tab and is paid on leaving; the user joins from My orders and is sent out when the teacher
 * leaves. Chat.peer joins the other side and returns its engine, whose logoutRoom stands for that
 * side leaving. The tests read the order status, the stored message types and the teacher's
 * balance through Chat, and the static helpers openAsTeacher and joinAsUser are shared with
 * RenewTest.
 */
package com.torrodex.treehole.ui.chat;

import static com.torrodex.treehole.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.mine.MyOrderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import im.zego.zegoexpress.ZegoExpressEngine;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

    /**
     * Clears chat state before and after every test, so orders and engines from one test never
     * reach the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        Chat.reset();
    }

    /** The teacher's device: open the room, chat, mute, speaker, float, return, leave. */
    @Test
    public void teacherHoldsChatAndEarns() throws Exception {
        String id = Chat.order(1, 30);
        ChatRoomActivity room = openAsTeacher(id);
        assertEquals("等待对方进入房间", text(room, R.id.chat_room_status_tv));
        // Opening the room as teacher moves the order from status 2, set in openAsTeacher, to
        // status 3, and stores exactly one message, of type 13.
        assertEquals(3, Chat.status(id));
        assertEquals(Arrays.asList(13), Chat.messages(id));

        Chat.peer(id, Chat.user);
        assertEquals("通话中", text(room, R.id.chat_room_status_tv));
        assertEquals("通话时长 0:00", text(room, R.id.chat_room_time_tv));
        // The clock reads 0:00 when the peer joins and must reach 0:01 by itself.
        Chat.waitFor(() -> text(room, R.id.chat_room_time_tv).endsWith("0:01"));
        assertEquals("通话时长 0:01", text(room, R.id.chat_room_time_tv));

        // The room's first engine is taken as this device's own, since the teacher opened the room
        // before the peer joined.
        ZegoExpressEngine mine = ZegoExpressEngine.getRoomEngines(id).get(0);
        Flow.click(room, R.id.chat_room_mute_btn);
        Flow.click(room, R.id.chat_room_speaker_btn);
        assertTrue(mine.isMicrophoneMuted());
        assertTrue(mine.isBuiltInSpeakerOn());
        Flow.click(room, R.id.chat_room_mute_btn);
        assertFalse(mine.isMicrophoneMuted());

        // Zooming out finishes the room and adds a floating window, found as the last view the
        // window manager holds.
        Flow.click(room, R.id.chat_room_zoom);
        assertTrue(room.isFinishing());
        ShadowWindowManagerImpl windows = Shadow.extract(room.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        View floating = views.get(views.size() - 1);
        assertNotNull(floating.findViewById(R.id.chat_floating_time_tv));
        // Tapping the float starts the room again; building an activity from that intent reopens
        // it in the call, and the float must then be gone.
        Flow.click(floating);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
        ChatRoomActivity back = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        assertEquals("通话中", text(back, R.id.chat_room_status_tv));
        assertFalse(windows.getViews().contains(floating));

        // Leaving as teacher ends the order with status 5 and adds 20 to the teacher's balance.
        int before = Chat.balance();
        Flow.click(back, R.id.chat_room_action_btn);
        assertTrue(back.isFinishing());
        assertEquals(5, Chat.status(id));
        assertEquals(before + 20, Chat.balance());
    }

    /**
     * Sets the order to status 2 before signing in as teacher, then taps the action button in the
     * list on orders tab 1 and returns the room screen that tap starts.
     */
    static ChatRoomActivity openAsTeacher(String id) {
        Chat.setStatus(2, id);
        Flow.signInTeacher();
        MainActivity main = (MainActivity) Flow.launch(MainActivity.class);
        Flow.click(main, R.id.navigation_orders);
        View list = Chat.tab(main, R.id.teacher_order_main_tab_title, 1);
        Flow.click(list.findViewById(R.id.teacher_order_action_button));
        return Flow.next(main, ChatRoomActivity.class);
    }

    /** The user's device: join from My orders; past the booked time the user stays; the teacher's leaving closes the room. */
    @Test
    public void userJoinsFromMyOrdersAndLeavesWithTeacher() throws Exception {
        // With -1 as the second argument, the countdown runs down to 0 during the call, and the
        // user's room must still stay open at that point.
        String id = Chat.order(1, -1);
        Chat.setStatus(3, id);
        ChatRoomActivity room = joinAsUser(id);
        assertEquals("对方正在加入", text(room, R.id.chat_room_status_tv));
        ZegoExpressEngine teacher = Chat.peer(id, OrderSteps.TEACHER);
        assertEquals("通话中", text(room, R.id.chat_room_status_tv));
        Chat.waitFor(() -> text(room, R.id.chat_room_countdown).equals("0"));
        assertEquals("0", text(room, R.id.chat_room_countdown));
        assertFalse(room.isFinishing());

        // Only the teacher's leaving ends the user's room: it shows the left status, finishes a
        // second later, releases every engine of the room and leaves the order at status 3.
        teacher.logoutRoom();
        Flow.idle();
        assertEquals("对方已离开房间", text(room, R.id.chat_room_status_tv));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(room.isFinishing());
        assertTrue(ZegoExpressEngine.getRoomEngines(id).isEmpty());
        assertEquals(3, Chat.status(id));
    }

    /**
     * Signs in by phone as the user, opens My orders from the Mine tab, taps the action button in
     * fragment f1's list and returns the room that tap starts.
     */
    static ChatRoomActivity joinAsUser(String id) {
        Flow.signInByPhone("13800000077");
        MainActivity main = (MainActivity) Flow.launch(MainActivity.class);
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_my_order_book_cl);
        MyOrderActivity orders = Flow.next(main, MyOrderActivity.class);
        View list = orders.getSupportFragmentManager().findFragmentByTag("f1").requireView();
        Flow.click(list.findViewById(R.id.my_order_action_button));
        return Flow.next(orders, ChatRoomActivity.class);
    }

    /** The teacher's device: a user who drops leaves the teacher waiting; on return one clock runs on. */
    @Test
    public void hostWaitsWhileUserIsAway() throws Exception {
        String id = Chat.order(1, 30);
        ChatRoomActivity room = openAsTeacher(id);
        // The peer joins and at once logs out, which must leave the teacher's room waiting rather
        // than closing it.
        Chat.peer(id, Chat.user).logoutRoom();
        Flow.idle();
        assertEquals("等待对方进入房间", text(room, R.id.chat_room_status_tv));
        assertFalse(room.isFinishing());
        long start = System.nanoTime();
        Chat.peer(id, Chat.user);
        assertEquals("通话中", text(room, R.id.chat_room_status_tv));
        // After the rejoin, more than 2.5 s of real time must pass before the clock shows 0:03, so
        // a second timer counting alongside the first would fail this.
        Chat.waitFor(() -> text(room, R.id.chat_room_time_tv).compareTo("通话时长 0:03") >= 0);
        assertTrue(System.nanoTime() - start > 2_500_000_000L);
        assertEquals(3, Chat.status(id));
    }

    /** The teacher's device leaves by itself 60 s past the booked time, and is paid. */
    @Test
    public void hostLeavesAfterOverrun() throws Exception {
        // Once the call is past the booked time with the peer in, the room leaves by itself; the
        // test waits for that instead of tapping leave.
        String id = Chat.order(1, -1);
        ChatRoomActivity room = openAsTeacher(id);
        Chat.peer(id, Chat.user);
        int before = Chat.balance();
        Chat.waitFor(room::isFinishing);
        assertTrue(room.isFinishing());
        assertEquals(5, Chat.status(id));
        assertEquals(before + 20, Chat.balance());
    }

    /** Past the overrun, a leave answered only after more ticks is sent once, and paid once. */
    @Test
    public void slowLeaveIsSentOnce() throws Exception {
        String id = Chat.order(1, -1);
        ChatRoomActivity room = openAsTeacher(id);
        int before = Chat.balance();
        Chat.peer(id, Chat.user);
        // A real sleep lets several clock ticks pass beyond the overrun before the main looper
        // handles any reply, so a leave resent on each tick would show up as more than one payment
        // of 20.
        Thread.sleep(3500);
        Flow.idle();
        assertTrue(room.isFinishing());
        assertEquals(before + 20, Chat.balance());
    }

    /** A second tap on leave before the first is answered does not crash. */
    @Test
    public void hostTapsLeaveTwice() throws Exception {
        String id = Chat.order(1, 30);
        ChatRoomActivity room = openAsTeacher(id);
        View leave = room.findViewById(R.id.chat_room_action_btn);
        // Both taps go in with no idle between them, so the second arrives before the first leave
        // is answered.
        leave.performClick();
        leave.performClick();
        Flow.idle();
        assertTrue(room.isFinishing());
        assertEquals(5, Chat.status(id));
    }
}
