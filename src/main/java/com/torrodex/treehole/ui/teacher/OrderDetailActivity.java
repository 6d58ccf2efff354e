/*
 * Shows one order passed in as a parcelable extra. Chat orders get a layout filled with their
 * booked time range, duration and price, with the reject and accept buttons hidden. Other orders
 * only get the question layout.
 */
package com.torrodex.treehole.ui.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.GlobalParams;
import com.minapp.android.sdk.util.DateUtil;

import java.util.Calendar;
import java.util.Objects;

public class OrderDetailActivity extends AppCompatActivity {

    private final static String EXTRA_ORDER = "extra_order";
    private Order mOrder;

    /**
     * Launching from a fragment sends the result back to that fragment's onActivityResult under
     * GlobalParams.REQUEST_ORDER_DETAIL; requireActivity throws if the fragment is not attached.
     */
    public static void startOrderDetailForResult(Fragment fragment, Order order) {
        Context context = fragment.requireActivity();
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        fragment.startActivityForResult(intent, GlobalParams.REQUEST_ORDER_DETAIL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The intent must carry the order extra, because orderType is read with no null check
            // and a missing extra throws here.
            mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);
            if (mOrder.orderType == GlobalParams.ORDER_TYPE_CHAT) {
                setContentView(R.layout.activity_order_detail);
                initChatView();
            } else {
                setContentView(R.layout.activity_order_detail_question);
            }
        }

    }

    private void initChatView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });

        Calendar orderTimeCal = DateUtil.parseDBDateString(mOrder.bookingDatetime);
        // requireNonNull throws if bookingDatetime cannot be parsed. The clone lets the end time
        // move without changing the start time.
        Calendar endCal = (Calendar) Objects.requireNonNull(orderTimeCal).clone();
        // Adding minutes rolls over hours and days, e.g. a 14:30 start with bookingDuration 45
        // gives an end of 15:15.
        endCal.add(Calendar.MINUTE, mOrder.bookingDuration);
        String datetimeString = getString(R.string.teacher_calendar_schedule,
                orderTimeCal.get(Calendar.HOUR_OF_DAY), orderTimeCal.get(Calendar.MINUTE),
                endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));

        ((TextView)findViewById(R.id.order_detail_info_1_tv)).setText(datetimeString);
        ((TextView)findViewById(R.id.order_detail_info_2_tv)).setText(String.valueOf(mOrder.bookingDuration));
        ((TextView)findViewById(R.id.order_detail_info_3_tv)).setText(String.valueOf(mOrder.price));

        // INVISIBLE keeps the buttons' space in the layout, so the other views do not shift.
        findViewById(R.id.order_detail_reject_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.order_detail_accept_btn).setVisibility(View.INVISIBLE);
    }
}
