/*
 * Builds a paid question to a teacher passed in the intent. It collects the question text, a
 * gender choice, a birthplace from a city picker, a birth date and time from a time picker, and
 * one of the teacher's ask tools, whose price sets the pay button label. initView reads the
 * teacher and wires every control. The pay button turns the current field values into an Order and
 * passes it to PayActivity. When a result for request code 300 comes back OK, this activity sets
 * RESULT_OK and finishes, so its own caller sees the success.
 */
package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.ui.pay.PayActivity;
import com.torrodex.treehole.utils.GlobalParams;
import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;
import com.lljjcoder.style.citypickerview.CityPickerView;

import java.util.Calendar;

public class TeacherAskActivity extends AppCompatActivity {

    /**
     * Read from the intent in initView; the price label, the tool slots and createOrder all use
     * its askTools and askToolPrices.
     */
    private Teacher mTeacher = null;

    private static final String EXTRA_TEACHER = "extra_teacher";

    private EditText mQuestionEditText = null;
    private TextView mBirthLocation = null;
    private TextView mBirthday = null;

    /**
     * Gender is held as two flags that start opposite; toggleGender flips both together, so
     * exactly one of them is true at any time, with female first.
     */
    private boolean mIsFemaleChecked = true;
    private boolean mIsMaleChecked = false;

    /**
     * Index into both mTeacher.askTools and mTeacher.askToolPrices, and the slot drawn as
     * selected.
     */
    private int mCurrentAskIndex = 0;

    private ImageView mMaleCheckImage;
    private ImageView mFemaleCheckImage;

    private TextView mPayButton;

    private TextView mWordCount = null;

    /**
     * Six fixed slots; any slot past the teacher's tool count is hidden.
     */
    private final TextView[] mAskToolsTv = new TextView[6];

