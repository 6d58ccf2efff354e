/*
 * Shows a teacher's booked orders as colored calendar cards in a RecyclerView, with one footer row
 * after the last order. getItemCount and getItemViewType reserve the position just past the last
 * order for the footer. onCreateViewHolder therefore inflates either a card or the footer layout,
 * and onBindViewHolder fills each card with the time range, duration, booker's avatar and name.
 * The owner fills the list with addData and empties it with clearData, and each of these redraws
 * the whole list. Tapping a card passes its order and position to the OnClickOrder callback given
 * at construction.
 */
package com.torrodex.treehole.ui.teacher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.minapp.android.sdk.util.DateUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeacherCalendarRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Orders in display order; starts empty, and only addData and clearData change it, so card
     * positions 0 to size-1 map straight to its indices.
     */
    private final List<Order> mValues;

    private final OnClickOrder mCallback;

    private static final int VIEW_TYPE_TOPIC = 1;

    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * The three arrays are indexed together by position % 4, so each must keep four entries in
     * matching order; position 5 uses entry 1 of each, the same look as position 1.
     */
    private static final int[] res_card_bg_color = {
            R.color.calendar_card_1,
            R.color.calendar_card_2,
            R.color.calendar_card_3,
            R.color.calendar_card_4
    };

    private static final int[] res_card_bg_color_tint = {
            R.color.calendar_card_1_tint,
            R.color.calendar_card_2_tint,
            R.color.calendar_card_3_tint,
            R.color.calendar_card_4_tint
    };

    private static final int[] res_card_show_more = {
            R.drawable.ic_chatleaf_icon_function_chatleaf_icon_show_more_32_x_32_calendar_1,
            R.drawable.ic_chatleaf_icon_function_chatleaf_icon_show_more_32_x_32_calendar_2,
            R.drawable.ic_chatleaf_icon_function_chatleaf_icon_show_more_32_x_32_calendar_3,
            R.drawable.ic_chatleaf_icon_function_chatleaf_icon_show_more_32_x_32_calendar_4,
    };

    public TeacherCalendarRecyclerAdapter(OnClickOrder callback) {
        mValues = new ArrayList<>();
        mCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.teacher_calendar_item, parent, false);
            return new OrderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            // Only card positions reach this branch, because the footer takes position
            // mValues.size(), so the get cannot go past the end of the list.
            final Order item = mValues.get(position);
            OrderViewHolder dataCell = (OrderViewHolder) holder;

            // The listener captures item and position as they are at this bind, and both are
            // replaced the next time the row is bound.
            dataCell.mView.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.viewDetail(item, position);
            });

            // Display the booking date and time.
            Calendar startCalendar = DateUtil.parseDBDateString(item.bookingDatetime);
            // Cloned so that adding the duration leaves the start time unchanged; a 14:50 start
            // with bookingDuration 30 gives 15:20, with Calendar carrying the minutes into the
            // hour.
            Calendar endCalendar = (Calendar) startCalendar.clone();
            endCalendar.add(Calendar.MINUTE, item.bookingDuration);

            // The format string receives start hour, start minute, end hour and end minute in that
            // order, with hours on the 24-hour clock from HOUR_OF_DAY.
            String schedule = dataCell.mView.getContext().getString(R.string.teacher_calendar_schedule,
                    startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE),
                    endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));
            dataCell.mScheduleView.setText(schedule);

            // Display the duration of the booked appointment.
            String duration = dataCell.mView.getContext()
                    .getString(R.string.teacher_calendar_duration, item.bookingDuration);
            dataCell.mDurationView.setText(duration);

            // Load and display the user who has booked appointment.
            Glide.with(dataCell.mView.getContext())
                    .load(item.userAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(dataCell.mUserAvatar);
            dataCell.mUserNameView.setText(item.userName);

            // The background of the booked orders are different while displayed.
            dataCell.mBgView.setBackgroundResource(res_card_bg_color[position % 4]);
            dataCell.mTintView.setBackgroundResource(res_card_bg_color_tint[position % 4]);
            dataCell.mShowMoreView.setImageResource(res_card_show_more[position % 4]);

        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Set on every bind so the footer always shows the end-of-list text, even when there
            // are no orders.
            footerViewHolder.mDescView.setVisibility(View.VISIBLE);
            footerViewHolder.mDescView.setText(R.string.footer_end_desc);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still has a count of 1 and shows only the
        // footer.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 orders, positions 0 to 2 are cards and position 3 is the footer.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_TOPIC;
    }

    public void addData(List<Order> data) {
        // Appends after the existing orders rather than replacing them, and then redraws every
        // row, the footer included.
        mValues.addAll(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }

    /**
     * Looks up each card view once when the holder is created, so binding only sets content and
     * does not search the layout again.
     */
    private static class OrderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView mCalendarCard;
        public final View mBgView;
        public final TextView mScheduleView;
        public final CircleImageView mUserAvatar;
        public final TextView mUserNameView;
        public final TextView mDurationView;
        public final ImageView mShowMoreView;
        public final View mTintView;

        public OrderViewHolder(View view) {
            super(view);
            mView = view;
            mCalendarCard = view.findViewById(R.id.calendar_card);
            mBgView = view.findViewById(R.id.calendar_cl);
            mScheduleView = view.findViewById(R.id.teacher_calendar_schedule_tv);
            mUserAvatar = view.findViewById(R.id.teacher_calendar_user_iv);
            mUserNameView = view.findViewById(R.id.teacher_calendar_user_tv);
            mDurationView = view.findViewById(R.id.teacher_calendar_duration_tv);
            mShowMoreView = view.findViewById(R.id.teacher_calendar_show_more_iv);
            mTintView = view.findViewById(R.id.teacher_calendar_tint);
        }
    }

    /**
     * It represents the action callback which implemented shown by parent page.
     */
    public interface OnClickOrder {
        void viewDetail(Order order, int position);
    }
}
