/*
 * Shows a list of messages followed by exactly one footer row, which always sits at the position
 * just after the last message. MessageFragment drives it: notifyInit before the first page,
 * notifyLoading before later pages, then clearData, addData or notifyNoMoreData when a response
 * arrives, and isEmpty to choose its empty views. Message rows take their icon, title and body
 * from the numeric message type, routed by range to one of the holder's methods. The footer's text
 * comes from mDataStatus, which only the three notify methods change.
 */
package com.torrodex.treehole.ui.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import java.util.ArrayList;
import java.util.List;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Returned by getItemViewType and checked in onCreateViewHolder to choose which layout and
     * holder to create.
     */
    private static final int VIEW_TYPE_MESSAGE = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Footer states: INIT hides the footer text, LOADING shows a loading line, NO_MORE shows an
     * end line, but only when there is at least one message.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    /**
     * Message rows in display order; a row's adapter position equals its index here, and position
     * mValues.size() is the footer.
     */
    private final List<Message> mValues;

    private int mDataStatus;

    public MessageRecyclerViewAdapter() {
        mValues = new ArrayList<>();
        mDataStatus = DATA_STATUS_INIT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the footer falls through to a message row.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder class rather than the position, because mValues.get(position) is
        // only valid for message rows; the footer's position equals mValues.size().
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageHolder = (MessageViewHolder) holder;
            Message message = mValues.get(position);

            messageHolder.mMessageTimestamp.setText(DateUtils.updatedAt2String(messageHolder.mView.getContext(), message.updatedAt));

            // Each range excludes its round bounds, except the teacher order range, which includes
            // 230. For example, type 12 goes to roomMessage and type 215 to roomMessageTeacher. A
            // type outside every range, such as 20 or 100, sets neither the icon, the title nor
            // the content on this row.
            if (message.type > 10 && message.type < 20) {
                messageHolder.roomMessage(message.type);
            } else if (message.type > 20 && message.type < 30) {
                messageHolder.orderMessage(message.type);
            } else if (message.type > 30 && message.type < 40) {
                messageHolder.askMessage(message.type);
            } else if (message.type > 210 && message.type < 220) {
                messageHolder.roomMessageTeacher(message.type);
            } else if (message.type > 220 && message.type <= 230) {
                messageHolder.orderMessageTeacher(message.type);
            } else if (message.type > 230 && message.type < 240) {
                messageHolder.askMessageTeacher(message.type);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // The footer is rebound after every notify call, so this reads the status as it stands
            // at bind time.
            if (mDataStatus == DATA_STATUS_INIT) {
                footerHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                footerHolder.mDescView.setVisibility(View.VISIBLE);
                footerHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                // With no messages and nothing more to load, the text stays hidden, and the
                // fragment shows its own empty image and text in its place.
                if (mValues.size() > 0) {
                    footerHolder.mDescView.setVisibility(View.VISIBLE);
                    footerHolder.mDescView.setText(R.string.footer_end_desc);
                } else {
                    footerHolder.mDescView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the footer, so the count is never zero; an empty list still reports 1
        // item, the footer.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 messages, positions 0 to 2 are messages and position 3 is the footer.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_MESSAGE;
    }

    /**
     * Counts only messages, so the always-present footer does not make the list look non-empty.
     */
    public boolean isEmpty() {
        return mValues.isEmpty();
    }

    /**
     * A full data-set change rebinds every row, including the footer, whose position moves as rows
     * are appended.
     */
    public void addData(List<Message> messages) {
        mValues.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * The footer's status is left as it is; a following notify call sets it.
     */
    public void clearData() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * mValues.size() is the footer's position, matching getItemViewType, so only the footer row is
     * rebound with the new status.
     */
    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        notifyItemChanged(mValues.size());
    }

    public void notifyLoading() {
        mDataStatus = DATA_STATUS_LOADING;
        notifyItemChanged(mValues.size());
    }

    /**
     * Set after a response with no messages; MessageFragment also stops requesting further pages
     * once this happens.
     */
    public void notifyNoMoreData() {
        mDataStatus = DATA_STATUS_NO_MORE;
        notifyItemChanged(mValues.size());
    }

    /**
     * Holds one message row's views, found once per inflated row so that rebinding while scrolling
     * does no lookups.
     */
    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView mMessageTypeIv;
        public final TextView mMessageTypeTitle;
        public final TextView mMessageTimestamp;
        public final TextView mMessageContent;

        public MessageViewHolder(View view) {
            super(view);
            mView = view;
            mMessageTypeIv = view.findViewById(R.id.message_type_iv);
            mMessageTypeTitle = view.findViewById(R.id.message_type_title_tv);
            mMessageTimestamp = view.findViewById(R.id.message_timestamp);
            mMessageContent = view.findViewById(R.id.message_type_desc_tv);
        }

        /**
         * Room reminders share one icon and title; only the content text depends on the exact
         * type. A type in this range that matches no case sets no content text.
         */
        public void roomMessage(int type) {
            mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_phone);
            mMessageTypeTitle.setText(R.string.message_room_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_ROOM_B4_24H:
                    mMessageContent.setText(R.string.message_room_24hrs_before);
                    break;
                case GlobalParams.MSG_TYPE_ROOM_B4_1H:
                    mMessageContent.setText(R.string.message_room_1hr_before);
                    break;
                case GlobalParams.MSG_TYPE_ROOM_NOW:
                    mMessageContent.setText(R.string.message_room_now);
                    break;
                case GlobalParams.MSG_TYPE_ROOM_1M:
                    mMessageContent.setText(R.string.message_room_1min);
                    break;
                case GlobalParams.MSG_TYPE_ROOM_5M:
                    mMessageContent.setText(R.string.message_room_5min);
                    break;
            }
        }

        /**
         * Same layout as roomMessage but with the teacher-side reminder texts, keyed on the CHAT
         * constants.
         */
        public void roomMessageTeacher(int type) {
            mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_phone);
            mMessageTypeTitle.setText(R.string.message_room_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_CHAT_START_24H:
                    mMessageContent.setText(R.string.message_room_teacher_24hrs_before);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_START_1H:
                    mMessageContent.setText(R.string.message_room_teacher_1hr_before);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_START_10M:
                    mMessageContent.setText(R.string.message_room_teacher_10min_before);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_EXCEED_1M:
                    mMessageContent.setText(R.string.message_room_teacher_1min);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_EXCEED_5M:
                    mMessageContent.setText(R.string.message_room_teacher_5min);
                    break;
            }

        }

        /**
         * Unlike the room methods, the icon is chosen per case: the alert icon for the timeout,
         * error and reject cases, and the notification icon for an accepted order.
         */
        public void orderMessage(int type) {
            mMessageTypeTitle.setText(R.string.message_order_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_ORDER_10M:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_10min);
                    break;
                case GlobalParams.MSG_TYPE_ORDER_SYS_ERR:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_system_error);
                    break;
                case GlobalParams.MSG_TYPE_ORDER_REJECT:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_reject);
                    break;
                case GlobalParams.MSG_TYPE_ORDER_ASK_TIMEOUT:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_ask_timeout);
                    break;
                case GlobalParams.MSG_TYPE_ORDER_ACCEPT:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_notification);
                    mMessageContent.setText(R.string.message_order_accept);
                    break;
            }
        }

        /**
         * Receives types 221 to 230 inclusive; new and renewed orders get the notification icon,
         * and errors and timeouts get the alert icon.
         */
        public void orderMessageTeacher(int type) {
            mMessageTypeTitle.setText(R.string.message_order_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_CHAT_ORDER_NEW:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_notification);
                    mMessageContent.setText(R.string.message_order_new);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_EXCEED_10M:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_teacher_error);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_USER_ERR:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_student_error);
                    break;
                case GlobalParams.MSG_TYPE_CHAT_ORDER_RENEW:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_notification);
                    mMessageContent.setText(R.string.message_order_student_renew);
                    break;
                case GlobalParams.MSG_TYPE_ASK_ORDER_NEW:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_notification);
                    mMessageContent.setText(R.string.message_order_new_ask);
                    break;
                case GlobalParams.MSG_TYPE_ASK_TIMEOUT:
                    mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_alert);
                    mMessageContent.setText(R.string.message_order_teacher_ask_timeout);
                    break;
            }
        }

        /**
         * Only the reply case sets content text; every ask type still gets the ask icon and title.
         */
        public void askMessage(int type) {
            mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_feedupdate);
            mMessageTypeTitle.setText(R.string.message_ask_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_ASK_REPLY:
                    mMessageContent.setText(R.string.message_ask_answered);
                    break;
            }
        }

        /**
         * Teacher ask reminders: the 1-hour and 30-minute cases each set their own content text
         * under the shared ask icon and title.
         */
        public void askMessageTeacher(int type) {
            mMessageTypeIv.setImageResource(R.drawable.ic_basic_avatar_avatars_32_x_32_feedupdate);
            mMessageTypeTitle.setText(R.string.message_ask_title);

            switch (type) {
                case GlobalParams.MSG_TYPE_ASK_1H_REMINDER:
                    mMessageContent.setText(R.string.message_ask_teacher_1hr);
                    break;
                case GlobalParams.MSG_TYPE_ASK_30M_REMINDER:
                    mMessageContent.setText(R.string.message_ask_teacher_30min);
                    break;
            }
        }
    }

    /**
     * Holds the footer's single text view, whose visibility and text onBindViewHolder sets from
     * mDataStatus.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }
}
