package com.torrodex.treehole.ui.teacher;

import static com.torrodex.treehole.OrderSteps.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.database.Record;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.MinappApiRequest.LoadCallback;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Test helper: orders users make (as PayActivity keeps a paid one), and the teacher's app. */
final class Orders {

    private Orders() {
    }

    /** This month's day at hh:mm (local time). */
    static Calendar at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A day of this month two or more days away from today. */
    static int otherDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 15 ? 20 : 5;
    }

    /** The signed-in user's paid booking: the order and its message 223. */
    static Order book(Calendar start, int minutes, float price) {
        Order o = order(1, price);
        o.bookingDatetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.CHINA)
                .format(start.getTime());
        o.bookingDuration = minutes;
        return post(o, 223);
    }

    /** The signed-in user's paid question: the order and its message 230. */
    static Order ask(String question, float price) {
        Order o = order(2, price);
        o.question = question;
        o.askTool = "塔罗牌";
        o.birthday = "2000-01-01";
        o.birthLocation = "北京";
        return post(o, 230);
    }

    private static Order order(int type, float price) {
        CurrentUser me = fetch(Auth::currentUserInBackground);
        Order o = new Order();
        o.userId = me.getId();
        o.userName = me.getNickname();
        o.teacherId = TEACHER;
        o.orderType = type;
        o.price = price;
        return o;
    }

    private static Order post(Order o, int messageType) {
        o.id = get(cb -> MinappApiRequest.postOrder(o, cb));
        get((LoadCallback<Record> cb) -> MinappApiRequest.postMessage(new Message(o, messageType), cb));
        o.orderStatus = 1;
        return o;
    }

    static void status(Order o, int status) {
        OrderSteps.<com.minapp.android.sdk.database.BatchResult>get(cb -> MinappApiRequest.updateOrderStatus(status, o.id, cb));
        o.orderStatus = status;
    }

    /** Signs the user out and the teacher in, and starts the app. */
    static Activity teacherApp() {
        return teacherAppToLeave().get();
    }

    /** As teacherApp, with the controller that can take the app down as the teacher leaves it. */
    static ActivityController<MainActivity> teacherAppToLeave() {
        Auth.logout();
        Flow.signInTeacher();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.idle();
        return app;
    }

    static Record row(String table, String id) {
        return rows(table, "_id", id).get(0);
    }

    static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** Moves a ViewPager2 to page i, as a tab tap does but without the smooth scroll (which
     * leaves a page made during it unlaid-out under Robolectric). */
    static void page(Activity a, int pagerId, int i) {
        ((ViewPager2) a.findViewById(pagerId)).setCurrentItem(i, false);
        Flow.idle();
    }

    static List<Integer> messageTypes(Order o) {
        List<Integer> out = new ArrayList<>();
        for (Record r : rows("message", "order_id", o.id)) out.add(r.getInt("type"));
        return out;
    }

    /** The shown views with that id under root, in layout order. */
    static List<View> shown(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id && root.isShown()) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(shown(g.getChildAt(i), id));
        }
        return out;
    }

    /** The texts of the shown views with that id. */
    static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<>();
        for (View v : shown(a.getWindow().getDecorView(), id)) out.add(((TextView) v).getText().toString());
        return out;
    }
}
