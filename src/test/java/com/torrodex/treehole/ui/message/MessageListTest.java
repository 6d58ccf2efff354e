/*
 * Tests the messages tab against messages the app itself posts for a fresh booking of the seeded
 * teacher. bookingWithMessages needs a signed-in user, because the order takes the current user's
 * id. It posts one order and two messages of different types, and each test then checks which of
 * them the tab shows for the user, for a stranger and for the teacher. The last test covers a
 * failed page being asked for again once, and destroying the screen while a page load is pending.
 */
package com.torrodex.treehole.ui.message;

import static com.torrodex.treehole.OrderSteps.TEACHER;
import static com.torrodex.treehole.OrderSteps.text;
import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/** The messages tab, users seeing types below 200 and teachers those above. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {


    /** A booking of the seeded teacher by the signed-in user, with an accept (25) and a new-order (223) message. */
    private static Order bookingWithMessages() {
        // The order is posted first so its id exists before any message refers to it; postOrder
        // hands back only the id, which is set on the order here.
        Order order = new Order();
        order.userId = THApplication.getCurrentUser().getId();
        order.teacherId = TEACHER;
        order.orderType = 1;
        AtomicReference<String> id = new AtomicReference<>();
        MinappApiRequest.postOrder(order, ok(id));
        Flow.idle();
        order.id = id.get();
        MinappApiRequest.postMessage(new Message(order, 223), ok(null));
        MinappApiRequest.postMessage(new Message(order, 25), ok(null));
        Flow.idle();
        return order;
    }

    private static RecyclerView openMessages(Activity main) {
        Flow.click(main, R.id.navigation_messages);
        return main.findViewById(R.id.message_list);
    }

    @Test
    public void userSeesOwnUserMessages() {
        Activity main = start("13800000005");
        bookingWithMessages();
        RecyclerView list = openMessages(main);
        // Only the type 25 message reaches the user; the type 223 one does not, so the count is
        // one row plus the footer.
        assertEquals(2, count(list)); // the accept message and the footer
        View r = row(list, 0);
        assertEquals(main.getString(R.string.message_order_title), text(r, R.id.message_type_title_tv));
        assertEquals(main.getString(R.string.message_order_accept), text(r, R.id.message_type_desc_tv));
        // The empty-state text stays invisible while there is at least one message.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message_empty_tv).getVisibility());
    }

    @Test
    public void teacherSeesTeacherTypesAndOthersSeeNothing() {
        start("13800000015");
        bookingWithMessages();

        // A second user with no booking gets only the footer row and the visible empty text, so
        // messages are scoped to the people in the order.
        Activity other = start("13800000016");
        RecyclerView empty = openMessages(other);
        assertEquals(1, count(empty));
        assertEquals(View.VISIBLE, other.findViewById(R.id.message_empty_tv).getVisibility());

        Flow.signInTeacher();
        Activity main = Flow.launch(MainActivity.class);
        RecyclerView list = openMessages(main);
        // The teacher sees only the type 223 message, shown with the new-order description.
        assertEquals(2, count(list));
        assertEquals(main.getString(R.string.message_order_new), text(row(list, 0), R.id.message_type_desc_tv));
    }

    @Test
    public void failedPageIsAskedForAgainOnceAndLeavingDuringALoadIsSafe() {
        Flow.signInByPhone("13800000017");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.idle();
        Order order = bookingWithMessages();
        // With 41 type 25 messages, page 0 shows 20 of them plus the footer, giving the 21 checked
        // below.
        for (int i = 0; i < 40; i++) MinappApiRequest.postMessage(new Message(order, 25), ok(null));
        Flow.idle();
        RecyclerView list = openMessages(c.get());
        assertEquals(21, count(list));
        Runnable restore = Flow.cutOff("message");
        // Scrolling far reaches the footer and asks for page 1, which fails while messages are cut
        // off.
        list.scrollBy(0, 20000); // page 1 fails
        Flow.idle();
        restore.run();
        // Each scroll can ask for page 1 again; both come before Flow.idle lets the load run.
        list.scrollBy(0, -10);
        list.scrollBy(0, -10); // two scroll events before the load runs
        Flow.idle();
        // 41 means 40 rows plus the footer, so page 1 was added once; adding it twice would give
        // 61.
        assertEquals(41, count(list)); // page 1, once
        restore = Flow.cutOff("message");
        // This scroll asks for page 2 while requests fail, and the activity is destroyed before
        // the result arrives; the test passes if nothing throws.
        list.scrollBy(0, 20000);
        c.pause().stop().destroy();
        Flow.idle();
        restore.run();
    }
}
