/*
 * Shared state and shortcuts for the chat and answer tests. reset uses reflection to null the
 * process-wide ChatEngine and MessageHandler instances, cancelling a running call's Timer first,
 * and grants recording and overlay permission. order posts an order as a phone user and leaves
 * that user signed out. status, balance and messages read the BaaS tables back. tab and page reach
 * a tab's fragment view, peer joins a room as a second device, and waitFor polls. ok and load
 * adapt a lambda to the SDK and app callback types.
 */
package com.torrodex.treehole.ui.chat;

import static com.torrodex.treehole.OrderSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.util.BaseCallback;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.push.MessageHandler;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;

import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.entity.ZegoUser;

/** Test helper for the chat and answer jobs. */
final class Chat {
    /**
     * Id of the phone user from the last order call. It is set asynchronously and is valid only
     * after the idle that follows.
     */
    static String user;

    /**
     * One test plays one device: the process-wide chat session, message handler and room
     * registry are started afresh (a running call's timer is stopped).
     */
    static void reset() throws Exception {
        ZegoExpressEngine.resetAll();
        Field engine = ChatEngine.class.getDeclaredField("sEngine");
        Field timer = ChatEngine.class.getDeclaredField("mTimer");
        Field handler = MessageHandler.class.getDeclaredField("sHandler");
        engine.setAccessible(true);
        timer.setAccessible(true);
        handler.setAccessible(true);
        // A Timer's thread keeps running until it is cancelled, so a call left running would keep
        // ticking into the next test if the engine were simply dropped.
        if (engine.get(null) != null && timer.get(engine.get(null)) != null) {
            ((Timer) timer.get(engine.get(null))).cancel();
        }
        // Nulling the static fields lets the next use start from new instances instead of those of
        // the previous test.
        engine.set(null, null);
        handler.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants, the record and overlay checks on the tested screens would not
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A user books (type 1, minutes) or asks (type 2) the teacher, and signs out. */
    static String order(int type, int minutes) {
        Flow.signInByPhone("13800000077");
        Auth.currentUserInBackground(ok(u -> user = u.getId()));
        Flow.idle();
        Order o = new Order();
        o.userId = user;
        o.teacherId = TEACHER;
        o.orderType = type;
        // AnswerTest expects the teacher's balance to rise by exactly this price of 20 when the
        // answer is completed.
        o.price = 20;
        o.bookingDatetime = "2030-01-07T10:00:00.000+08:00";
        o.bookingDuration = minutes;
        o.question = "Q?";
        o.askTool = "塔罗牌";
        String[] id = new String[1];
        // The id goes through a one-element array because the lambda can only capture effectively
        // final locals; it is read after idle.
        MinappApiRequest.postOrder(o, load(r -> id[0] = r));
        Flow.idle();
        // Signing out here leaves the device free for the teacher to sign in.
        Auth.logout();
        return id[0];
    }

    static void setStatus(int status, String id) {
        MinappApiRequest.updateOrderStatus(status, id, load(r -> { }));
        Flow.idle();
    }

    static int status(String id) {
        // Throws if no order row has this id.
        return rows("order", "_id", id).get(0).getInt("order_status");
    }

    static int balance() {
        return rows("teacher", "_id", TEACHER_INFO).get(0).getInt("balance");
    }

    static List<Integer> messages(String id) {
        List<Integer> types = new ArrayList<>();
        for (Record r : rows("message", "order_id", id)) types.add(r.getInt("type"));
        return types;
    }

    /** The other device in the room: logs in and publishes its stream. */
    static ZegoExpressEngine peer(String room, String userId) {
        // The second engine joins the same room and publishes "stream_" plus its user id, so the
        // tested screen can see a remote user and stream.
        ZegoExpressEngine e = ZegoExpressEngine.createEngine(0, "", true, ZegoScenario.GENERAL,
                RuntimeEnvironment.getApplication(), null);
        e.loginRoom(room, new ZegoUser(userId));
        e.startPublishingStream("stream_" + userId);
        Flow.idle();
        return e;
    }

    /** Shows tab {@code tab} of an order list (ViewPager2 pages tagged "f" + position). */
    static View tab(FragmentActivity a, int tabs, int tab) {
        ((TabLayout) a.findViewById(tabs)).getTabAt(tab).select();
        Flow.idle();
        return page(a.getSupportFragmentManager(), "f" + tab).requireView();
    }

    /** The fragment so tagged in this manager or one under it (a tab's pages are its children). */
    private static Fragment page(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        // The search is depth-first through each fragment's child manager and stops at the first
        // match. A missing tag yields null, so tab's requireView call throws.
        for (int i = 0; f == null && i < fm.getFragments().size(); i++) {
            f = page(fm.getFragments().get(i).getChildFragmentManager(), tag);
        }
        return f;
    }

    /** Waits (up to 5 s) for the app's one-second chat timer. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit. A timeout returns silently, so the caller must
        // assert the condition itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Flow.idle();
        }
    }

    interface Sink<T> {
        void take(T t);
    }

    /**
     * Wraps a Sink as a BaaS callback whose failure becomes an AssertionError.
     */
    static <T> BaseCallback<T> ok(Sink<T> sink) {
        return new BaseCallback<T>() {
            public void onSuccess(T t) {
                sink.take(t);
            }

            public void onFailure(Throwable e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * The same wrapping for the app's LoadCallback, so a request error fails the test.
     */
    static <T> MinappApiRequest.LoadCallback<T> load(Sink<T> sink) {
        return new MinappApiRequest.LoadCallback<T>() {
            public void onResponse(T t) {
                sink.take(t);
            }

            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        };
    }
}
