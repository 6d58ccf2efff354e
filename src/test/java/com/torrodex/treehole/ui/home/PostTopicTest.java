/*
 * Robolectric tests of posting a topic. They cover picking at most three tags, the live character
 * count, refusing empty or over-200-character text, and the new topic heading the home list and
 * being stored on the server. openPost taps the home post button and returns the post screen it
 * starts.
 */
package com.torrodex.treehole.ui.home;

import static com.torrodex.treehole.OrderSteps.text;
import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Tag;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Posting a topic from the home screen, and the rules a post must keep. */
@RunWith(RobolectricTestRunner.class)
public class PostTopicTest {

    /**
     * The four tag cells of one row of the tag list, in the order the tests index them.
     */
    private static final int[] TAG_VIEWS = {R.id.post_topic_tag_1_tv, R.id.post_topic_tag_2_tv,
            R.id.post_topic_tag_3_tv, R.id.post_topic_tag_4_tv};

    private static PostTopicActivity openPost(Activity main) {
        tap(main.findViewById(R.id.home_post_btn));
        return Flow.next(main, PostTopicActivity.class);
    }

    @Test
    public void postWithTagsShowsFirstInList() {
        Flow.signInByPhone("13800000002");
        post("older");
        Activity main = Flow.launch(MainActivity.class);
        PostTopicActivity screen = openPost(main);
        AtomicReference<List<Tag>> table = new AtomicReference<>();
        // Fetches the tag table directly, so the names shown can be checked against it in order.
        MinappApiRequest.listTags(0, ok(table));
        Flow.idle();
        RecyclerView tags = screen.findViewById(R.id.post_topic_tag_list);
        // Five tags at four per row round up to two rows.
        assertEquals(2, count(tags)); // the 5 rows of table tags, 4 to a row
        View r = row(tags, 0);
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Flow.click(r.findViewById(TAG_VIEWS[i]));
            picked.add(text(r, TAG_VIEWS[i]));
            assertEquals(table.get().get(i).tagName, picked.get(i));
        }
        // A fourth pick is refused with a toast and stays grey, meaning it is not selected.
        TextView fourth = r.findViewById(TAG_VIEWS[3]);
        Flow.click(fourth);
        assertEquals(screen.getString(R.string.post_topic_tag_too_much), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getColor(R.color.grey_light), fourth.getCurrentTextColor());

        ((EditText) screen.findViewById(R.id.post_content_et)).setText("hello tree hole");
        // hello tree hole is 15 characters, hence 15/200.
        assertEquals("15/200", text(screen, R.id.post_content_text_count_tv));
        Flow.click(screen, R.id.post_topic_btn);
        assertEquals(screen.getString(R.string.post_topic_action_success), ShadowToast.getTextOfLatestToast());
        Flow.returnResult(main, screen);

        View first = row(main.findViewById(R.id.topic_list), 0);
        assertEquals("hello tree hole", text(first, R.id.topic_content_tv));
        // The row shows the picked tags in reverse: tag3 holds the first pick and tag1 the last.
        assertEquals(picked, Arrays.asList(text(first, R.id.topic_tag3_tv),
                text(first, R.id.topic_tag2_tv), text(first, R.id.topic_tag1_tv)));
        Topic kept = topics().get(0);
        assertEquals("hello tree hole", kept.content);
        assertEquals(picked, kept.tags);
    }

    @Test
    public void refusesLongOrEmptyTextAndKeepsThreeTags() {
        Activity main = TopicScreens.start("13800000012");
        PostTopicActivity screen = openPost(main);
        EditText content = screen.findViewById(R.id.post_content_et);

        Flow.click(screen, R.id.post_topic_btn); // empty: the server refuses it
        assertEquals(screen.getString(R.string.post_topic_action_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // 201 characters is one past the limit: the count shows 201/200, posting is refused on the
        // screen and no topic is stored.
        char[] text = new char[201];
        Arrays.fill(text, '树');
        content.setText(new String(text));
        assertEquals("201/200", text(screen, R.id.post_content_text_count_tv));
        Flow.click(screen, R.id.post_topic_btn);
        assertEquals(screen.getString(R.string.post_topic_text_too_long), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, topics().size());

        // unchecking a tag frees its place for another
        View r = row(screen.findViewById(R.id.post_topic_tag_list), 0);
        // Clicking all four cells selects only the first three; unchecking the first then lets the
        // fourth be picked, which turns white.
        for (int id : TAG_VIEWS) Flow.click(r.findViewById(id));
        Flow.click(r.findViewById(TAG_VIEWS[0]));
        Flow.click(r.findViewById(TAG_VIEWS[3]));
        assertEquals(screen.getColor(R.color.white), ((TextView) r.findViewById(TAG_VIEWS[3])).getCurrentTextColor());

        // Exactly 200 characters is accepted, so the limit includes 200; the stored tags are the
        // second, third and fourth cells.
        content.setText(new String(text, 0, 200));
        Flow.click(screen, R.id.post_topic_btn);
        assertTrue(screen.isFinishing());
        Topic kept = topics().get(0);
        assertEquals(200, kept.content.length());
        assertEquals(Arrays.asList(text(r, TAG_VIEWS[1]), text(r, TAG_VIEWS[2]), text(r, TAG_VIEWS[3])), kept.tags);
    }
}