    /**
     * The teacher travels as a parcelable extra under EXTRA_TEACHER and is read back in initView;
     * the caller gets its result under GlobalParams.REQUEST_ASK.
     */
    public static void startTeacherAskForResult(Activity activity, Teacher teacher) {
        Intent intent = new Intent(activity, TeacherAskActivity.class);
        intent.putExtra(EXTRA_TEACHER, teacher);
        activity.startActivityForResult(intent, GlobalParams.REQUEST_ASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_ask);

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request code 300 ends this screen; any other result leaves the
        // form as the user filled it.
        if (requestCode == 300
                && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void initView() {
        // With no intent, initView returns before any view or listener is set up.
        if (null == getIntent()) {
            return ;
        }

        mTeacher = getIntent().getParcelableExtra(EXTRA_TEACHER);

        TextView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });

        mQuestionEditText = findViewById(R.id.question_et);
        mBirthLocation = findViewById(R.id.birth_location_tv);
        mBirthday = findViewById(R.id.birthday_tv);

        mWordCount = findViewById(R.id.question_text_count_tv);
        mWordCount.setText(getString(R.string.teacher_ask_text_count, 0));

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = mQuestionEditText.getText().length();
                mWordCount.setText(getString(R.string.teacher_ask_text_count, length));
            }
        };
        mQuestionEditText.addTextChangedListener(textWatcher);

        // The label starts with the first price, which matches mCurrentAskIndex 0; with no prices
        // it shows 0.0.
        float price = 0.f;
        if (null != mTeacher.askToolPrices && mTeacher.askToolPrices.size() > 0) {
            price = mTeacher.askToolPrices.get(0);
        }
        mPayButton = findViewById(R.id.pay_btn);
        mPayButton.setText(getString(R.string.teacher_ask_pay, String.valueOf(price)));
        mPayButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            // createOrder runs at tap time, so the order reflects the form as it is at that
            // moment.
            PayActivity.startPayForResult(this, createOrder());
        });

        mMaleCheckImage = findViewById(R.id.male_checkbox);
        mFemaleCheckImage = findViewById(R.id.female_checkbox);

        TextView maleButton = findViewById(R.id.male_btn);
        // Each button calls toggleGender only when its own option is not checked yet, so tapping
        // the option that is already checked keeps it.
        maleButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            if (!mIsMaleChecked) {
                toggleGender();
            }
        });

        TextView femaleButton = findViewById(R.id.female_btn);
        femaleButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            if (!mIsFemaleChecked) {
                toggleGender();
            }
        });

        // The picker is given this activity before its config and listener are set, and it is
        // shown only from the edit button.
        mCityPicker.init(this);
        // The picker shows ten rows, starts on a preset province, city and district, and none of
        // its wheels wrap around.
        CityConfig cityConfig = new CityConfig.Builder()
                .visibleItemsCount(10)
                .province("北京市")
                .city("北京市")
                .district("海淀区")
                .provinceCyclic(false)
                .cityCyclic(false)
                .districtCyclic(false)
                .setShowGAT(true)
                .build();

        mCityPicker.setConfig(cityConfig);
        mCityPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
            @Override
            public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                // The three names are joined with spaces into the label, and createOrder later
                // copies that text as birthLocation.
                StringBuilder sb = new StringBuilder();
                sb.append(province.getName()).append(" ")
                        .append(city.getName()).append(" ")
                        .append(district.getName());
                mBirthLocation.setText(sb);
            }
        });
        TextView birthLocationButton = findViewById(R.id.birth_location_edit_btn);
        birthLocationButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            mCityPicker.showCityPicker();
        });

        Calendar selectedCal = Calendar.getInstance();
        // Calendar months are zero-based, so 0 means January and the wheel opens on 1 January
        // 1990.
        selectedCal.set(1990, 0, 1);
        // 下面两个时间控制时间选择器的显示范围
        Calendar startDate = Calendar.getInstance();
        startDate.set(1950, 0, 1);

        // The end of the range is the current moment, so no future date can be picked.
        Calendar endDate = Calendar.getInstance();

        mTimePicker = new TimePickerBuilder(this, (date, v) -> {
            Calendar ca = Calendar.getInstance();
            ca.setTime(date);

            StringBuilder sb = new StringBuilder();
            // The month is moved from zero-based to 1 to 12 for display; createOrder later copies
            // this text as birthday.
            sb.append(ca.get(Calendar.YEAR)).append("年")
                    .append(ca.get(Calendar.MONTH) + 1).append("月")
                    .append(ca.get(Calendar.DAY_OF_MONTH)).append("日 ")
                    .append(ca.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(ca.get(Calendar.MINUTE));
            mBirthday.setText(sb);
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setTitleText("生日")
                .setContentTextSize(20)
                .isCyclic(false)
                .setDate(selectedCal)
                .setRangDate(startDate,endDate)
                .build();

        TextView birthdayTextView = findViewById(R.id.birthday_edit_btn);
        birthdayTextView.setOnClickListener(view -> {
            Tracker.onClick(view);
            mTimePicker.show();
        });

        initAskToolView();
    }

    private void initAskToolView() {
        mAskToolsTv[0] = findViewById(R.id.ask_tool1_tv);
        mAskToolsTv[1] = findViewById(R.id.ask_tool2_tv);
        mAskToolsTv[2] = findViewById(R.id.ask_tool3_tv);
        mAskToolsTv[3] = findViewById(R.id.ask_tool4_tv);
        mAskToolsTv[4] = findViewById(R.id.ask_tool5_tv);
        mAskToolsTv[5] = findViewById(R.id.ask_tool6_tv);
        // The first slot is highlighted here directly, because refreshAskToolViewState runs only
        // after a slot is tapped.
        mCurrentAskIndex = 0;
        mAskToolsTv[0].setTextColor(getResources().getColor(R.color.white));
        mAskToolsTv[0].setBackground(ContextCompat.getDrawable(this,
                R.drawable.bg_round_tag_button_2));

        // Only slots below askTools.size() get text and a listener; the rest are hidden. With 4
        // tools, slots 4 and 5 become INVISIBLE.
        for (int index = 0; index < 6; index++) {
            if (index < mTeacher.askTools.size()) {
                mAskToolsTv[index].setText(mTeacher.askTools.get(index));
                mAskToolsTv[index].setVisibility(View.VISIBLE);
                final int askToolIndex = index;
                mAskToolsTv[index].setOnClickListener(view -> {
                    Tracker.onClick(view);
                    // A tap stores the slot index first, because the price label and the restyle
                    // below both read mCurrentAskIndex.
                    mCurrentAskIndex = askToolIndex;
                    mPayButton.setText(getString(R.string.teacher_ask_pay,
                            String.valueOf(mTeacher.askToolPrices.get(mCurrentAskIndex))));
                    refreshAskToolViewState();
                });
            } else {
                mAskToolsTv[index].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshAskToolViewState() {
        for (int index = 0; index < 6; index++) {
            // Hidden slots are skipped, so only shown tools switch between the selected and
            // unselected styles.
            if (mAskToolsTv[index].getVisibility() == View.VISIBLE) {
                if (index == mCurrentAskIndex) {
                    mAskToolsTv[index].setTextColor(getResources().getColor(R.color.white));
                    mAskToolsTv[index].setBackground(ContextCompat.getDrawable(this,
                            R.drawable.bg_round_tag_button_2));
                } else {
                    mAskToolsTv[index].setTextColor(getResources().getColor(R.color.grey_light));
                    mAskToolsTv[index].setBackground(ContextCompat.getDrawable(this,
                            R.drawable.bg_round_teacher_tag_button_2));
                }
            }

        }
    }

    /**
     * Flips both flags and then redraws both check images from the new values.
     */
    private void toggleGender() {
        mIsMaleChecked = !mIsMaleChecked;
        mIsFemaleChecked = !mIsFemaleChecked;
        if (mIsMaleChecked) {
            mMaleCheckImage.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_selected);
        } else {
            mMaleCheckImage.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_disable);
        }
        if (mIsFemaleChecked) {
            mFemaleCheckImage.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_selected);
        } else {
            mFemaleCheckImage.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_disable);
        }
    }

    /**
     * Created when the field is initialised, before onCreate; initView calls init on it before
     * configuring it.
     */
    CityPickerView mCityPicker = new CityPickerView();

    /**
     * Built in initView and shown by the birthday edit button.
     */
    TimePickerView mTimePicker;

    /**
     * Copies the current user, the teacher, and the selected tool and price at mCurrentAskIndex.
     * The question, birthplace and birthday are copied as the text currently shown, whether or not
     * the user set them.
     */
    private Order createOrder() {
        Order order = new Order();
        order.userId = THApplication.getCurrentUser().getId();
        order.userName = THApplication.getCurrentUser().getNickname();
        order.teacherId = mTeacher.id;
        order.teacherName = mTeacher.name;
        order.orderType = 2;
        order.price = mTeacher.askToolPrices.get(mCurrentAskIndex);
        order.question = mQuestionEditText.getText().toString();
        // A checked female option maps to 2; otherwise male is checked and the value is 1.
        if (mIsFemaleChecked) {
            order.gender = 2;
        } else {
            order.gender = 1;
        }
        order.birthLocation = mBirthLocation.getText().toString();
        order.birthday = mBirthday.getText().toString();
        order.askToolIndex = mCurrentAskIndex;
        order.askTool = mTeacher.askTools.get(mCurrentAskIndex);

        return order;
    }
}
