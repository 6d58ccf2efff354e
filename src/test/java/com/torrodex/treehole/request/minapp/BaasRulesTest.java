/*
 * Robolectric tests that call MinappApiRequest directly and check the results the app's lists and
 * counters depend on. Each answer is read through OrderSteps.get, which idles the main looper and
 * expects exactly one answer. Each test signs in its own phone number or the teacher account. The
 * tests cover order tabs and the day calendar with mixed UTC offsets, topic paging newest first
 * with like counters, teacher follow counters, and a session that survives a new BaaS.init until
 * logout.
 */
package com.torrodex.treehole.request.minapp;

import static com.torrodex.treehole.OrderSteps.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.minapp.android.sdk.BaaS;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.database.BatchResult;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest.LoadCallback;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The BaaS rules the account and list jobs rest on, through the app's MinappApiRequest. */
@RunWith(RobolectricTestRunner.class)
public class BaasRulesTest {

    /** A call answering code 0 (an Integer). */
    static void ok(Consumer<LoadCallback<Integer>> request) {
        // Integer.valueOf keeps both sides boxed, so assertEquals compares two Integer objects.
        assertEquals(Integer.valueOf(0), get(request));
    }

    /** A signed-in phone user, loaded by the app's MainActivity; returns the user's id. */
    private static String signedInUser(String phone) {
        Flow.signInByPhone(phone);
        // Launching MainActivity is what makes THApplication.getCurrentUser non-null on the next
        // line.
        Flow.launch(MainActivity.class);
        return THApplication.getCurrentUser().getId();
    }

