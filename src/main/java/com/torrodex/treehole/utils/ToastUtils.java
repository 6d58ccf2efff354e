/*
 * Shows short toasts for login, posting, tag, booking and API errors. Each method maps a result
 * code to a string resource, or shows the text it is given. Every toast is built from the
 * application context, so it holds no reference to a short-lived Activity.
 */
package com.torrodex.treehole.utils;

import android.content.Context;
import android.widget.Toast;

import com.torrodex.treehole.R;

public class ToastUtils {
    public static final int REQUEST_SUCCESS = 1;
    public static final int REQUEST_FAIL = 2;

    /**
     * POST_TOO_LONG, TAG_TOO_MUCH and BOOK_PAST_TIME all equal 3; they stay apart only because
     * each is checked by a different method.
     */
    public static final int POST_TOO_LONG = 3;

    public static final int TAG_TOO_MUCH = 3;

    public static final int BOOK_PAST_TIME = 3;

    public static final int CHAT_START_STREAM = 1;
    public static final int CHAT_LEAVE_ROOM = 2;
    public static final int CHAT_STREAM_ADD = 3;
    public static final int CHAT_STREAM_DELETE = 4;

    public static void LoginToast(Context context, String errMsg){
        Toast.makeText(context.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A code other than the three checked here shows nothing. Passing BOOK_PAST_TIME here would
     * show the too-long message, since both equal 3.
     */
    public static void PostToast(Context context, int result){
        if (result == REQUEST_SUCCESS) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.post_topic_action_success, Toast.LENGTH_SHORT).show();
        } else if (result == REQUEST_FAIL) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.post_topic_action_failed, Toast.LENGTH_SHORT).show();
        } else if (result == POST_TOO_LONG) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.post_topic_text_too_long, Toast.LENGTH_SHORT).show();
        }
    }

    public static void TagToast(Context context, int result){
        if (result == TAG_TOO_MUCH) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.post_topic_tag_too_much, Toast.LENGTH_SHORT).show();
        }
    }

    public static void BookToast(Context context, int result) {
        if (result == REQUEST_SUCCESS) {
            Toast.makeText(context.getApplicationContext(), R.string.teacher_book_success, Toast.LENGTH_SHORT).show();
        } else if (result == REQUEST_FAIL) {
            Toast.makeText(context.getApplicationContext(), R.string.teacher_book_fail, Toast.LENGTH_SHORT).show();
        } else if (result == BOOK_PAST_TIME) {
            Toast.makeText(context.getApplicationContext(), R.string.teacher_book_past_time, Toast.LENGTH_SHORT).show();
        }
    }

    public static void ChatToast(Context context, int result, String id){
    }

    /**
     * Shows the throwable's localized message as the toast text.
     */
    public static void RequestMinApiError(Context context, Throwable t) {
        Toast.makeText(context.getApplicationContext(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
}
