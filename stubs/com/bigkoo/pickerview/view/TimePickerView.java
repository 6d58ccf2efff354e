// Small replacement written for this app: a date/time picker dialog (an AlertDialog with one
// NumberPicker per column the type flags enable: year, month, day, hour, minute, second),
// kept inside the configured range, calling OnTimeSelectListener with the chosen Date when the
// confirm button is pressed. Pickers carry the tags "year", "month" (1-12), "day", "hour",
// "minute", "second" so tests can find and set them.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Unlike the library, which draws its own wheel views, this stub shows an AlertDialog with one
 * NumberPicker per enabled column.
 */
public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] TAGS = {"year", "month", "day", "hour", "minute", "second"};
    private static final String[] UNITS = {"年", "月", "日", "时", "分", "秒"};

    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private final boolean[] mType;
    private final String mTitle;
    private final int mContentTextSize;
    private final boolean mCyclic;
    private final Calendar mStart;
    private final Calendar mEnd;

    /** The date the picker opens on; becomes the confirmed date after each confirm. */
    private final Calendar mSelected = Calendar.getInstance();
    /** Current column values; month is 1-based here. */
    private final int[] mValues = new int[6];
    private final NumberPicker[] mPickers = new NumberPicker[6];
    private AlertDialog mDialog;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type,
                          String title, int contentTextSize, boolean cyclic, Calendar date,
                          Calendar startDate, Calendar endDate) {
        mContext = context;
        mListener = listener;
        mType = type.clone();
        mTitle = title;
        mContentTextSize = contentTextSize;
        mCyclic = cyclic;
        mStart = startDate == null ? null : (Calendar) startDate.clone();
        mEnd = endDate == null ? null : (Calendar) endDate.clone();
        if (date != null) {
            mSelected.setTimeInMillis(date.getTimeInMillis());
        }
        mSelected.set(Calendar.MILLISECOND, 0);
    }

    public void show() {
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        loadValues(mSelected);
        refreshRanges();
        if (!mDialog.isShowing()) {
            mDialog.show();
            // The confirm button exists once shown; it passes itself as the view.
            View ok = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setOnClickListener(this::confirm);
            }
        }
    }

    private void confirm(View v) {
        readPickers();
        Calendar chosen = toCalendar();
        mSelected.setTimeInMillis(chosen.getTimeInMillis());
        mDialog.dismiss();
        if (mListener != null) {
            mListener.onTimeSelect(chosen.getTime(), v);
        }
    }

    private AlertDialog buildDialog() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int pad = dp(8);
        row.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < 6; i++) {
            if (!mType[i]) {
                continue;
            }
            NumberPicker picker = new NumberPicker(mContext);
            picker.setTag(TAGS[i]);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final int index = i;
            picker.setOnValueChangedListener((p, oldVal, newVal) -> {
                mValues[index] = newVal;
                refreshRanges();
            });
            mPickers[i] = picker;
            row.addView(picker, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView unit = new TextView(mContext);
            unit.setText(UNITS[i]);
            // The content text size only sizes the unit labels here, four smaller and at least 10;
            // the library applies it to the wheel text itself.
            unit.setTextSize(Math.max(10, mContentTextSize - 4));
            unit.setPadding(dp(2), 0, dp(6), 0);
            row.addView(unit);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(row)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", (d, w) -> d.dismiss());
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        return builder.create();
    }

    private void loadValues(Calendar c) {
        // Hidden columns finer than the last shown one start at their lowest value (so a picker
        // without seconds gives :00); hidden coarser ones keep the date's value.
        Calendar start = (Calendar) c.clone();
        int last = -1;
        for (int i = 0; i < 6; i++) {
            if (mType[i]) {
                last = i;
            }
        }
        for (int i = last + 1; i < 6 && last >= 0; i++) {
            start.set(FIELDS[i], i == 2 ? 1 : 0);
        }
        Calendar clamped = clamp(start);
        for (int i = 0; i < 6; i++) {
            mValues[i] = clamped.get(FIELDS[i]) + (i == 1 ? 1 : 0);
        }
    }

    /** Sets every column's bounds from the range and the columns above it, and clamps values. */
    private void refreshRanges() {
        boolean atStart = mStart != null;
        boolean atEnd = mEnd != null;
        for (int i = 0; i < 6; i++) {
            int min;
            int max;
            switch (i) {
                case 0:
                    min = mStart != null ? mStart.get(Calendar.YEAR) : 1900;
                    max = mEnd != null ? mEnd.get(Calendar.YEAR) : 2100;
                    break;
                case 1:
                    min = 1;
                    max = 12;
                    break;
                case 2:
                    Calendar probe = Calendar.getInstance();
                    probe.clear();
                    probe.set(mValues[0], mValues[1] - 1, 1);
                    min = 1;
                    max = probe.getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case 3:
                    min = 0;
                    max = 23;
                    break;
                default:
                    min = 0;
                    max = 59;
                    break;
            }
            if (atStart) {
                min = Math.max(min, mStart.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
            if (atEnd) {
                max = Math.min(max, mEnd.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
            if (max < min) {
                max = min;
            }
            mValues[i] = Math.max(min, Math.min(max, mValues[i]));
            atStart = atStart && mValues[i] == min
                    && mValues[i] == mStart.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            atEnd = atEnd && mValues[i] == max
                    && mValues[i] == mEnd.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            NumberPicker picker = mPickers[i];
            if (picker != null) {
                picker.setMinValue(0);
                picker.setMaxValue(max);
                picker.setMinValue(min);
                picker.setValue(mValues[i]);
                picker.setWrapSelectorWheel(mCyclic);
            }
        }
    }

    /** Takes the values the pickers show (also ones set without a change event). */
    private void readPickers() {
        for (int i = 0; i < 6; i++) {
            if (mPickers[i] != null) {
                mValues[i] = mPickers[i].getValue();
            }
        }
        refreshRanges();
    }

    private Calendar toCalendar() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mValues[0], mValues[1] - 1, mValues[2], mValues[3], mValues[4], mValues[5]);
        return clamp(c);
    }

    private Calendar clamp(Calendar c) {
        Calendar r = (Calendar) c.clone();
        r.set(Calendar.MILLISECOND, 0);
        if (mStart != null && r.before(mStart)) {
            r.setTimeInMillis(mStart.getTimeInMillis());
        }
        if (mEnd != null && r.after(mEnd)) {
            r.setTimeInMillis(mEnd.getTimeInMillis());
        }
        return r;
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