    private static Teacher seedTeacher() {
        // Page 0 of the first-start data must hold exactly one teacher, or every test using it
        // fails here.
        List<Teacher> list = get(c -> MinappApiRequest.listTeacherWithFollowStatus(0, c));
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static String order(String userId, String teacherId, int status, String booking) {
        Order o = new Order();
        o.userId = userId;
        o.teacherId = teacherId;
        o.orderType = 1;
        o.price = 2;
        o.bookingDatetime = booking;
        o.bookingDuration = 30;
        String id = get(c -> MinappApiRequest.postOrder(o, c));
        // A freshly posted order is left at status 1, so only other statuses need the update, and
        // getSucceed of 1 means the one row changed.
        if (status != 1) {
            BatchResult r = get(c -> MinappApiRequest.updateOrderStatus(status, id, c));
            assertEquals(1, r.getSucceed());
        }
        return id;
    }

    @Test
    public void whereAndOrDatesAndExpandOfOrders() {
        String me = signedInUser("13900000001");
        Teacher teacher = seedTeacher();
        Calendar day = Calendar.getInstance();
        // at() resets the hour and minute, so only the date of this Calendar matters, and the
        // seconds are already 0.
        day.set(2026, Calendar.DECEMBER, 17, 12, 0, 0);
        // the same moments written with other offsets: a string compare would get them wrong
        String late = at(day, 23, 30, "GMT-10:00"), early = at(day, 8, 0, "GMT+14:00");
        String a = order(me, teacher.id, 2, late);
        String b = order(me, teacher.id, 3, early);
        order(me, teacher.id, 1, at(day, 9, 0, "GMT+14:00"));       // status 1: not on the calendar
        // Hour 24 plus 30 minutes is added to midnight, which rolls to 00:30 of the following day.
        order(me, teacher.id, 8, at(day, 24, 30, "GMT-10:00"));     // next day
        order(teacher.id, teacher.id, 1, late);                    // someone else's

        List<Order> tab0 = get(c -> MinappApiRequest.listMyOrderByTab(0, 0, c));
        List<Order> tab1 = get(c -> MinappApiRequest.listMyOrderByTab(0, 1, c));
        List<Order> tab2 = get(c -> MinappApiRequest.listMyOrderByTab(0, 2, c));
        // My four orders split 1, 2 and 1 over the three tabs, with the status 8 one alone in tab
        // 2; the other owner's order is in none of them.
        assertEquals(1, tab0.size());
        assertEquals(2, tab1.size());
        assertEquals(8, tab2.get(0).orderStatus);
        assertEquals(1, tab2.size());
        Order o = tab1.get(0);
        assertEquals(THApplication.getCurrentUser().getNickname(), o.userName);
        assertEquals("林老师", o.teacherName);
        assertEquals(teacher._id, o.teacherInfoId);   // a pointer inside an expanded row

        // Expects only the status 2 and 3 orders: the status 1 orders and the next-day one are
        // left out, and they come back by instant, early before late.
        List<Order> cal = get(c -> MinappApiRequest.listOrderByDate(teacher.id, day, c));
        assertEquals(2, cal.size());
        assertEquals(b, cal.get(0).id);
        assertEquals(a, cal.get(1).id);
    }

    private static String at(Calendar day, int hour, int minute, String zone) {
        // The clone leaves day untouched, so each call starts from the same date.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        // add is used instead of set so that minute totals past 24 hours carry into the next day.
        c.add(Calendar.MINUTE, hour * 60 + minute);
        // XXX writes the offset as, for example, -10:00 or +14:00.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(c.getTime());
    }

    @Test
    public void topicPagingNewestFirstWithExpandedCreatorAndLikeCounter() {
        signedInUser("13900000002");
        // i runs from 0 to 20, giving 21 topics. With 20 per page, page 0 holds t20 down to t1 and
        // page 1 holds only t0.
        for (int i = 0; i <= 20; i++) {
            Topic t = new Topic("t" + i, new ArrayList<>());
            ok(c -> MinappApiRequest.postTopic(t, c));
        }
        List<Topic> page0 = get(c -> MinappApiRequest.listTopic(0, c));
        assertEquals(20, page0.size());
        assertEquals("t20", page0.get(0).content);
        assertEquals("t1", page0.get(19).content);
        assertEquals(THApplication.getCurrentUser().getNickname(), page0.get(0).nickname);
        List<Topic> page1 = get(c -> MinappApiRequest.listTopic(1, c));
        assertEquals("t0", page1.get(0).content);
        List<Topic> fn1 = get(c -> MinappApiRequest.listTopicWithLikeStatus(1, c));
        assertEquals(1, fn1.size());
        assertEquals("t0", fn1.get(0).content);

        Topic top = page0.get(0);
        // Liking twice must count once: likeCount ends at 1, not 2.
        ok(c -> MinappApiRequest.postTopicLike(top.id, top.likeCountId, c));
        ok(c -> MinappApiRequest.postTopicLike(top.id, top.likeCountId, c));
        List<Topic> list = get(c -> MinappApiRequest.listTopicWithLikeStatus(0, c));
        Topic liked = list.get(0);
        assertEquals(1, liked.likeCount);
        assertEquals(1, liked.likeStatus);
        // Unliking twice must not go below zero: the counter ends at 0.
        ok(c -> MinappApiRequest.postTopicUnLike(top.id, top.likeCountId, c));
        ok(c -> MinappApiRequest.postTopicUnLike(top.id, top.likeCountId, c));
        list = get(c -> MinappApiRequest.listTopicWithLikeStatus(0, c));
        Topic unliked = list.get(0);
        assertEquals(0, unliked.likeCount);
        assertEquals(0, unliked.likeStatus);
    }

    @Test
    public void followCounterAndMyFollowedTeachers() {
        signedInUser("13900000003");
        Teacher t = seedTeacher();
        // A second follow by the same user must not raise the counter past 1.
        ok(c -> MinappApiRequest.postTeacherFollow(t.id, t._id, t.followCountId, c));
        ok(c -> MinappApiRequest.postTeacherFollow(t.id, t._id, t.followCountId, c));
        Teacher followed = get(c -> MinappApiRequest.queryTeacher(t._id, c));
        assertEquals(1, followed.followCount);
        assertEquals(1, followed.followStatus);
        List<Teacher> mine = get(c -> MinappApiRequest.listMyFollowTeacher(0, c));
        assertEquals(1, mine.size());
        assertEquals("林老师", mine.get(0).name);
        assertEquals(t._id, mine.get(0)._id);

        ok(c -> MinappApiRequest.postTeacherUnFollow(t.id, t.followCountId, c));
        ok(c -> MinappApiRequest.postTeacherUnFollow(t.id, t.followCountId, c));
        // The teacher is read back through the list, which must show the count back at 0 and the
        // status cleared.
        Teacher after = seedTeacher();
        assertEquals(0, after.followCount);
        assertEquals(0, after.followStatus);
        mine = get(c -> MinappApiRequest.listMyFollowTeacher(0, c));
        assertTrue(mine.isEmpty());
    }

    @Test
    public void sessionSurvivesRestartUntilLogout() {
        Flow.signInTeacher();
        BaaS.init("restart", RuntimeEnvironment.getApplication());   // a new start reads the saved data
        assertTrue(Auth.signedIn());
        MainActivity main = (MainActivity) Flow.launch(MainActivity.class);
        // No started activity means MainActivity did not send the saved teacher to the login
        // screens, and the teacher's bottom bar is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.findViewById(R.id.teacher_btm_nav));

        // logout clears the saved session, so the next init finds nobody signed in.
        Auth.logout();
        BaaS.init("restart", RuntimeEnvironment.getApplication());
        assertFalse(Auth.signedIn());
    }
}
