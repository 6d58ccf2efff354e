/*
 * Binds earning orders to rows and adds one footer row after them, whose text reflects a load
 * status. The activity appends or clears orders with addData and clearData, and sets the status
 * with notifyInit, notifyLoading and notifyNoMoreData, which rebind only the footer. The footer
 * always sits at position mValues.size(), so the list has one row even with no orders.
 */
package com.torrodex.treehole.ui.teacher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import java.util.ArrayList;
import java.util.List;

public class RevenueDetailRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final List<Order> mValues;
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;
    /**
     * Holds one of the DATA_STATUS values; it is read only when the footer is bound.
     */
    private int mDataStatus = DATA_STATUS_INIT;
    private static final int VIEW_TYPE_ORDER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    public RevenueDetailRecyclerViewAdapter() {
        mValues = new ArrayList<Order>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the footer gets an order row.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.revenue_detail_item, parent, false);
        return new RevenueDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RevenueDetailViewHolder) {
            RevenueDetailViewHolder orderHolder = (RevenueDetailViewHolder) holder;
            // Only positions below mValues.size() reach here, since the footer position binds a
            // FooterViewHolder.
            Order current = mValues.get(position);
            orderHolder.mUserNameTv.setText(current.userName);
            // Chat orders show their booking time; other orders show when the order was created.
            if (current.orderType == GlobalParams.ORDER_TYPE_CHAT) {
                String datetimeStr = DateUtils.BookDatetime2String(orderHolder.mView.getContext(),
                        current.bookingDatetime);
                orderHolder.mBookDatetimeTv.setText(datetimeStr);
            } else {
                String dateStr = DateUtils.Timestamp2String(orderHolder.mView.getContext(), current.createdAt);
                orderHolder.mBookDatetimeTv.setText(dateStr);
            }

            // Adding 0.5 before the int cast rounds non-negative prices to the nearest whole
            // number: 12.5 shows 13 and 12.4 shows 12.
            String priceString = orderHolder.mView.getContext().getString(R.string.my_order_price, (int)(current.price + 0.5f));
            orderHolder.mPriceTv.setText(priceString);
        } else if (holder instanceof  FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (mDataStatus == DATA_STATUS_INIT) {
                // INVISIBLE hides the text but keeps the footer's height.
                footerViewHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                footerViewHolder.mDescView.setVisibility(View.VISIBLE);
                footerViewHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                footerViewHolder.mDescView.setVisibility(View.VISIBLE);
                footerViewHolder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer, e.g. with 3 orders, positions 0 to 2 are orders and 3
        // is the footer.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ORDER;
    }

    public void addData(List<Order> orders) {
        mValues.addAll(orders);
        // notifyDataSetChanged rebinds every row, the footer included.
        notifyDataSetChanged();
    }

    public void clearData() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        // Rebinds only the footer row so that it picks up the new status.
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
     * Keeps the three text views of an order row so that binding does not search the view tree
     * each time.
     */
    private static class RevenueDetailViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mUserNameTv;
        public final TextView mBookDatetimeTv;
        public final TextView mPriceTv;

        public RevenueDetailViewHolder(View view) {
            super(view);
            mView = view;
            mUserNameTv = view.findViewById(R.id.order_user_name_tv);
            mBookDatetimeTv = view.findViewById(R.id.order_book_datetime);
            mPriceTv = view.findViewById(R.id.order_price_tv);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(@NonNull View view) {
            super(view);
            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }
}
