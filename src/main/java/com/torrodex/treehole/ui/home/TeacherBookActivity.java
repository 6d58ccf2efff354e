/*
 * Lets the user pick a booking slot with a teacher, passed in as a parcelable extra, across the
 * next seven days, hours 08 to 23 in ten-minute steps, and a length of 30 to 120 minutes, then
 * hands an order to the payment screen. onCreate seeds the selection fields (mSet*) with the
 * present moment and builds the date strip, hour grid, duration row and pay button, each init
 * wiring click listeners that write those shared fields and repaint through the matching refresh
 * method. An hour is only offered when the teacher's per-weekday availability string and
 * DateUtils.isAvailableTime allow it for the chosen date. The pay click checks that the slot is in
 * the future and still valid, builds an Order and starts PayActivity; a successful result from it
 * finishes this screen with RESULT_OK.
 */
package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.ui.pay.PayActivity;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TeacherBookActivity extends AppCompatActivity {

    private static final int[] res_date_btn = new int[]{R.id.teacher_book_date_1, R.id.teacher_book_date_2,
            R.id.teacher_book_date_3, R.id.teacher_book_date_4, R.id.teacher_book_date_5,
            R.id.teacher_book_date_6, R.id.teacher_book_date_7};
    private static final int[] res_date_highlight = new int[]{R.id.teacher_book_highlight_1, R.id.teacher_book_highlight_2,
            R.id.teacher_book_highlight_3, R.id.teacher_book_highlight_4, R.id.teacher_book_highlight_5,
            R.id.teacher_book_highlight_6, R.id.teacher_book_highlight_7};
    private static final int[] res_date_month = new int[]{R.id.teacher_book_month_1, R.id.teacher_book_month_2,
            R.id.teacher_book_month_3, R.id.teacher_book_month_4, R.id.teacher_book_month_5,
            R.id.teacher_book_month_6, R.id.teacher_book_month_7};
    private static final int[] res_date_day = new int[]{R.id.teacher_book_day_1, R.id.teacher_book_day_2,
            R.id.teacher_book_day_3, R.id.teacher_book_day_4, R.id.teacher_book_day_5,
            R.id.teacher_book_day_6, R.id.teacher_book_day_7};
    /**
     * Positions 0 to 15 stand for hours 8 to 23, so hour = position + START_HOUR; all four
     * res_hh_mm_* arrays share that index and must hold HOUR_COUNT = END_HOUR - START_HOUR + 1 =
     * 16 entries.
     */
    private static final int[] res_hh_mm_btn = new int[]{R.id.teacher_book_select_hr_8, R.id.teacher_book_select_hr_9,
            R.id.teacher_book_select_hr_10, R.id.teacher_book_select_hr_11,
            R.id.teacher_book_select_hr_12, R.id.teacher_book_select_hr_13,
            R.id.teacher_book_select_hr_14, R.id.teacher_book_select_hr_15,
            R.id.teacher_book_select_hr_16, R.id.teacher_book_select_hr_17,
            R.id.teacher_book_select_hr_18, R.id.teacher_book_select_hr_19,
            R.id.teacher_book_select_hr_20, R.id.teacher_book_select_hr_21,
            R.id.teacher_book_select_hr_22, R.id.teacher_book_select_hr_23};
    private static final int[] res_hh_mm_highlight = new int[]{R.id.teacher_book_hh_mm_highlight_8, R.id.teacher_book_hh_mm_highlight_9,
            R.id.teacher_book_hh_mm_highlight_10, R.id.teacher_book_hh_mm_highlight_11,
            R.id.teacher_book_hh_mm_highlight_12, R.id.teacher_book_hh_mm_highlight_13,
            R.id.teacher_book_hh_mm_highlight_14, R.id.teacher_book_hh_mm_highlight_15,
            R.id.teacher_book_hh_mm_highlight_16, R.id.teacher_book_hh_mm_highlight_17,
            R.id.teacher_book_hh_mm_highlight_18, R.id.teacher_book_hh_mm_highlight_19,
            R.id.teacher_book_hh_mm_highlight_20, R.id.teacher_book_hh_mm_highlight_21,
            R.id.teacher_book_hh_mm_highlight_22, R.id.teacher_book_hh_mm_highlight_23};
    private static final int[] res_hh_mm_tv = new int[]{R.id.teacher_book_hh_mm_tv_8, R.id.teacher_book_hh_mm_tv_9,
            R.id.teacher_book_hh_mm_tv_10, R.id.teacher_book_hh_mm_tv_11,
            R.id.teacher_book_hh_mm_tv_12, R.id.teacher_book_hh_mm_tv_13,
            R.id.teacher_book_hh_mm_tv_14, R.id.teacher_book_hh_mm_tv_15,
            R.id.teacher_book_hh_mm_tv_16, R.id.teacher_book_hh_mm_tv_17,
            R.id.teacher_book_hh_mm_tv_18, R.id.teacher_book_hh_mm_tv_19,
            R.id.teacher_book_hh_mm_tv_20, R.id.teacher_book_hh_mm_tv_21,
            R.id.teacher_book_hh_mm_tv_22, R.id.teacher_book_hh_mm_tv_23};
    private static final int[] res_hh_mm_iv = new int[]{R.id.teacher_book_select_min_iv_8, R.id.teacher_book_select_min_iv_9,
            R.id.teacher_book_select_min_iv_10, R.id.teacher_book_select_min_iv_11,
            R.id.teacher_book_select_min_iv_12, R.id.teacher_book_select_min_iv_13,
            R.id.teacher_book_select_min_iv_14, R.id.teacher_book_select_min_iv_15,
            R.id.teacher_book_select_min_iv_16, R.id.teacher_book_select_min_iv_17,
            R.id.teacher_book_select_min_iv_18, R.id.teacher_book_select_min_iv_19,
            R.id.teacher_book_select_min_iv_20, R.id.teacher_book_select_min_iv_21,
            R.id.teacher_book_select_min_iv_22, R.id.teacher_book_select_min_iv_23};
    /**
     * Dialog entry j stands for minute j * 10, giving 0, 10, 20, 30, 40 and 50.
     */
    private static final int[] res_dlg_min_tv = new int[]{R.id.dialog_book_min_00, R.id.dialog_book_min_10, R.id.dialog_book_min_20,
            R.id.dialog_book_min_30, R.id.dialog_book_min_40, R.id.dialog_book_min_50};
    /**
     * Duration position i means (i + 1) * 30 minutes: 30, 60, 90 or 120.
     */
    private static final int[] res_duration_btn = new int[]{R.id.teacher_book_select_min_30, R.id.teacher_book_select_min_60,
            R.id.teacher_book_select_min_90, R.id.teacher_book_select_min_120};
    private static final int[] res_duration_highlight = new int[]{R.id.teacher_book_min_highlight_30, R.id.teacher_book_min_highlight_60,
            R.id.teacher_book_min_highlight_90, R.id.teacher_book_min_highlight_120};
    private static final int[] res_duration_tv = new int[]{R.id.teacher_book_min_tv_30, R.id.teacher_book_min_tv_60,
            R.id.teacher_book_min_tv_90, R.id.teacher_book_min_tv_120};
    private static final int START_HOUR = 8;
    private static final int END_HOUR = 23;
    private static final int HOUR_COUNT = 16;
    private static final int MINUTE_COUNT = 6;
    private static final int DURATION_COUNT = 4;
    private static final int DATE_COUNT = 7;


    private static final String EXTRA_TEACHER = "extra_teacher";
    private Teacher mTeacher;
    private int colorGreyLight05;
    private int colorGreyLight02;
    private int colorGreyLight;
    private int colorWhite;
    private TextView[] mDateHighlight;
    private TextView[] mDateMonth;
    private TextView[] mDateDay;
    private TextView[] mHourHighlightViews;
    private TextView[] mHourTextViews;
    private ImageView[] mMinuteViews;
    /**
     * Filled once by initMonthDay for the seven cells; month is 1-12 and week is
     * Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
     */
    private int[] mCalendarYear;
    private int[] mCalendarMonth;
    private int[] mCalendarWeek;
    private int[] mCalendarDay;
    /**
     * The current selection, shared by every listener and read by the pay check and createOrder;
     * month is 1-based, so each Calendar call passes mSetMonth - 1, and mSetHour -1 means no
     * usable hour is selected.
     */
    private int mSetYear;
    private int mSetMonth;
    private int mSetWeek;
    private int mSetDay;
    private int mSetHour;
    private int mSetMinute;
    private TextView[] mDurationHighlightViews;
    private TextView[] mDurationTextViews;
    private int mSetDuration;
    private int mSetPrice;
    private TextView mPayButton;

    /**
     * The caller gets RESULT_OK back only through onActivityResult below, after a successful
     * payment round trip.
     */
    public static void startTeacherBookForResult(Activity activity, Teacher teacher) {
        Intent intent = new Intent(activity, TeacherBookActivity.class);
        intent.putExtra(EXTRA_TEACHER, teacher);
        activity.startActivityForResult(intent, GlobalParams.REQUEST_BOOK);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_book);
        if (getIntent() != null) {
            mTeacher = getIntent().getParcelableExtra(EXTRA_TEACHER);
        }
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });
        // The starting selection is now: today, the current hour, minute 0 and 30 minutes. These
        // fields and the colours must be set before the init calls, since initHourMinute reads
        // mSetWeek, mSetDay and mSetHour and every init paints with the colours. A current hour
        // outside 8-23 matches no row, so no hour is highlighted and the pay check rejects it.
        Calendar calendar = Calendar.getInstance();
        mSetYear = calendar.get(Calendar.YEAR);
        mSetMonth = calendar.get(Calendar.MONTH) + 1;
        mSetWeek = calendar.get(Calendar.DAY_OF_WEEK);//1-7
        //今天的号，1-31
        mSetDay = calendar.get(Calendar.DAY_OF_MONTH);
        //24小时，0-23
        mSetHour = calendar.get(Calendar.HOUR_OF_DAY);
        mSetMinute = 0;
        mSetDuration = 30;
        colorGreyLight05 = getResources().getColor(R.color.gery_light_05);
        colorGreyLight02 = getResources().getColor(R.color.grey_light_02);
        colorGreyLight = getResources().getColor(R.color.grey_light);
        colorWhite = getResources().getColor(R.color.white);
        initMonthDay();
        initHourMinute();
        initDuration();
        initPayButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the activity started with request code 300 reports RESULT_OK, the success is passed
        // on to this screen's caller and this screen closes, rather than staying open over a
        // finished booking.
        if (requestCode == 300
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void initMonthDay() {
        View[] dateButtons = new View[DATE_COUNT];
        mDateHighlight = new TextView[DATE_COUNT];
        mDateMonth = new TextView[DATE_COUNT];
        mDateDay = new TextView[DATE_COUNT];
        mCalendarYear = new int[DATE_COUNT];
        mCalendarMonth = new int[DATE_COUNT];
        mCalendarWeek = new int[DATE_COUNT];
        mCalendarDay = new int[DATE_COUNT];
        Calendar calendar = Calendar.getInstance();
        // Day 0 is today; later days come from Calendar.add, which rolls month and year, so
        // starting on December 30 the cells read Dec 30, Dec 31, then Jan 1 of the next year.
        for (int i = 0; i < DATE_COUNT; i++) {
            if (i != 0) {
                calendar.add(Calendar.DATE, 1);
            }
            mCalendarYear[i] = calendar.get(Calendar.YEAR);
            mCalendarMonth[i] = calendar.get(Calendar.MONTH) + 1;
            mCalendarWeek[i] = calendar.get(Calendar.DAY_OF_WEEK);
            mCalendarDay[i] = calendar.get(Calendar.DAY_OF_MONTH);

            //设置对应的日期
            dateButtons[i] = findViewById(res_date_btn[i]);
            final int index = i;
            // Picking a date keeps the chosen hour and repaints the hour grid against the new
            // weekday's availability string and that day's bookings. If mSetHour is -1 the row
            // index is -9, which matches no row, so every hour is left unhighlighted.
            dateButtons[i].setOnClickListener(v -> {
                Tracker.onClick(v);
                mSetYear = mCalendarYear[index];
                mSetMonth = mCalendarMonth[index];
                mSetWeek = mCalendarWeek[index];
                mSetDay = mCalendarDay[index];
                refreshDate(index);
                refreshHour(mSetHour - START_HOUR);
            });
            mDateHighlight[index] = findViewById(res_date_highlight[index]);
            //显示对应的日期
            if (index == 0) {
                mDateHighlight[index].setVisibility(View.VISIBLE);
            } else {
                mDateHighlight[index].setVisibility(View.INVISIBLE);
            }
            mDateMonth[index] = findViewById(res_date_month[index]);
            mDateMonth[index].setText(getString(R.string.teacher_book_month, mCalendarMonth[index]));
            if (index == 0) {
                mDateMonth[index].setTypeface(null, Typeface.BOLD);
                mDateMonth[index].setTextColor(colorWhite);
            } else {
                mDateMonth[index].setTypeface(null, Typeface.NORMAL);
            }
            mDateDay[index] = findViewById(res_date_day[index]);
            if (index == 0) {
                mDateDay[index].setText(R.string.teacher_book_today);
                mDateDay[index].setTypeface(null, Typeface.BOLD);
                mDateDay[index].setTextColor(colorWhite);
            } else {
                mDateDay[index].setText(String.valueOf(mCalendarDay[index]));
                mDateDay[index].setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Paints exactly one cell as selected (highlight shown, bold white text) and all others as
     * plain grey; any selectIndex outside 0-6 leaves all seven unselected.
     */
    private void refreshDate(int selectIndex) {
        for (int i = 0; i < DATE_COUNT; i++) {
            if (selectIndex == i) {
                mDateHighlight[i].setVisibility(View.VISIBLE);
                mDateMonth[i].setTypeface(null, Typeface.BOLD);
                mDateMonth[i].setTextColor(colorWhite);
                mDateDay[i].setTypeface(null, Typeface.BOLD);
                mDateDay[i].setTextColor(colorWhite);
            } else {
                mDateHighlight[i].setVisibility(View.INVISIBLE);
                mDateMonth[i].setTypeface(null, Typeface.NORMAL);
                mDateMonth[i].setTextColor(colorGreyLight);
                mDateDay[i].setTypeface(null, Typeface.NORMAL);
                mDateDay[i].setTextColor(colorGreyLight);
            }
        }
    }

    private void initHourMinute() {
        //设置老师的可预约时间
        View[] hourButtons = new View[HOUR_COUNT];
        mHourHighlightViews = new TextView[HOUR_COUNT];
        mHourTextViews = new TextView[HOUR_COUNT];
        mMinuteViews = new ImageView[HOUR_COUNT];
        // availableTime holds one string per weekday, indexed by DAY_OF_WEEK - 1 (0 is Sunday),
        // and each string is read by hour with charAt(hour), so it needs at least 24 characters.
        // Only today's weekday is used here, because the grid is first built for today.
        String available = mTeacher.availableTime.get(mSetWeek - 1);
        int index = 0;
        for (int i = START_HOUR; i <= END_HOUR; i++) {
            //设置对应的时分
            hourButtons[index] = findViewById(res_hh_mm_btn[index]);
            final int clickIndex = index;
            hourButtons[index].setOnClickListener(v -> {
                Tracker.onClick(v);
                handleClickHour(clickIndex);
            });
            mHourHighlightViews[index] = findViewById(res_hh_mm_highlight[index]);
            mHourTextViews[index] = findViewById(res_hh_mm_tv[index]);
            mHourTextViews[index].setText(getString(R.string.teacher_book_hh_mm, i, 0));
            mMinuteViews[index] = findViewById(res_hh_mm_iv[index]);
            // Tapping the minute icon first tries to select its hour, so the dialog's choice
            // applies to that row.
            mMinuteViews[index].setOnClickListener(v -> {
                Tracker.onClick(v);
                //点击分钟时同时选中对应的小时
                handleClickHour(clickIndex);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.dialog_book_minutes, null);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                // A transparent window background leaves only the inflated layout's own drawing
                // visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView[] tv = new TextView[MINUTE_COUNT];
                for (int j = 0; j < MINUTE_COUNT; j++) {
                    tv[j] = view.findViewById(res_dlg_min_tv[j]);
                    // Pre-highlights the entry matching the minute already chosen; 0 after a fresh
                    // hour selection.
                    if (mSetMinute == j * 10) {
                        tv[j].setBackgroundResource(R.drawable.bg_round_8_lakegreen_button);
                        tv[j].setTextColor(colorWhite);
                    }
                    final int minuteIndex = j;
                    tv[j].setOnClickListener(v1 -> {
                        Tracker.onClick(v1);
                        // Only the dialog entries are repainted here; the hour row's HH:mm label
                        // is brought up to date when the dialog closes.
                        mSetMinute = minuteIndex * 10;
                        refreshMinute(tv);
                    });
                }
                //关闭对话框后刷新小时显示
                dialog.setOnDismissListener(dialog1 -> {
                    refreshHour(clickIndex);
                });
                dialog.show();
            });
            // An hour is offered when its character is not '0' and the slot is free on the
            // selected date; the current hour is then drawn as selected. Otherwise the row is
            // greyed with no minute icon, and if it was the current hour the selection is cleared
            // to -1 so the pay check cannot pass with it.
            if (available.charAt(i) != '0' && DateUtils.isAvailableTime(
                    mSetYear, mSetMonth - 1, mSetDay, i, mTeacher.bookedTime, mTeacher.bookedDuration)) {
                mMinuteViews[index].setVisibility(View.VISIBLE);
                if (i == mSetHour) {
                    mHourHighlightViews[index].setBackgroundResource(R.drawable.bg_round_8_lakegreen_button);
                    mHourTextViews[index].setTextColor(colorWhite);
                } else {
                    mHourHighlightViews[index].setBackgroundResource(R.drawable.bg_round_8_grey_06_button);
                    mHourTextViews[index].setTextColor(colorGreyLight02);
                }
            } else {
                mHourTextViews[index].setTextColor(colorGreyLight05);
                mMinuteViews[index].setVisibility(View.INVISIBLE);
                mHourHighlightViews[index].setBackgroundResource(R.drawable.bg_round_8_grey_06_button);
                if (i == mSetHour) {
                    mSetHour = -1;
                }
            }
            index++;
        }
    }

    private void handleClickHour(int index) {
        String available = mTeacher.availableTime.get(mSetWeek - 1);
        // Selecting needs exactly '1', a stricter test than the not-'0' test used when drawing, and
        // an hour not taken by a booking, so a greyed hour can never become the selected hour.
        if (available.charAt(index + START_HOUR) == '1' && DateUtils.isAvailableTime(mSetYear,
                mSetMonth - 1, mSetDay, index + START_HOUR, mTeacher.bookedTime, mTeacher.bookedDuration)) {
            // Picking a different hour resets the minute to 0, while tapping the same hour keeps
            // it: 14:30 followed by 14 stays 14:30, followed by 15 becomes 15:00.
            if (mSetHour != index + START_HOUR) {
                mSetMinute = 0;
            }
            mSetHour = index + START_HOUR;
            refreshHour(index);
        }
    }

    /**
     * index is the row to draw as selected; only that row shows the chosen minute (for example
     * 14:30), every other row shows its hour with 00. Availability is recomputed for every row
     * from the current weekday and date, so calling this after a date change also re-greys hours.
     */
    private void refreshHour(int index) {
        String available = mTeacher.availableTime.get(mSetWeek - 1);
        for (int i = 0; i < HOUR_COUNT; i++) {
            int currentHour = i + START_HOUR;
            //available 不为 '0' 且该时段未被预约时才显示为可选
            if (available.charAt(currentHour) == '0' || !DateUtils.isAvailableTime(
                    mSetYear, mSetMonth - 1, mSetDay, currentHour, mTeacher.bookedTime, mTeacher.bookedDuration)) {
                mHourTextViews[i].setTextColor(colorGreyLight05);
                mHourHighlightViews[i].setBackgroundResource(R.drawable.bg_round_8_grey_06_button);
                mMinuteViews[i].setVisibility(View.INVISIBLE);
            } else {
                mMinuteViews[i].setVisibility(View.VISIBLE);
                if (i == index) {
                    mHourHighlightViews[i].setBackgroundResource(R.drawable.bg_round_8_lakegreen_button);
                    mHourTextViews[i].setTextColor(colorWhite);
                } else {
                    mHourHighlightViews[i].setBackgroundResource(R.drawable.bg_round_8_grey_06_button);
                    mHourTextViews[i].setTextColor(colorGreyLight02);
                }
            }
            if (i == index) {
                mHourTextViews[i].setText(getString(R.string.teacher_book_hh_mm, currentHour, mSetMinute));
            } else {
                mHourTextViews[i].setText(getString(R.string.teacher_book_hh_mm, currentHour, 0));
            }
        }
    }

    /**
     * Marks the single dialog entry equal to mSetMinute in green and resets the rest, so exactly
     * one of the six is highlighted.
     */
    private void refreshMinute(TextView[] tv) {
        for (int i = 0; i < MINUTE_COUNT; i++) {
            if (mSetMinute == i * 10) {
                tv[i].setBackgroundResource(R.drawable.bg_round_8_lakegreen_button);
                tv[i].setTextColor(colorWhite);
            } else {
                tv[i].setBackgroundResource(R.drawable.bg_round_8_grey_06_button);
                tv[i].setTextColor(colorGreyLight);
            }
        }
    }

    private void initDuration() {
        View[] durationBtns = new View[DURATION_COUNT];
        mDurationHighlightViews = new TextView[DURATION_COUNT];
        mDurationTextViews = new TextView[DURATION_COUNT];
        for (int i = 0; i < DURATION_COUNT; i++) {
            //设置对应的分钟数
            durationBtns[i] = findViewById(res_duration_btn[i]);
            final int index = i;
            durationBtns[i].setOnClickListener(v -> {
                Tracker.onClick(v);
                // Price is the teacher's price times the minutes, rounded half up by adding 0.5
                // before truncating: at a price of 0.83 and 30 minutes, 24.9 + 0.5 = 25.4 gives
                // 25.
                mSetDuration = (index + 1) * 30;
                //四舍五入
                mSetPrice = (int) (mSetDuration * mTeacher.price + 0.5f);
                mPayButton.setText(getString(R.string.teacher_ask_pay, String.valueOf(mSetPrice)));
                refreshDuration(index);
            });
            mDurationHighlightViews[index] = findViewById(res_duration_highlight[index]);
            mDurationTextViews[index] = findViewById(res_duration_tv[index]);
            // Entry 0, 30 minutes, starts highlighted to match the mSetDuration of 30 set in
            // onCreate.
            if (index == 0) {
                mDurationHighlightViews[index].setBackground(ContextCompat.
                        getDrawable(this, R.drawable.bg_round_8_lakegreen_button));
                mDurationTextViews[index].setTextColor(colorWhite);
            } else {
                mDurationHighlightViews[index].setBackground(ContextCompat.
                        getDrawable(this, R.drawable.bg_round_8_grey_06_button));
                mDurationTextViews[index].setTextColor(colorGreyLight02);
            }
        }
    }

    /**
     * Same one-selected painting as refreshDate, for the four duration entries.
     */
    private void refreshDuration(int index) {
        for (int i = 0; i < DURATION_COUNT; i++) {
            if (i == index) {
                mDurationHighlightViews[i].setBackground(ContextCompat.
                        getDrawable(this, R.drawable.bg_round_8_lakegreen_button));
                mDurationTextViews[i].setTextColor(colorWhite);
            } else {
                mDurationHighlightViews[i].setBackground(ContextCompat.
                        getDrawable(this, R.drawable.bg_round_8_grey_06_button));
                mDurationTextViews[i].setTextColor(colorGreyLight02);
            }
        }
    }

    private void initPayButton() {
        mPayButton = findViewById(R.id.pay_btn);
        // Starting price for the default 30 minutes, rounded the same way as in the duration
        // listener, so the button text is right before any duration is tapped.
        mSetPrice = (int) (mTeacher.price * 30 + 0.5f);
        mPayButton.setText(getString(R.string.teacher_ask_pay, String.valueOf(mSetPrice)));
        mPayButton.setOnClickListener((v -> {
            Tracker.onClick(v);
            Calendar currentDate = Calendar.getInstance();
            Calendar settingDate = Calendar.getInstance();
            // set() leaves the milliseconds from getInstance in place, and compareTo must be
            // strictly greater, so a slot equal to the present moment counts as past. With
            // mSetHour at -1 the lenient Calendar rolls the time back to 23:00 of the previous
            // day.
            settingDate.set(mSetYear, mSetMonth - 1, mSetDay, mSetHour, mSetMinute, 0);
            if (settingDate.compareTo(currentDate) > 0) {
                if (checkTimeSettings()) {
                    PayActivity.startPayForResult(this, createOrder());
                }
            } else {
                // Slots not in the future show a booking toast and open no payment.
                ToastUtils.BookToast(this, 3);
            }
        }));
    }

    private boolean checkTimeSettings() {
        // -1 is the marker for "no usable hour selected". The hour is checked again for the date
        // now chosen, as the hour grid draws it: a current hour before 08:00, or an hour picked on
        // another date, may be outside the grid, closed or booked there.
        return mSetHour >= START_HOUR && mTeacher.availableTime.get(mSetWeek - 1).charAt(mSetHour) != '0'
                && DateUtils.isAvailableTime(mSetYear, mSetMonth - 1, mSetDay, mSetHour,
                mTeacher.bookedTime, mTeacher.bookedDuration);
    }

    /**
     * Copies the current user, teacher, price in the same units as the button text, and duration
     * in minutes into a new Order; the start time is rebuilt from the mSet* fields.
     */
    private Order createOrder() {
        Order order = new Order();
        order.userId = THApplication.getCurrentUser().getId();
        order.userName = THApplication.getCurrentUser().getNickname();
        order.teacherId = mTeacher.id;
        order.teacherName = mTeacher.name;
        order.orderType = 1;
        order.price = mSetPrice;
        order.bookingDuration = mSetDuration;

        Calendar calendar = Calendar.getInstance();
        calendar.set(mSetYear, mSetMonth - 1, mSetDay, mSetHour, mSetMinute, 0);
        // The pattern gives ISO-8601 local time with milliseconds and a numeric zone offset such
        // as +08:00, taken from the default time zone; the milliseconds are those of the
        // getInstance call, since set() does not clear them.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.CHINA);
        format.setTimeZone(TimeZone.getDefault());
        order.bookingDatetime = format.format(calendar.getTime());
        return order;
    }

}
