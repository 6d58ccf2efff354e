/*
 * Shows a user's orders as a vertical list in which each order row is followed by one loading
 * footer. Chat orders and question orders get different row layouts and holders. Each holder has
 * one bind method per order status, and each method sets every icon, text, color and button that
 * the row shows. Button clicks go to an ActionCallback that the owner of the adapter supplies. The
 * owner adds or clears orders and moves the footer between its initial, loading and no-more states
 * through the public methods.
 */
package com.torrodex.treehole.ui.mine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions 0 to size-1 map straight onto mValues, and position size is always the footer,
 * so every index into mValues must stay below that bound.
 */
public class MyOrderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter owns this list and changes it only through addData and clearData, and both of
     * those refresh the whole list afterwards.
     */
    private final List<Order> mValues = new ArrayList<>();
    /**
     * The chat and question holders call this callback from their click listeners, which is why
     * those holders are inner classes and not static ones.
     */
    private final ActionCallback mCallback;
    /**
     * The three view types must stay distinct because RecyclerView keeps a separate recycle pool
     * for each value. The question type is also the fallback for any order that is not a chat
     * order.
     */
    private static final int VIEW_TYPE_QUESTION = 2;
    private static final int VIEW_TYPE_CHAT = 1;
    private static final int VIEW_TYPE_FOOTER = 3;

    /**
     * Only the footer reads this value. It starts at INIT, so the footer text stays hidden until
     * notifyLoading or notifyNoMoreData is called.
     */
    private int mDataStatus = DATA_STATUS_INIT;
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    /**
     * The callback is stored as given and is used only when a row's action button is tapped.
     */
    public MyOrderRecyclerViewAdapter(ActionCallback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType value comes from getItemViewType. The final else branch takes every type
        // that is not footer or chat, which matches the question fallback there.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer2_item, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == VIEW_TYPE_CHAT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_chat_item, parent, false);
            return new ChatOrderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_question_item, parent, false);
            return new QuestionOrderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder's class. mValues is indexed only for order holders,
        // because the footer's position equals mValues.size() and would be out of range.
        if (holder instanceof ChatOrderViewHolder) {
            Order item = mValues.get(position);
            ChatOrderViewHolder viewHolder = (ChatOrderViewHolder) holder;

            // Each status calls one method that resets every view it uses. A status not listed
            // here makes no call, so the holder keeps what its previous bind set.
            switch (item.orderStatus) {
                case GlobalParams.ORDER_STATUS_INIT:
                    viewHolder.waitingAccept(item);
                    break;
                case GlobalParams.ORDER_STATUS_ACCEPTED:
                    viewHolder.waitingOpen(item);
                    break;
                case GlobalParams.ORDER_STATUS_OPEN_ROOM:
                    viewHolder.enterRoom(item);
                    break;
                case GlobalParams.ORDER_STATUS_REFUND:
                    viewHolder.rejected(item);
                    break;
                case GlobalParams.ORDER_STATUS_FINISH:
                    viewHolder.finish(item);
                    break;
                case GlobalParams.ORDER_STATUS_FAIL_TEACHER:
                    viewHolder.errorTeacher(item);
                    break;
                case GlobalParams.ORDER_STATUS_FAIL_USER:
                    viewHolder.errorUser(item);
                    break;
                case GlobalParams.ORDER_STATUS_COMMENTED:
                    viewHolder.commented(item);
                    break;
            }
        } else if (holder instanceof QuestionOrderViewHolder) {
            Order item = mValues.get(position);
            QuestionOrderViewHolder viewHolder = (QuestionOrderViewHolder) holder;

            // Question rows handle four statuses. FINISH and COMMENTED share reviewAnswer, and
            // other statuses leave the holder unchanged.
            switch (item.orderStatus) {
                case GlobalParams.ORDER_STATUS_INIT:
                    viewHolder.waitingAnswer(item);
                    break;
                case GlobalParams.ORDER_STATUS_REFUND:
                    viewHolder.rejected(item);
                    break;
                case GlobalParams.ORDER_STATUS_FINISH:
                case GlobalParams.ORDER_STATUS_COMMENTED:
                    viewHolder.reviewAnswer(item);
                    break;
            }
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // INVISIBLE, not GONE, keeps the footer's space in the layout while it hides the text.
            if (mDataStatus == DATA_STATUS_INIT) {
                viewHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                viewHolder.mDescView.setVisibility(View.VISIBLE);
                viewHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                viewHolder.mDescView.setVisibility(View.VISIBLE);
                viewHolder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The added one is the footer, so an empty list still reports one item, at position 0, and
        // that item is the footer.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three orders, positions 0 to 2 are orders and position 3 is the footer.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        } else {
            Order order = mValues.get(position);
            // Any orderType other than the chat type is treated as a question order.
            if (order.orderType == GlobalParams.ORDER_TYPE_CHAT) {
                return VIEW_TYPE_CHAT;
            } else {
                return VIEW_TYPE_QUESTION;
            }
        }
    }

    /**
     * New orders are appended after the existing ones and are not checked for duplicates.
     * ArrayList.addAll throws on a null list. notifyDataSetChanged rebinds every row, including
     * the footer at its new position.
     */
    public void addData(List<Order> data) {
        mValues.addAll(data);

        notifyDataSetChanged();
    }

    /**
     * mDataStatus is left as it was, so after clearing, the lone footer keeps its last text unless
     * notifyInit is also called.
     */
    public void clearData() {
        mValues.clear();

        notifyDataSetChanged();
    }

    /**
     * The three notify methods change only the footer state. They rebind the row at
     * mValues.size(), which is the footer's current position.
     */
    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        notifyItemChanged(mValues.size());
    }

    public void notifyLoading() {
        mDataStatus = DATA_STATUS_LOADING;
        notifyItemChanged(mValues.size());
    }

    public void notifyNoMoreData() {
        mDataStatus = DATA_STATUS_NO_MORE;
        notifyItemChanged(mValues.size());
    }

    /**
     * This holder is static because it uses nothing from the adapter instance.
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

    /**
     * A chat row shows the booking date and duration and has an action button whose text, style
     * and listener change with the order status.
     */
    private class ChatOrderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mStatusImageView;
        public final TextView mStatusTitleTv;
        public final TextView mPriceTv;
        public final TextView mTeacherNameTv;
        public final TextView mBookDatetimeTv;
        public final TextView mBookDurationTv;
        public final TextView mStatusTv;
        public final TextView mStatusBannerTv;
        public final TextView mActionButton;

        /**
         * Each child view is looked up once per holder, so rebinding does not search the view tree
         * again.
         */
        public ChatOrderViewHolder(View view) {
            super(view);

            mView = view;
            mStatusImageView = view.findViewById(R.id.my_order_status_icon_iv);
            mStatusTitleTv = view.findViewById(R.id.my_order_status_title_tv);
            mPriceTv = view.findViewById(R.id.my_order_price_tv);
            mTeacherNameTv = view.findViewById(R.id.my_order_teacher_tv);
            mBookDatetimeTv = view.findViewById(R.id.my_order_book_datetime_tv);
            mBookDurationTv = view.findViewById(R.id.my_order_book_duration_tv);
            mStatusTv = view.findViewById(R.id.my_order_status_desc_tv);
            mStatusBannerTv = view.findViewById(R.id.my_order_status_banner_tv);
            mActionButton = view.findViewById(R.id.my_order_action_button);
        }

        /**
         * Recycled holders keep the properties set by an earlier bind. For that reason every
         * status method sets each icon, text color and visibility again, and a new status method
         * has to do the same. This method hides the button, so its old listener cannot be reached.
         */
        public void waitingAccept(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_waiting_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_waiting_confirm);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // The price is rounded half up by adding 0.5 and truncating. For example, 19.5 gives
            // 20.0 and becomes 20, while 19.4 gives 19.9 and becomes 19.
            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // DateUtils formats the booking datetime using the row's context.
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // The booking duration fills the placeholder in the my_order_book_duration string.
            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mStatusTv.setText(R.string.my_order_book_waiting_desc);
            mStatusTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.GONE);
        }

        public void waitingOpen(Order order) {
            // An order that is accepted but whose room is not yet open shows the button greyed,
            // with the accept text.
            mStatusImageView.setImageResource(R.drawable.chatleaf_icon_function_chatleaf_icon_telephone_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_waiting_start);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            // The greyed action button does nothing, so a listener left from an earlier bind of
            // this holder is cleared.
            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setText(R.string.my_order_book_accept_desc);
            mActionButton.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mActionButton.setBackgroundResource(R.drawable.bg_round_23_grey_06_button);
            mActionButton.setOnClickListener(null);
        }

        /**
         * An open room is the only status whose title uses the jade color and whose button uses
         * the green gradient style.
         */
        public void enterRoom(Order order) {
            mStatusImageView.setImageResource(R.drawable.chatleaf_icon_function_chatleaf_icon_telephone_32_x_32_pressed);
            mStatusTitleTv.setText(R.string.my_order_title_open);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.jade));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setText(R.string.my_order_book_open_desc);
            mActionButton.setTextColor(mView.getResources().getColor(R.color.white));
            mActionButton.setBackgroundResource(R.drawable.bg_round_23_gradient_green_button);
            // The lambda captures the order from this bind. A later bind replaces the listener, so
            // a tap always refers to the order currently in the row.
            mActionButton.setOnClickListener(view -> {
                // The click is reported to the Tracker before the callback runs.
                Tracker.onClick(view);
                mCallback.joinRoom(order);
            });
        }

        /**
         * A refunded order shows a red cancel banner, hides the button, and greys every text
         * field.
         */
        public void rejected(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_cancel);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.my_order_book_cancel_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.red_alert));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_red_02_button);
            mActionButton.setVisibility(View.GONE);
        }

        /**
         * A finished chat order has the outlined jade button, which asks the callback to comment
         * on the order.
         */
        public void finish(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setText(R.string.my_order_book_comment_desc);
            mActionButton.setTextColor(mView.getResources().getColor(R.color.jade));
            mActionButton.setBackgroundResource(R.drawable.bg_border_23_jade_button);
            mActionButton.setOnClickListener(view -> {
                Tracker.onClick(view);
                mCallback.comment(order);
            });
        }

        /**
         * errorTeacher and errorUser differ only in the banner text. Both use the jade banner on
         * the light green background and hide the button.
         */
        public void errorTeacher(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_lose_interest_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_error);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.my_order_book_error_teacher_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.jade));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_green_light_button);
            mActionButton.setVisibility(View.GONE);
        }

        public void errorUser(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_lose_interest_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_error);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.my_order_book_error_user_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.jade));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_green_light_button);
            mActionButton.setVisibility(View.GONE);
        }

        /**
         * This shares the finished title and icon with status 5, but the button uses the grey
         * style, shows the commented text and does nothing.
         */
        public void commented(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mBookDurationTv.setText(mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);
            // Only the text, the grey color and the grey background separate this button from the
            // one set in finish.
            mActionButton.setText(R.string.my_order_book_commented_desc);
            mActionButton.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mActionButton.setBackgroundResource(R.drawable.bg_round_23_grey_06_button);
            // Like the waiting-open button, this one does nothing.
            mActionButton.setOnClickListener(null);
        }
    }

    /**
     * A question row shows the asked question where a chat row shows the booking time. Its button
     * text, style and banner text are never set in code, so they come from the order_question_item
     * layout.
     */
    private class QuestionOrderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mStatusImageView;
        public final TextView mStatusTitleTv;
        public final TextView mPriceTv;
        public final TextView mTeacherNameTv;
        public final TextView mAskQuestionTv;
        public final TextView mStatusTv;
        public final TextView mStatusBannerTv;
        public final TextView mActionButton;

        public QuestionOrderViewHolder(View view) {
            super(view);

            mView = view;
            mStatusImageView = view.findViewById(R.id.my_order_status_icon_iv);
            mStatusTitleTv = view.findViewById(R.id.my_order_status_title_tv);
            mPriceTv = view.findViewById(R.id.my_order_price_tv);
            mTeacherNameTv = view.findViewById(R.id.my_order_teacher_tv);
            mAskQuestionTv = view.findViewById(R.id.my_order_ask_question_tv);
            mStatusTv = view.findViewById(R.id.my_order_status_desc_tv);
            mStatusBannerTv = view.findViewById(R.id.my_order_status_banner_tv);
            mActionButton = view.findViewById(R.id.my_order_action_button);
        }

        /**
         * The status description is made visible, but its text is not set, so the layout's text is
         * shown.
         */
        public void waitingAnswer(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_waiting_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_waiting_answer);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));

            mStatusTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.GONE);
        }

        /**
         * This is the only question status that sets a listener. The other two statuses hide the
         * button, so the listener left from an earlier bind cannot fire.
         */
        public void reviewAnswer(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionButton.setVisibility(View.VISIBLE);

            // The lambda captures this bind's order and is replaced on each later reviewAnswer
            // bind.
            mActionButton.setOnClickListener(view -> {
                Tracker.onClick(view);
                mCallback.viewAnswer(order);
            });
        }

        /**
         * The banner is shown with the text and background that the layout defines, because this
         * holder never sets them.
         */
        public void rejected(Order order) {
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_cancel);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mPriceTv.setText(mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));

            mTeacherNameTv.setText(order.teacherName);
            mTeacherNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));

            mStatusTv.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter's owner implements this interface. Each method receives the order that was bound
     * to the row whose button was tapped.
     */
    interface ActionCallback {
        void joinRoom(Order order);

        void comment(Order order);

        void viewAnswer(Order order);
    }
}
