/*
 * Robolectric tests of a topic's comment screen. Commenting and liking there updates the screen
 * and the server records, and, once the screen hands back its result, the home list's row as well.
 * The TopicScreens helpers post topics, read rows and icons and fetch stored topics. comment and
 * back are the shared steps for typing a comment and for leaving the screen with its result.
 */
package com.torrodex.treehole.ui.home;

import static com.torrodex.treehole.OrderSteps.text;
import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.request.minapp.model.TopicComment;
import com.torrodex.treehole.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A topic's detail screen, and the changes it hands back to the list. */
@RunWith(RobolectricTestRunner.class)
public class CommentTopicTest {

    /**
     * Drawable ids of the like icon; a row's icon is compared against them to tell a liked topic
     * from one that is not.
     */
    private static final int LIKED = R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_selected;
    private static final int NOT_LIKED = R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_normal;

    /**
     * Types the text into the comment box and taps send.
     */
    static void comment(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.comment_input_et)).setText(text);
        Flow.click(detail, R.id.comment_send_btn);
    }

    /**
     * Leaves through the back button and passes the detail's result to the list, which is how the
     * list learns of the changes.
     */
    static void back(Activity list, Activity detail) {
        Flow.click(detail, R.id.back_btn);
        Flow.returnResult(list, detail);
    }

    @Test
    public void commentAndLikeShowInDetailAndList() {
        Flow.signInByPhone("13800000003");
        post("a topic");
        Activity main = Flow.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.topic_list);
        Flow.click(row(list, 0));
        CommentTopicActivity detail = Flow.next(main, CommentTopicActivity.class);
        assertEquals("a topic", text(detail, R.id.comment_topic_content_tv));
        comment(detail, "nice");
        RecyclerView comments = detail.findViewById(R.id.comment_list);
        // After one comment, the list holds the header row, that comment and the footer.
        assertEquals(3, count(comments)); // header, the comment, footer
        assertEquals("nice", text(row(comments, 1), R.id.comment_topic_content_tv));
        assertEquals(THApplication.getCurrentUser().getNickname(), text(row(comments, 1), R.id.topic_user_name_tv));
        // The header's title is formatted with the comment count, 1 here.
        assertEquals(detail.getString(R.string.comment_list_title, 1), text(row(comments, 0), R.id.comment_list_title));
        assertEquals("1", text(detail, R.id.topic_comments_tv));
        Flow.click(detail, R.id.topic_like_btn);
        assertEquals("1", text(detail, R.id.topic_likes_tv));
        back(main, detail);

        // The row shows both counts and the liked icon only after the detail's result has been
        // handed back.
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.topic_likes_tv));
        assertEquals("1", text(first, R.id.topic_comments_tv));
        assertEquals(LIKED, icon(first, R.id.topic_likes_iv));
        Topic kept = topics().get(0);
        assertEquals(1, kept.likeCount);
        assertEquals(1, kept.commentCount);
        AtomicReference<List<TopicComment>> stored = new AtomicReference<>();
        // Reads the comment back from the server, to check that it was stored and not only shown.
        MinappApiRequest.listTopicComment(0, kept.id, ok(stored));
        Flow.idle();
        assertEquals("nice", stored.get().get(0).comment);
    }

    @Test
    public void unlikeAndCommentsGoBackAsDeltas() {
        Flow.signInByPhone("13800000013");
        post("liked first");
        Activity main = Flow.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.topic_list);
        // The topic is liked in the list first, so the detail opens already liked.
        Flow.click(row(list, 0).findViewById(R.id.topic_like_btn));
        Flow.click(row(list, 0).findViewById(R.id.topic_comment_btn));
        CommentTopicActivity detail = Flow.next(main, CommentTopicActivity.class);
        assertEquals(LIKED, icon(detail.getWindow().getDecorView(), R.id.topic_likes_iv));
        // Unliking in the detail takes the count from 1 to 0; after two comments, the list must
        // show 0 likes with the not-liked icon and 2 comments with the selected comment icon.
        Flow.click(detail, R.id.topic_like_btn);
        assertEquals("0", text(detail, R.id.topic_likes_tv));
        comment(detail, "one");
        comment(detail, "two");
        back(main, detail);

        View first = row(list, 0);
        assertEquals("0", text(first, R.id.topic_likes_tv));
        assertEquals(NOT_LIKED, icon(first, R.id.topic_likes_iv));
        assertEquals("2", text(first, R.id.topic_comments_tv));
        assertEquals(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_comment_32_x_32_selected,
                icon(first, R.id.topic_comments_iv));
        Topic kept = topics().get(0);
        assertEquals(0, kept.likeCount);
        assertEquals(2, kept.commentCount);
    }

    /** A user whose second avatar is null shows the first one on topics and comments. */
    @Test
    public void nullSecondAvatarFallsBackToAvatar() throws Exception {
        start("13800000023");
        // Clears avatar2 on the current user's record before posting, so both the topic and the
        // comment come from a user with no second avatar.
        Record me = new Table("_user").fetchWithoutData(THApplication.getCurrentUser().getId());
        me.put("avatar2", null);
        me.save();
        post("plain");
        Topic kept = topics().get(0);
        MinappApiRequest.postTopicComment(kept.id, kept.commentCountId, "c", ok(null));
        Flow.idle();
        AtomicReference<List<TopicComment>> stored = new AtomicReference<>();
        MinappApiRequest.listTopicComment(0, kept.id, ok(stored));
        Flow.idle();
        // The topic must carry an avatar, and the comment must show that same one.
        assertNotNull(kept.avatarUrl);
        assertEquals(kept.avatarUrl, stored.get().get(0).userAvatar);
    }

    @Test
    public void secondTapBeforeTheLikeReturnsIsIgnored() {
        Flow.signInByPhone("13800000023");
        post("tapped twice");
        Activity main = Flow.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.topic_list);
        Flow.click(row(list, 0));
        CommentTopicActivity detail = Flow.next(main, CommentTopicActivity.class);
        // The first tap goes through performClick with no idle before the second, so its request
        // is still unanswered when the second tap arrives; the count must end at 1 both here and
        // in the list.
        detail.findViewById(R.id.topic_like_btn).performClick();
        Flow.click(detail, R.id.topic_like_btn);
        assertEquals("1", text(detail, R.id.topic_likes_tv));
        back(main, detail);
        assertEquals("1", text(row(list, 0), R.id.topic_likes_tv));
    }
}
