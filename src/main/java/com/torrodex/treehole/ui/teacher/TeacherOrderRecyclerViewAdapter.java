/*
 * Shows a teacher's orders in a RecyclerView as chat-order cards and question-order cards,
 * followed by one footer row that reports paging progress. The adapter keeps the orders in its own
 * list, picks a layout per row from each order's type, and lets each view holder draw the card for
 * that order's status. Buttons on the cards hand the clicked order to an ActionCallback supplied
 * by the caller. The caller fills or empties the list through addData, removeData and clearData,
 * and moves the footer between its three states with the notify methods.
 */
package com.torrodex.treehole.ui.teacher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows 0 to mValues.size() - 1 are orders in list order, and the row at index mValues.size() is
 * always the footer, so the footer sits after the last order.
 */
public class TeacherOrderRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private static final int VIEW_TYPE_FOOTER = 3;
    private static final int VIEW_TYPE_CHAT = 1;
    private static final int VIEW_TYPE_QUESTION = 2;

    /**
     * Footer states: INIT hides the footer text, LOADING shows the loading text, and NO_MORE shows
     * the end-of-list text.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    /**
     * Backing list for every order row; it is changed only through the data methods below, each of
     * which notifies the RecyclerView afterwards.
     */
    private final List<Order> mValues = new ArrayList<>();
    /**
     * Receives the order behind each card button; the holders call it from click listeners, so it
     * must stay valid for as long as the list is shown.
     */
    private final ActionCallback mCallback;
    /**
     * Read only when the footer is bound, so a change takes effect on screen only after one of the
     * notify methods asks for the footer to be rebound.
     */
    private int mDataStatus = DATA_STATUS_INIT;

    public TeacherOrderRecyclerViewAdapter(ActionCallback callback) {
        mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than FOOTER or CHAT falls to the question layout, so an order that
        // is not a chat order always gets a question card.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == VIEW_TYPE_CHAT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_teacher_chat_item, parent, false);
            return new ChatOrderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_teacher_question_item, parent, false);
            return new QuestionOrderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, chosen in onCreateViewHolder from the view type, decides which
        // branch runs, so position is only used to index mValues for order holders and never for
        // the footer.
        if (holder instanceof ChatOrderViewHolder) {
            final Order order = mValues.get(position);
            final ChatOrderViewHolder chatHolder = (ChatOrderViewHolder) holder;
            // Each status gets its own bind method, which resets every view on the card. An
            // unlisted status matches no case and leaves the recycled views as their last bind set
            // them.
            switch (order.orderStatus) {
                case GlobalParams.ORDER_STATUS_INIT:
                    chatHolder.newOrder(order);
                    break;
                case GlobalParams.ORDER_STATUS_ACCEPTED:
                    chatHolder.openRoom(order);
                    break;
                case GlobalParams.ORDER_STATUS_OPEN_ROOM:
                    chatHolder.returnRoom(order);
                    break;
                case GlobalParams.ORDER_STATUS_REFUND:
                    chatHolder.rejected(order);
                    break;
                case GlobalParams.ORDER_STATUS_FINISH:
                // FINISH and COMMENTED share one card, so a commented chat looks the same as a
                // finished one.
                case GlobalParams.ORDER_STATUS_COMMENTED:
                    chatHolder.finish(order);
                    break;
                case GlobalParams.ORDER_STATUS_FAIL_TEACHER:
                    chatHolder.errorTeacher(order);
                    break;
                case GlobalParams.ORDER_STATUS_FAIL_USER:
                    chatHolder.errorUser(order);
                    break;
            }
        } else if (holder instanceof QuestionOrderViewHolder) {
            final Order order = mValues.get(position);
            final QuestionOrderViewHolder questionHolder = (QuestionOrderViewHolder) holder;
            // Question orders use only INIT, FINISH, COMMENTED and REFUND; REFUND is drawn as a
            // timed-out answer.
            switch (order.orderStatus) {
                case GlobalParams.ORDER_STATUS_INIT:
                    questionHolder.answer(order);
                    break;
                case GlobalParams.ORDER_STATUS_COMMENTED:  // the same as finished
                case GlobalParams.ORDER_STATUS_FINISH:
                    questionHolder.finish(order);
                    break;
                case GlobalParams.ORDER_STATUS_REFUND:
                    questionHolder.answerTimeout(order);
                    break;
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // mDataStatus is set by notifyInit, notifyLoading and notifyNoMoreData. INIT uses
            // INVISIBLE rather than GONE, so the footer keeps its height while the text is hidden.
            if (mDataStatus == DATA_STATUS_INIT) {
                footerHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                footerHolder.mDescView.setVisibility(View.VISIBLE);
                footerHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                footerHolder.mDescView.setVisibility(View.VISIBLE);
                footerHolder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still reports one item and shows only the
        // footer at position 0.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // This check must come before mValues.get, because get(size) would throw
        // IndexOutOfBoundsException.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        }
        final Order order = mValues.get(position);
        // Only ORDER_TYPE_CHAT gives a chat card; every other orderType value gives a question
        // card.
        if (order.orderType == GlobalParams.ORDER_TYPE_CHAT) {
            return VIEW_TYPE_CHAT;
        } else {
            return VIEW_TYPE_QUESTION;
        }
    }

    public void addData(List<Order> data) {
        // Appends to the end, so repeated calls act as paging. The whole list is redrawn, and the
        // footer moves to the new last index.
        mValues.addAll(data);
        notifyDataSetChanged();
    }

    public void removeData(Order data) {
        // List.remove(Object) drops the first element that Order's equals matches. If nothing
        // matches, the list stays the same, but the full refresh still runs.
        mValues.remove(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        // Leaves only the footer row; mDataStatus is not reset, so the footer keeps its last state
        // until a notify method changes it.
        mValues.clear();
        notifyDataSetChanged();
    }

    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        // mValues.size() is the footer's position, so this rebinds only the footer. For example,
        // with 5 orders it refreshes row 5.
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
     * Actions the cards can trigger; each receives the Order of the card that was clicked. The
     * adapter never calls these itself, only the holders' click handlers do.
     */
    interface ActionCallback {

        void accept(Order order);

        void answerQuestion(Order order);

        void reject(Order order);

        void openRoom(Order order);

        void returnRoom(Order order);
    }

    /**
     * Holds the footer's description text, whose visibility and string are set in onBindViewHolder
     * from mDataStatus.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = mView.findViewById(R.id.footer_desc);
        }
    }

    /**
     * Non-static so its click handlers can reach the adapter's mCallback. Each bind method sets
     * every view it owns, because a recycled holder may still carry the look of a different
     * status.
     */
    private class QuestionOrderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mStatusImageView;
        public final TextView mStatusTitleTv;
        public final TextView mPriceTv;
        public final TextView mUserNameTv;
        public final TextView mAskTimeTv;
        public final TextView mAskQuestionTv;
        public final TextView mAskViewBtn;
        public final TextView mStatusBannerTv;

        public QuestionOrderViewHolder(View view) {
            super(view);
            mView = view;
            mStatusImageView = mView.findViewById(R.id.teacher_order_status_icon_iv);
            mStatusTitleTv = mView.findViewById(R.id.teacher_order_status_title_tv);
            mPriceTv = mView.findViewById(R.id.teacher_order_price_tv);
            mUserNameTv = mView.findViewById(R.id.teacher_order_user_tv);
            mAskTimeTv = mView.findViewById(R.id.teacher_order_ask_time_tv);
            mAskQuestionTv = mView.findViewById(R.id.teacher_order_ask_question_tv);
            mAskViewBtn = mView.findViewById(R.id.teacher_order_ask_view_btn);
            mStatusBannerTv = mView.findViewById(R.id.teacher_order_status_banner_tv);
        }

        // wait teacher to accept problem
        public void answer(Order order) {
            // Card for a question waiting to be answered, drawn in the active grey_light_02
            // colour. The price is rounded half up by adding 0.5 and truncating to int, so 12.4
            // shows 12 and 12.5 shows 13. This rounding step, shared by every card, is exact only
            // for non-negative prices.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_send_32_x_32_fill_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_24hrs_accept);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // The question card shows when the order was created (createdAt), while chat cards
            // show the booked time instead.
            mAskTimeTv.setText(DateUtils.Timestamp2String(mView.getContext(), order.createdAt));
            mAskTimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mAskViewBtn.setVisibility(View.VISIBLE);
            // The lambda captures this bind's order, and a rebind replaces the listener, so a
            // reused holder reports its current order.
            mAskViewBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.answerQuestion(order);
            });
            // The banner is hidden here because a recycled holder may have shown it for a
            // timed-out order.
            mStatusBannerTv.setVisibility(View.GONE);
        }

        // finish answer
        public void finish(Order order) {
            // Closed question: the check-mark icon and the dimmer grey_light_04 colour, with no
            // button and no banner.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAskTimeTv.setText(DateUtils.Timestamp2String(mView.getContext(), order.createdAt));
            mAskTimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // Hiding the button also leaves an earlier answer listener unreachable.
            mAskViewBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
        }

        // answer timeout
        public void answerTimeout(Order order) {
            // Draws the same closed card as finish, except that the status banner is shown. Its
            // text comes from the layout, because this holder never sets it.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAskTimeTv.setText(DateUtils.Timestamp2String(mView.getContext(), order.createdAt));
            mAskTimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAskQuestionTv.setText(order.question);
            mAskQuestionTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAskViewBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Card for a booked chat, with accept and reject buttons, one action button and a status
     * banner. Each bind method sets the visibility of all four controls.
     */
    private class ChatOrderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mStatusImageView;
        public final TextView mStatusTitleTv;
        public final TextView mPriceTv;
        public final TextView mUserNameTv;
        public final TextView mBookDatetimeTv;
        public final TextView mBookDurationTv;
        public final TextView mAcceptBtn;
        public final TextView mRejectBtn;
        public final TextView mStatusBannerTv;
        public final TextView mActionBtn;

        public ChatOrderViewHolder(View view) {
            super(view);
            mView = view;
            mStatusImageView = mView.findViewById(R.id.teacher_order_status_icon_iv);
            mStatusTitleTv = mView.findViewById(R.id.teacher_order_status_title_tv);
            mPriceTv = mView.findViewById(R.id.teacher_order_price_tv);
            mUserNameTv = mView.findViewById(R.id.teacher_order_user_tv);
            mBookDatetimeTv = mView.findViewById(R.id.teacher_order_book_datetime_tv);
            mBookDurationTv = mView.findViewById(R.id.teacher_order_book_duration_tv);
            mAcceptBtn = mView.findViewById(R.id.teacher_order_accept_btn);
            mRejectBtn = mView.findViewById(R.id.teacher_order_reject_btn);
            mStatusBannerTv = mView.findViewById(R.id.teacher_order_status_banner_tv);
            mActionBtn = mView.findViewById(R.id.teacher_order_action_button);
        }

        // wait teacher to accept chat
        public void newOrder(Order order) {
            // New booking waiting for the teacher. It shows the booked datetime and duration, and
            // accept and reject are the only visible controls.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_send_32_x_32_fill_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_new);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mAcceptBtn.setVisibility(View.VISIBLE);
            // Accept calls the callback straight away; reject first asks for confirmation in a
            // dialog.
            mAcceptBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.accept(order);
            });
            mRejectBtn.setVisibility(View.VISIBLE);
            // A new dialog is inflated on every click. The reject callback fires only from the
            // dialog's reject button, so closing the dialog any other way changes nothing.
            mRejectBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                final AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext());
                View dialogView = View.inflate(mView.getContext(), R.layout.dialog_reject_order, null);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                // The transparent window background lets the shape drawn by the dialog layout show
                // instead of the default dialog frame; getWindow is used after create, once the
                // dialog exists.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The dismiss button closes the dialog without telling the callback.
                dialogView.findViewById(R.id.reject_order_dismiss).setOnClickListener(dismissView -> {
                    Tracker.onClick(dismissView);
                    dialog.dismiss();
                });
                // The callback runs before dismiss, so the receiver sees the order while the
                // dialog is still on screen.
                dialogView.findViewById(R.id.reject_order_btn).setOnClickListener(rejectView -> {
                    Tracker.onClick(rejectView);
                    mCallback.reject(order);
                    dialog.dismiss();
                });
                dialog.show();
            });
            // Banner and action button are hidden so a recycled holder drops controls from other
            // statuses.
            mStatusBannerTv.setVisibility(View.GONE);
            mActionBtn.setVisibility(View.GONE);
        }

        // open a room to chat
        public void openRoom(Order order) {
            // Accepted chat ready to start: accept and reject are hidden, and the single action
            // button opens the room through the callback.
            mStatusImageView.setImageResource(R.drawable.chatleaf_icon_function_chatleaf_icon_telephone_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_start);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            // The action button is shared by openRoom and returnRoom; each sets its own text and
            // listener, so the click always matches the label shown.
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setText(R.string.teacher_order_action_open_room_desc);
            mActionBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.openRoom(order);
            });
        }

        // chat in progress, return to the room
        public void returnRoom(Order order) {
            // Chat already in progress. It differs from openRoom in its pressed-phone icon, its
            // jade title, its button text and its callback method.
            mStatusImageView.setImageResource(R.drawable.chatleaf_icon_function_chatleaf_icon_telephone_32_x_32_pressed);
            mStatusTitleTv.setText(R.string.teacher_order_title_calling);
            // Only the title switches to jade; the other texts stay in the active grey.
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.jade));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_02));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setText(R.string.teacher_order_action_return_room_desc);
            mActionBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.returnRoom(order);
            });
        }

        // teacher has rejected this order
        public void rejected(Order order) {
            // Refunded chat: the closed grey card with a warning icon and a red banner whose text
            // and background are set here, so none of them carry over from an earlier bind.
            mStatusImageView.setImageResource(R.drawable.chatleaf_icon_function_chatleaf_icon_warn_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            // Banner text, colour and background are all set because errorTeacher and errorUser
            // give the same view a jade look.
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.teacher_order_cancel_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.red_alert));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_red_02_button);
            mActionBtn.setVisibility(View.GONE);
        }

        // chat is finished
        public void finish(Order order) {
            // Finished or commented chat, with every control and the banner hidden.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_check_mark_32_x_32_normal);
            mStatusTitleTv.setText(R.string.my_order_title_close);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.GONE);
            mActionBtn.setVisibility(View.GONE);
        }

        // error on the teacher's side
        public void errorTeacher(Order order) {
            // Failed chat blamed on the teacher: the closed grey card with a jade banner on a
            // light green background.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_lose_interest_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_error);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.teacher_order_error_teacher_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.jade));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_green_light_button);
            mActionBtn.setVisibility(View.GONE);
        }

        // error on the user's side
        public void errorUser(Order order) {
            // Failed chat blamed on the user. It matches errorTeacher except for the banner text.
            mStatusImageView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_lose_interest_32_x_32_normal);
            mStatusTitleTv.setText(R.string.teacher_order_title_error);
            mStatusTitleTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            // format price
            mPriceTv.setText(
                    mView.getContext().getString(R.string.my_order_price, (int) (order.price + 0.5f)));
            mUserNameTv.setText(order.userName);
            mUserNameTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDatetimeTv.setText(DateUtils.BookDatetime2String(mView.getContext(), order.bookingDatetime));
            mBookDatetimeTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mBookDurationTv.setText(
                    mView.getContext().getString(R.string.my_order_book_duration, order.bookingDuration));
            mBookDurationTv.setTextColor(mView.getResources().getColor(R.color.grey_light_04));
            mAcceptBtn.setVisibility(View.GONE);
            mRejectBtn.setVisibility(View.GONE);
            // The banner's colour and background are set again here, because the last bind may
            // have used the red style from rejected.
            mStatusBannerTv.setVisibility(View.VISIBLE);
            mStatusBannerTv.setText(R.string.teacher_order_error_user_desc);
            mStatusBannerTv.setTextColor(mView.getResources().getColor(R.color.jade));
            mStatusBannerTv.setBackgroundResource(R.drawable.bg_round_9_green_light_button);
            mActionBtn.setVisibility(View.GONE);
        }
    }
}
