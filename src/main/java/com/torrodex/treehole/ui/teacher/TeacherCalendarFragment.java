/*
 * Shows the signed-in user's greeting and avatar, a month calendar and the orders of the selected
 * day. It loads today's orders when the view is created and again on each day selection, both
 * through loadOrder, which keeps only the newest request's answer. Tapping an order opens
 * OrderDetailActivity through the viewDetail callback.
 */
package com.torrodex.treehole.ui.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.ToastUtils;
import com.haibin.calendarview.CalendarView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;

public class TeacherCalendarFragment extends Fragment implements TeacherCalendarRecyclerAdapter.OnClickOrder, CalendarView.OnCalendarSelectListener{

    private TextView mYearMonthTv;
    private TeacherCalendarRecyclerAdapter mAdapter;
    // The day asked for last; only its answer is shown.
    private Calendar mLoadingDay;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_teacher_calendar, container, false);

        // The fragment is passed as the adapter's click callback, so taps arrive in viewDetail.
        mAdapter = new TeacherCalendarRecyclerAdapter(this);
        RecyclerView calListView = view.findViewById(R.id.calendar_item_list);
        calListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        calListView.setAdapter(mAdapter);

        CalendarView calendarView = view.findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(this);
        ((TextView)view.findViewById(R.id.teacher_calendar_hello_title))
                .setText(getString(R.string.teacher_calendar_hello, THApplication.getCurrentUser().getNickname()));
        // The avatar2 field is used when present; otherwise the user's standard avatar is shown.
        // Glide shows the placeholder color until the image loads.
        String avatar = THApplication.getCurrentUser().getString("avatar2");
        if (avatar == null) {
            avatar = THApplication.getCurrentUser().getAvatar();
        }
        CircleImageView avatarView = view.findViewById(R.id.teacher_calendar_avatar_iv);

        Glide.with(view)
                .load(avatar)
                .placeholder(R.color.white_green_light)
                .into(avatarView);

        mYearMonthTv = view.findViewById(R.id.teacher_calendar_year_month_tv);
        mYearMonthTv.setText(getString(R.string.teacher_calendar_year_month,
                calendarView.getCurYear(), calendarView.getCurMonth()));
        // This is a new Calendar for the current moment. loadOrder compares by reference, so each
        // request needs its own instance.
        loadOrder(Calendar.getInstance());
        return view;
    }

    @Override
    public void viewDetail(Order order, int position) {
        // The detail result is delivered back to this fragment under
        // GlobalParams.REQUEST_ORDER_DETAIL.
        OrderDetailActivity.startOrderDetailForResult(this, order);
    }

    private void loadOrder(Calendar calendar) {
        mLoadingDay = calendar;
        MinappApiRequest.listOrderByDate(THApplication.getCurrentUser().getId(), calendar, new MinappApiRequest.LoadCallback<List<Order>>() {
            @Override
            public void onResponse(List<Order> orders) {
                // An answer for a day picked before the last one is dropped. Otherwise it replaces
                // the whole list with that day's orders.
                if (calendar != mLoadingDay) return;
                mAdapter.clearData();
                mAdapter.addData(orders);
            }

            @Override
            public void onError(Throwable t) {
                // Errors are not filtered by day, so a failure of an earlier request still shows a
                // toast.
                ToastUtils.RequestMinApiError(THApplication.getInstance(), t);
            }
        });
    }

    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        mYearMonthTv.setText(getString(R.string.teacher_calendar_year_month,
                calendar.getYear(), calendar.getMonth()));
        Calendar cal = Calendar.getInstance();
        // The calendar library's months start at 1 while java.util.Calendar's start at 0, so May
        // arrives as 5 and is set as 4. Only the date fields are set, so the time of day stays at
        // the current time.
        cal.set(calendar.getYear(), calendar.getMonth()-1, calendar.getDay());
        loadOrder(cal);
    }
}
