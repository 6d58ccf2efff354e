/*
 * Robolectric tests of extending a running voice chat. On the user's side, renewing opens a renew
 * screen and then the pay screen, and a paid result lengthens both the order and the call. On the
 * teacher's side, only a push of type 225 makes the room reload its order. A teacher who leaves
 * closes both the renew screen and the room. Each test builds an order through the Chat helpers
 * and drives the screens through Flow, reusing the room-opening steps from VoiceChatTest.
 */
package com.torrodex.treehole.ui.chat;

import static com.torrodex.treehole.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.wechat.WechatComponent;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.ui.pay.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import im.zego.zegoexpress.ZegoExpressEngine;

@RunWith(RobolectricTestRunner.class)
public class RenewTest {

    /**
     * Runs both before and after each test, so no order, engine or peer state from one test
     * reaches the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        Chat.reset();
    }

    /** The user's device: renew 60 minutes, pay, and the chat runs on. */
    @Test
    public void userRenewsChat() throws Exception {
        String id = Chat.order(1, 5);
        Chat.setStatus(3, id);
        ChatRoomActivity room = VoiceChatTest.joinAsUser(id);
        Chat.peer(id, OrderSteps.TEACHER);
        // Waits for the first countdown tick, so the renew starts from a running call that shows
        // 4:59.
        Chat.waitFor(() -> text(room, R.id.chat_room_countdown).equals("4:59"));
        assertEquals("4:59", text(room, R.id.chat_room_countdown));

        Flow.click(room, R.id.chat_room_action_btn);
        ChatRenewActivity renew = Flow.next(room, ChatRenewActivity.class);
        Flow.click(renew, R.id.chat_renew_add_60min_btn);
        Flow.click(renew, R.id.chat_renew_pay_btn);
        PayActivity pay = Flow.next(renew, PayActivity.class);
        // The 60-minute add-on is priced at 240 on the pay screen.
        assertEquals("240.0", text(pay, R.id.pay_price));
        // Hands the pay screen a WeChat paid result under request code 302, as the billing screen
        // would return it.
        shadowOf(pay).callOnActivityResult(302, Activity.RESULT_OK,
                new Intent().putExtra(WechatComponent.EXTRA_PAID, true));
        Flow.idle();
        Record order = OrderSteps.rows("order", "_id", id).get(0);
        // The order grows by the 240 paid and the 60 minutes added, to 260 and 65, and a message
        // of type 225 is stored for it.
        assertEquals(260, (int) order.getInt("price"));
        assertEquals(65, (int) order.getInt("booking_duration"));
        assertTrue(Chat.messages(id).contains(225));

        // Results go back in order: pay to renew, which must then finish, and then renew to the
        // room.
        Flow.returnResult(renew, pay);
        assertTrue(renew.isFinishing());
        Flow.returnResult(room, renew);
        String time = text(room, R.id.chat_room_time_tv);
        // Waits for one more tick of the call clock; by then the room has re-read the longer order
        // and hides the countdown.
        Chat.waitFor(() -> !text(room, R.id.chat_room_time_tv).equals(time));
        assertEquals(View.INVISIBLE, room.findViewById(R.id.chat_room_countdown).getVisibility());
    }

    /** The teacher's device: only a type-225 push makes the chat re-read its order. */
    @Test
    public void renewPushExtendsTeacherChat() throws Exception {
        String id = Chat.order(1, 5);
        ChatRoomActivity room = VoiceChatTest.openAsTeacher(id);
        Chat.peer(id, Chat.user);
        // Lengthens the order on the server without any push, so the room has no reason yet to
        // re-read it.
        MinappApiRequest.updateOrder(id, 140, 35, Chat.load(r -> { }));
        // Neither a push of another type nor one whose payload is not JSON may trigger the reload,
        // so the countdown must still show after a tick.
        push("{\"type\":13}");
        push("not json");
        tick(room);
        assertEquals(View.VISIBLE, room.findViewById(R.id.chat_room_countdown).getVisibility());
        push("{\"type\":225}");
        tick(room);
        assertEquals(View.INVISIBLE, room.findViewById(R.id.chat_room_countdown).getVisibility());
    }

    /** The teacher leaves while the user's renew screen is open: both screens close. */
    @Test
    public void teacherLeavesDuringRenew() throws Exception {
        String id = Chat.order(1, 5);
        Chat.setStatus(3, id);
        ChatRoomActivity room = VoiceChatTest.joinAsUser(id);
        ZegoExpressEngine teacher = Chat.peer(id, OrderSteps.TEACHER);
        Flow.click(room, R.id.chat_room_action_btn);
        ChatRenewActivity renew = Flow.next(room, ChatRenewActivity.class);
        teacher.logoutRoom();
        Flow.idle();
        assertTrue(renew.isFinishing());
        Flow.returnResult(room, renew);
        // The room first shows the peer's leaving, then finishes after one more second of
        // main-looper time.
        assertEquals("对方已离开房间", text(room, R.id.chat_room_status_tv));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(room.isFinishing());
    }

    /**
     * Delivers a push the way the push SDK's receiver would get it, with the given custom payload,
     * then idles so the room handles it.
     */
    private static void push(String custom) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(XGPushBaseReceiver.newMessageIntent(app, "t", "c", custom));
        Flow.idle();
    }

    /**
     * Blocks until the call-time label changes, that is, until one tick of the room's clock has
     * run since the call.
     */
    private static void tick(Activity room) throws InterruptedException {
        String time = text(room, R.id.chat_room_time_tv);
        Chat.waitFor(() -> !text(room, R.id.chat_room_time_tv).equals(time));
    }
}
