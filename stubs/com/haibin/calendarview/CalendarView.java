// Small replacement written for this app: a month calendar view (a weekday header and a grid of
// day cells for the current month, built in code, no title). Tapping a day selects it and calls
// OnCalendarSelectListener.onCalendarSelect(calendar, true) with a 1-based month. Today starts
// selected; no callback is made at start. Day cells carry the tags "day_1" ... "day_31".
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CalendarView extends LinearLayout {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int SELECTED_COLOR = 0xFF4CAF50;
    private static final int TODAY_COLOR = 0xFF4CAF50;
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int WEEK_COLOR = 0xFF999999;

    /** Notified when a day is selected (no range is set, so never onCalendarOutOfRange). */
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private final Calendar mToday;
    private Calendar mSelected;
    private OnCalendarSelectListener mListener;
    private final List<TextView> mDayCells = new ArrayList<>();

    /**
     * No XML attribute is read here beyond passing them to LinearLayout; the library takes its
     * colors and sizes from its own attributes.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        java.util.Calendar now = java.util.Calendar.getInstance();
        mToday = new Calendar(now.get(java.util.Calendar.YEAR),
                now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH));
        mSelected = mToday;
        buildMonth();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mListener = listener;
    }

    public int getCurYear() {
        return mToday.getYear();
    }

    /** 1-based. */
    public int getCurMonth() {
        return mToday.getMonth();
    }

    /**
     * Only today's month is built, with no paging; the library lets the user scroll to other
     * months.
     */
    private void buildMonth() {
        removeAllViews();
        mDayCells.clear();
        Context context = getContext();

        LinearLayout header = newRow(context);
        for (String name : WEEK_DAYS) {
            TextView tv = newCell(context);
            tv.setText(name);
            tv.setTextColor(WEEK_COLOR);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            header.addView(tv, cellParams());
        }
        addView(header);

        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(mToday.getYear(), mToday.getMonth() - 1, 1);
        int lead = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

        LinearLayout row = null;
        int cells = lead + days;
        int total = ((cells + 6) / 7) * 7;
        for (int i = 0; i < total; i++) {
            if (i % 7 == 0) {
                row = newRow(context);
                addView(row);
            }
            TextView cell = newCell(context);
            int day = i - lead + 1;
            if (day >= 1 && day <= days) {
                final Calendar c = new Calendar(mToday.getYear(), mToday.getMonth(), day);
                cell.setText(String.valueOf(day));
                cell.setTag("day_" + day);
                cell.setClickable(true);
                cell.setOnClickListener(v -> onDayClicked(c));
                mDayCells.add(cell);
            }
            row.addView(cell, cellParams());
        }
        refreshCells();
    }

    private void onDayClicked(Calendar c) {
        mSelected = c;
        refreshCells();
        if (mListener != null) {
            mListener.onCalendarSelect(c, true);
        }
    }

    private void refreshCells() {
        for (int i = 0; i < mDayCells.size(); i++) {
            TextView cell = mDayCells.get(i);
            int day = i + 1;
            boolean selected = mSelected.getDay() == day;
            boolean today = mToday.getDay() == day;
            if (selected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(SELECTED_COLOR);
                cell.setBackground(bg);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackground(null);
                cell.setTextColor(today ? TODAY_COLOR : TEXT_COLOR);
            }
            cell.setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
            cell.setSelected(selected);
        }
    }

    private LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        return row;
    }

    private TextView newCell(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return tv;
    }

    private LayoutParams cellParams() {
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        int m = dp(2);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
