/*
 * Exercises the home tab's topic list in Robolectric, with topics seeded through the app's own
 * post request as the signed-in user, so every test signs in before posting. The tests check
 * paging behind a footer row, pull to refresh going back to the first page, and the like button
 * changing both the row and the stored topic. They also check that a rebound row clears tags left
 * from an earlier topic, and that destroying the screen while like and page requests are still
 * pending throws nothing.
 */
package com.torrodex.treehole.ui.home;

import static com.torrodex.treehole.OrderSteps.text;
import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The topic list on the home screen's first tab. */
@RunWith(RobolectricTestRunner.class)
public class TopicListTest {

    @Test
    public void listPagesRefreshesAndLikesInRow() {
        Flow.signInByPhone("13800000001");
        for (int i = 0; i < 25; i++) post("topic " + i);
        Activity main = Flow.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.topic_list);
        // With 25 topics and pages of 20, the first page gives 20 rows plus the footer.
        assertEquals(21, count(list)); // first page of 20 and the footer
        assertEquals("topic 24", text(row(list, 0), R.id.topic_content_tv));
        // Position 20 is the footer, and scrolling to it asks for the next page, which holds the
        // last 5 topics: 25 rows plus the footer make 26.
        list.scrollToPosition(20);
        Flow.idle();
        assertEquals(26, count(list));
        list.scrollToPosition(25);
        assertEquals(main.getString(R.string.footer_end_desc), text(row(list, 25), R.id.footer_desc));

        post("fresh");
        // A SwipeRefreshLayout only takes the pull when its list cannot scroll further up, so the
        // list must be back at the top first.
        list.scrollToPosition(0);
        pull(main.findViewById(R.id.topic_refresh_layout));
        // A refresh replaces the list with page 0 of the now 26 topics, so the count is back to
        // 21.
        assertEquals(21, count(list));
        assertEquals("fresh", text(row(list, 0), R.id.topic_content_tv));

        Flow.click(row(list, 0).findViewById(R.id.topic_like_btn));
        // The row is fetched again because the click rebinds it, and row() idles before looking up
        // the holder.
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.topic_likes_tv));
        assertEquals(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_selected,
                icon(first, R.id.topic_likes_iv));
        // The stored topic is read back through the app's query so the like is checked where it
        // was saved, not only on screen.
        Topic kept = topics().get(0);
        assertEquals(1, kept.likeCount);
        assertEquals(1, kept.likeStatus);

        Flow.click(first.findViewById(R.id.topic_like_btn));
        first = row(list, 0);
        assertEquals("0", text(first, R.id.topic_likes_tv));
        assertEquals(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_normal,
                icon(first, R.id.topic_likes_iv));
        assertEquals(0, topics().get(0).likeCount);
    }

    @Test
    public void rowOfATopicWithoutTagsHidesTheLastOnesTags() {
        Flow.signInByPhone("13800000001");
        post("tagged", "情感");
        RecyclerView list = Flow.launch(MainActivity.class).findViewById(R.id.topic_list);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.topic_tag3_tv).getVisibility());
        TopicRecyclerViewAdapter adapter = (TopicRecyclerViewAdapter) list.getAdapter();
        // The topic has a null tag list, and the existing holder is bound to it as a recycled row
        // would be, so tag views left visible from the tagged topic must be hidden.
        adapter.addData(Collections.singletonList(new Topic("no tags", null)));
        adapter.onBindViewHolder(h, 1);
        assertEquals(View.INVISIBLE, h.itemView.findViewById(R.id.topic_tag3_tv).getVisibility());
    }

    @Test
    public void leavingWhileLikeAndPageRequestsRunIsSafe() {
        Flow.signInByPhone("13800000001");
        for (int i = 0; i < 21; i++) post("topic " + i);
        // A controller is built here, rather than Flow.launch used, so the test can drive pause,
        // stop and destroy itself.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.idle();
        RecyclerView list = c.get().findViewById(R.id.topic_list);
        // performClick does not idle, so the like request is still pending when the activity is
        // torn down.
        row(list, 0).findViewById(R.id.topic_like_btn).performClick();
        Runnable restore = Flow.cutOff("topic");
        list.scrollBy(0, 20000); // the next page fails
        c.pause().stop().destroy();
        // Pending callbacks arrive after destroy, and the test passes if none of them throws.
        Flow.idle();
        restore.run();
    }
}
