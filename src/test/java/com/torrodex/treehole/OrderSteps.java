/*
 * Test helpers that make the app's asynchronous calls read like plain returns and reach into
 * laid-out screens. get and fetch hand a collecting callback to a request, run the main looper
 * with Flow.idle so the answer is delivered, then assert that exactly one answer came. rows builds
 * an equality query on top of fetch, and order creates an order through get and then moves it to
 * the wanted status. The row helpers force a layout pass first, because an unmeasured RecyclerView
 * has no bound rows to find.
 */
package com.torrodex.treehole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.minapp.android.sdk.database.query.Query;
import com.minapp.android.sdk.database.query.Where;
import com.minapp.android.sdk.util.BaseCallback;
import com.minapp.android.sdk.util.PagedList;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Test helper for the teacher, pay and order jobs: screen lookups and BaaS reads. */
public final class OrderSteps {
    /**
     * TEACHER is the teacher id put on orders; TEACHER_INFO is the _id of that teacher's row in
     * the "teacher" table, which Chat.balance reads.
     */
    public static final String TEACHER = "600000000000000000000001";
    public static final String TEACHER_INFO = "600000000000000000000002";

    private OrderSteps() {
    }

    /** The row view at a list position, after a layout pass. */
    public static View row(Activity a, int listId, int pos) {
        return row((RecyclerView) a.findViewById(listId), pos);
    }

    public static View row(RecyclerView list, int pos) {
        // Exact specs of 1080 by 5000 px let the list lay out and bind without a window, and the
        // tall height keeps more rows bound. A position that still gets no holder after layout
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
        return h == null ? null : h.itemView;
    }

    public static String text(View v, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The class name of the activity {@code from} started last (consumed). */
    public static String started(Activity from) {
        Flow.idle();
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it; with nothing started this throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs an app request and returns its one answer. */
    public static <T> T get(Consumer<MinappApiRequest.LoadCallback<T>> call) {
        // onError throws AssertionError, so a failed request fails the test instead of leaving the
        // list empty.
        List<T> out = new ArrayList<>();
        call.accept(new MinappApiRequest.LoadCallback<T>() {
            @Override
            public void onResponse(T data) {
                out.add(data);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Flow.idle();
        // Fails both when no answer arrived during idle and when the callback fired twice.
        assertEquals(1, out.size());
        return out.get(0);
    }

    /** Runs a BaaS call and returns its one answer. */
    public static <T> T fetch(Consumer<BaseCallback<T>> call) {
        List<T> out = new ArrayList<>();
        call.accept(new BaseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                out.add(data);
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Flow.idle();
        assertEquals(1, out.size());
        return out.get(0);
    }

    /** Rows of a BaaS table where {@code key} equals {@code value}. */
    public static List<Record> rows(String table, String key, Object value) {
        Where w = new Where();
        w.equalTo(key, value);
        Query q = new Query();
        q.put(w);
        // The single equalTo condition is the whole query, and only the objects of the PagedList
        // it answers are returned.
        PagedList<Record> page = fetch(cb -> new Table(table).queryInBackground(q, cb));
        return page.getObjects();
    }

    /** An order of the signed-in user with the first-start teacher, put at a status. */
    public static String order(int type, int status) {
        Order o = new Order();
        // A signed-in user is required, or getCurrentUser gives null and this throws.
        o.userId = THApplication.getCurrentUser().getId();
        o.teacherId = TEACHER;
        o.orderType = type;
        o.price = 60;
        o.bookingDatetime = "2030-01-02T10:00:00.000+08:00";
        o.bookingDuration = 30;
        o.question = "q" + status;
        o.askTool = "星盘";
        // postOrder answers the new row's id, and the status is set by a second request. For
        // example, order(2, 5) posts an ask order and then moves it to status 5.
        String id = get(cb -> MinappApiRequest.postOrder(o, cb));
        BatchResult r = get(cb -> MinappApiRequest.updateOrderStatus(status, id, cb));
        return id;
    }

    public static void assertText(String expected, View v, int id) {
        assertEquals(expected, text(v, id));
    }
}
