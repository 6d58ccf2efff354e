/*
 * Robolectric tests of the screen where a teacher answers an ask order. Chat.order posts the order
 * as a phone user and signs them out. The teacher then signs in, opens the order from tab 0 of the
 * Orders screen, and answers in text and in voice. The first test follows the answer through
 * storage and back to the user, who reads it, plays the clip and rates the order. The second
 * covers short and cancelled presses, text that looks like a voice entry, and a draft kept on
 * back. Chat.reset runs around each test because the chat singletons live for the whole process.
 */
package com.torrodex.treehole.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Answer;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.mine.CommentOrderActivity;
import com.torrodex.treehole.ui.mine.MyOrderActivity;
import com.minapp.android.sdk.auth.Auth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest {

    /**
     * Running on both sides keeps state left over by earlier test classes out of these tests, and
     * this test's state out of later ones.
     */
    @Before
    @After
    public void reset() throws Exception {
        Chat.reset();
    }

    /** The teacher answers in text and voice; the user reads, plays and comments. */
    @Test
    public void teacherAnswersUserViewsAndComments() throws Exception {
        // Type 2 is the ask order and takes no minutes; the user is signed out again when the call
        // returns.
        String id = Chat.order(2, 0);
        Flow.signInTeacher();
        MainActivity main = (MainActivity) Flow.launch(MainActivity.class);
        Flow.click(main, R.id.navigation_orders);
        AnswerActivity answer = open(main);
        ((EditText) answer.findViewById(R.id.answer_input_et)).setText("Be patient.");
        Flow.click(answer, R.id.answer_send_btn);
        Flow.click(answer, R.id.answer_input_voice_btn);
        View press = answer.findViewById(R.id.answer_voice_press_btn);
        // The clock is read before the press so the file name written below can match the one the
        // app takes.
        long start = System.currentTimeMillis();
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // No file is recorded here: the clip's bytes are put where the app records to, named
        // by the wall clock at the press, and held over a second (the app's own clock).
        byte[] voice = {1, 2, 3};
        // A name is written for the clock both at the press and now, in case the second ticked
        // over between them. For example, t = 1700000123456 gives (t + 500) / 1000 = 1700000123
        // and % 10000 = 123, so the file is id-123.3gp.
        for (long t : new long[] {start, System.currentTimeMillis()}) {
            Files.write(new File(answer.getExternalCacheDir(),
                    id + "-" + (t + 500) / 1000 % 10000 + ".3gp").toPath(), voice);
        }
        // 1100 ms of real time keeps the press past one second; a shorter press shows the
        // too-short toast instead, as the second test checks.
        Thread.sleep(1100);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The dialog is up right after release and gone once the looper has run the queued work.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Flow.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The list holds one row more than the answers sent: 3 here for text and voice, and 2 in
        // the second test for one text.
        assertEquals(3, ((RecyclerView) answer.findViewById(R.id.answer_list)).getChildCount());

        int before = Chat.balance();
        // Completing finishes the screen, sets status 5, records one message of type 31 and adds
        // the order's price of 20 to the teacher's balance.
        Flow.click(answer, R.id.answer_action_btn);
        assertTrue(answer.isFinishing());
        assertEquals(5, Chat.status(id));
        assertEquals(Arrays.asList(31), Chat.messages(id));
        assertEquals(before + 20, Chat.balance());
        Flow.returnResult(main, answer);
        // After the result comes back, tab 0 has no view button, so the completed order has left
        // that tab.
        assertNull(Chat.tab(main, R.id.teacher_order_main_tab_title, 0)
                .findViewById(R.id.teacher_order_ask_view_btn));
        Answer[] stored = new Answer[1];
        MinappApiRequest.listAnswer(id, Chat.load(a -> stored[0] = a));
        Flow.idle();
        String[] url = stored[0].answerList.get(1).split(",s=");
        assertEquals("Be patient.", stored[0].answerList.get(0));
        assertTrue(url[0], url[0].matches("https://cloud-minapp.*/" + id + "-\\d+\\.3gp"));
        // The single file under baas_files holds the clip's bytes, showing the uploaded content is
        // the file written above.
        File kept = new File(answer.getFilesDir(), "baas_files").listFiles()[0];
        assertArrayEquals(voice, Files.readAllBytes(kept.toPath()));

        // The teacher logs out and the same phone user from Chat.order signs in again.
        Auth.logout();
        Flow.signInByPhone("13800000077");
        main = (MainActivity) Flow.launch(MainActivity.class);
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_my_order_finish_cl);
        MyOrderActivity orders = Flow.next(main, MyOrderActivity.class);
        // "f2" is the tag of the third ViewPager2 page of MyOrderActivity.
        View list = orders.getSupportFragmentManager().findFragmentByTag("f2").requireView();
        Flow.click(list.findViewById(R.id.my_order_action_button));
        AnswerActivity view = Flow.next(orders, AnswerActivity.class);
        assertEquals("Be patient.", OrderSteps.text(view, R.id.answer_result_text_tv));
        assertEquals(url[1] + "秒", OrderSteps.text(view, R.id.answer_voice_second_tv));
        // The shadow player needs media info for this data source before it can play it; here the
        // clip lasts 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url[0]),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioManager audio = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
        Flow.click(((RecyclerView) view.findViewById(R.id.answer_list)).getChildAt(2));
        // The speaker is on while the clip plays and off again after 3 s, past the clip's 2 s.
        assertTrue(audio.isSpeakerphoneOn());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(audio.isSpeakerphoneOn());

        // From the answer screen, the user's action opens the comment screen; a 5-star rating sent
        // there moves the order to status 8 and hides the action button.
        Flow.click(view, R.id.answer_action_btn);
        CommentOrderActivity comment = Flow.next(view, CommentOrderActivity.class);
        ((RatingBar) comment.findViewById(R.id.comment_order_rating_rb)).setRating(5);
        Flow.click(comment, R.id.comment_order_send_btn);
        Flow.returnResult(view, comment);
        assertEquals(8, Chat.status(id));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.answer_action_btn).getVisibility());
    }

    static AnswerActivity open(MainActivity main) {
        // findViewById returns the first matching button in tab 0, so the order to open must be
        // the first row.
        View list = Chat.tab(main, R.id.teacher_order_main_tab_title, 0);
        Flow.click(list.findViewById(R.id.teacher_order_ask_view_btn));
        return Flow.next(main, AnswerActivity.class);
    }

    /** A press under a second records nothing; text in the voice form stays text; back keeps a draft. */
    @Test
    public void answerEntriesAndDraft() throws Exception {
        String id = Chat.order(2, 0);
        Flow.signInTeacher();
        MainActivity main = (MainActivity) Flow.launch(MainActivity.class);
        Flow.click(main, R.id.navigation_orders);
        AnswerActivity answer = open(main);
        Flow.click(answer, R.id.answer_input_voice_btn);
        View press = answer.findViewById(R.id.answer_voice_press_btn);
        // A press released at once must show the too-short toast rather than record.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Flow.idle();
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        // a cancelled touch (a parent took the gesture) stops the recording too
        int toasts = ShadowToast.shownToastCount();
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(answer.getString(R.string.answer_voice_btn_desc), OrderSteps.text(answer, R.id.answer_voice_press_btn));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Switching back to text and sending an empty field adds no answer: the list later holds 2
        // rows for the one text.
        Flow.click(answer, R.id.answer_input_voice_btn);
        Flow.click(answer, R.id.answer_send_btn);
        ((EditText) answer.findViewById(R.id.answer_input_et)).setText("a,s=3");
        Flow.click(answer, R.id.answer_send_btn);
        // Back finishes without completing, yet reopening shows the sent text, so the draft is
        // kept.
        Flow.click(answer, R.id.back_btn);
        assertTrue(answer.isFinishing());

        answer = open(main);
        assertEquals(2, ((RecyclerView) answer.findViewById(R.id.answer_list)).getChildCount());
        assertEquals("a,s=3", OrderSteps.text(answer, R.id.answer_result_text_tv));
        Flow.click(answer, R.id.answer_action_btn);
        // The stored answer_list is a JSON array holding one object whose text field is the typed
        // string.
        assertEquals("[{\"text\":\"a,s=3\"}]", OrderSteps.rows("answer", "order_id", id).get(0)
                ._getJson().get("answer_list").toString());
    }
}
