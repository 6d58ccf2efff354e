package com.torrodex.treehole.ui.home;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.ui.MainActivity;

import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Test helpers for the topic, message and mine screens. */
public final class TopicScreens {

    private TopicScreens() {
    }

    /** Signs in by phone and starts the app at its launcher screen. */
    public static Activity start(String phone) {
        Flow.signInByPhone(phone);
        return Flow.launch(MainActivity.class);
    }

    /** Posts a topic through the app's own request, as the signed-in user. */
    public static void post(String content, String... tags) {
        MinappApiRequest.postTopic(new Topic(content, Arrays.asList(tags)), ok(null));
        Flow.idle();
    }

    /** A callback that fails the test on error and keeps the answer in {@code out}. */
    public static <T> MinappApiRequest.LoadCallback<T> ok(AtomicReference<T> out) {
        return new MinappApiRequest.LoadCallback<T>() {
            @Override
            public void onResponse(T data) {
                if (out != null) out.set(data);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        };
    }

    /** The first page of topics as the app's own query gives it to the signed-in user. */
    public static List<Topic> topics() {
        AtomicReference<List<Topic>> out = new AtomicReference<>();
        MinappApiRequest.listTopicWithLikeStatus(0, ok(out));
        Flow.idle();
        return out.get();
    }

    public static View row(RecyclerView list, int position) {
        Flow.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    public static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(View parent, int id) {
        return Shadows.shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up on the view. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Flow.idle();
    }

    /** Pulls a SwipeRefreshLayout down from its top, as a pull to refresh. */
    public static void pull(ViewGroup layout) {
        Flow.idle();
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        Flow.idle();
        // The spinner starts the refresh from View.onAnimationEnd, which the draw pass calls and
        // Robolectric (which draws nothing) does not: call it as the draw pass would.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                try {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Flow.idle();
    }
}
