/*
 * Shows one answer as a list whose position 0 is a fixed header with the teacher's name and
 * avatar. Every later position maps to answer entry position - 1. An entry starting with the file
 * prefix is shown as a voice item with its length in seconds, and any other entry is shown as
 * text. Entries are only appended, each time followed by a full refresh. Tapping a voice item
 * hands its link to the caller's OnClickListener.
 */
package com.torrodex.treehole.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Answer;
import com.torrodex.treehole.utils.GlobalParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AnswerRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header appears only at position 0; text or voice is chosen per entry by getItemViewType.
     */
    private static final int VIEW_TYPE_TEACHER_HEADER = 1;
    private static final int VIEW_TYPE_TEXT = 2;
    private static final int VIEW_TYPE_VOICE = 3;

    private final String mTeacherName;
    private final String mTeacherAvatar;

    /**
     * Holds the order id and every appended entry; item count and binding both index its
     * answerList with a one-slot shift for the header.
     */
    private final Answer mAnswer = new Answer();
    private final OnClickListener mCallback;


    /**
     * The order id is stored on mAnswer so getAnswer returns entries tagged with their order.
     */
    public AnswerRecyclerViewAdapter(String orderId, String teacherName, String teacherAvatar, OnClickListener callback) {
        mAnswer.orderId = orderId;
        mTeacherName = teacherName;
        mTeacherAvatar = teacherAvatar;
        mCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The final else takes VIEW_TYPE_VOICE and any other value.
        if (viewType == VIEW_TYPE_TEACHER_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.answer_teacher_header_item, parent, false);
            return new TeacherHeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_TEXT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.answer_text_item, parent, false);
            return new AnswerTextViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.answer_voice_item, parent, false);
            return new AnswerVoiceViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Subtracting one skips the header, so position 1 binds answerList entry 0.
        if (holder instanceof AnswerTextViewHolder) {
            ((AnswerTextViewHolder) holder).mAnswerText.setText(mAnswer.answerList.get(position - 1));
        } else if (holder instanceof TeacherHeaderViewHolder) {
            TeacherHeaderViewHolder headerViewHolder = (TeacherHeaderViewHolder) holder;
            headerViewHolder.mName.setText(mTeacherName);
            Glide.with(headerViewHolder.mView)
                    .load(mTeacherAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(headerViewHolder.mAvatar);
        } else if (holder instanceof AnswerVoiceViewHolder) {
            // 语音答案格式：链接,s=秒数
            String[] splitAnswer = mAnswer.answerList.get(position - 1).split(GlobalParams.ANSWER_VOICE_SPLIT);
            // The entry must contain the separator with a numeric seconds part after it, since
            // index 1 and Integer.valueOf are used unchecked.
            String link = splitAnswer[0];
            String second = splitAnswer[1];
            AnswerVoiceViewHolder answerVoiceViewHolder = (AnswerVoiceViewHolder) holder;
            answerVoiceViewHolder.mSecond.setText(answerVoiceViewHolder.mView.getContext().getString(R.string.answer_voice_second, Integer.valueOf(second)));
            // The listener is set on every bind, so a recycled holder plays the link of the entry
            // now shown, not an earlier one.
            answerVoiceViewHolder.mView.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.onClickVoice(link);
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still shows the header alone.
        return mAnswer.answerList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_TEACHER_HEADER;
        } else {
            // An entry beginning with MINAPP_FILE_PREFIX becomes a voice item; anything else,
            // including an empty string, is text.
            if (mAnswer.answerList.get(position - 1).startsWith(GlobalParams.MINAPP_FILE_PREFIX)) {
                return VIEW_TYPE_VOICE;
            } else {
                return VIEW_TYPE_TEXT;
            }
        }
    }

    /**
     * Only the entries are copied over; the incoming answer's order id is not.
     */
    public void addAnswer(Answer answer) {
        mAnswer.answerList.addAll(answer.answerList);
        notifyDataSetChanged();
    }

    public void addAnswerList(ArrayList<String> answerList) {
        mAnswer.answerList.addAll(answerList);
        notifyDataSetChanged();
    }

    public void addText(String answerText) {
        mAnswer.answerList.add(answerText);
        notifyDataSetChanged();
    }

    /**
     * Because the header takes position 0, the entry count is also the adapter position of the
     * last entry: with 3 entries, positions run 0 to 3 and this returns 3.
     */
    public int getEndPosition() {
        return mAnswer.answerList.size();
    }

    public Answer getAnswer() {
        return mAnswer;
    }

    public static class TeacherHeaderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final CircleImageView mAvatar;
        public final TextView mName;

        public TeacherHeaderViewHolder(View view) {
            super(view);
            mView = view;
            mAvatar = view.findViewById(R.id.answer_teacher_avatar_iv);
            mName = view.findViewById(R.id.answer_teacher_name_tv);
        }
    }

    public static class AnswerTextViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mAnswerText;

        public AnswerTextViewHolder(View view) {
            super(view);
            mView = view;
            mAnswerText = view.findViewById(R.id.answer_result_text_tv);
        }
    }

    public static class AnswerVoiceViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mSecond;

        public AnswerVoiceViewHolder(View view) {
            super(view);
            mView = view;
            mSecond = view.findViewById(R.id.answer_voice_second_tv);
        }
    }

    /**
     * Receives the link part of a tapped voice entry, before the separator.
     */
    public interface OnClickListener {
        void onClickVoice(String link);
    }
}
