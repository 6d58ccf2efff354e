/*
 * Lets the user extend a running chat by 30 or 60 more minutes and pay for that choice. The room
 * screen drops its engine callback and starts this screen for a result. This screen registers
 * itself with ChatEngine on resume, derives both prices from the order, and passes the selected
 * price and duration to PayActivity. On a paid result it adds the duration to the engine, drops
 * its callback and returns RESULT_OK. If the room status turns to leave it returns
 * RESULT_FIRST_USER instead, and in both cases the room screen registers itself again.
 */
package com.torrodex.treehole.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.pay.PayActivity;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatRenewActivity extends AppCompatActivity implements ChatEngine.ChatRoomCallback {

    private static final String EXTRA_ORDER = "extra_order";

    private Order mOrder;

    private TextView mCountdownTv;

    private int mPrice30;

    private int mPrice60;

    private ImageView mCheck30minIv;

    private ImageView mCheck60minIv;

    /**
     * Price and duration of the selected option. They always change together and start at the 30
     * option. Both go to PayActivity on pay, and mAddDuration is what gets added to the engine
     * once payment succeeds.
     */
    private int mAddPrice;

    private int mAddDuration;

    private TextView mRenewPayBtn;

    /**
     * Uses REQUEST_PAY_RENEW so the room screen's onActivityResult can tell this result apart and
     * take its callback back.
     */
    public static void startChatRenewForResult(Activity activity, Order order) {
        Intent intent = new Intent(activity, ChatRenewActivity.class);
        intent.putExtra(EXTRA_ORDER, order);

        activity.startActivityForResult(intent, GlobalParams.REQUEST_PAY_RENEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_renew);

        if (getIntent() != null) {
            mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);

            // Both prices scale the order's per-unit rate to 30 and 60 units, and adding 0.5
            // before truncation rounds half up. A price of 120 over a 60 booking gives a rate of
            // 2, so the prices are 60 and 120.
            mPrice30 = (int) ((mOrder.price / mOrder.bookingDuration) * 30f + 0.5f);
            mPrice60 = (int) ((mOrder.price / mOrder.bookingDuration) * 60f + 0.5f);
            mAddPrice = mPrice30;
            mAddDuration = 30;

            initView();

            bindUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful payment the chosen duration is added to the running engine. The
        // callback is dropped before finishing so the room screen can register itself again in its
        // own onActivityResult.
        if (requestCode == 300 && resultCode == RESULT_OK) {
            // 续费成功
            ChatEngine.getInstance().addDuration(mAddDuration);

            ChatEngine.getInstance().removeRoomCallback();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers on every resume, taking engine updates over from the room screen, which
        // dropped its callback before starting this one.
        ChatEngine.getInstance().setRoomCallback(this);
    }

    private void initView() {
        CircleImageView userAvatarIv = findViewById(R.id.chat_renew_user_avatar);
        Glide.with(this)
                .load(mOrder.teacherAvatar)
                .placeholder(R.color.white_green_light)
                .into(userAvatarIv);

        TextView price30minTv = findViewById(R.id.chat_renew_30min_price_tv);
        price30minTv.setText(getString(R.string.my_order_price, mPrice30));

        TextView price60minTv = findViewById(R.id.chat_renew_60min_price_tv);
        price60minTv.setText(getString(R.string.my_order_price, mPrice60));
    }

    private void bindUi() {
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        mCountdownTv = findViewById(R.id.chat_renew_countdown);
        mCountdownTv.setVisibility(View.INVISIBLE);

        mCheck30minIv = findViewById(R.id.chat_renew_30min_check_iv);
        mCheck60minIv = findViewById(R.id.chat_renew_60min_check_iv);

        View add30minBtn = findViewById(R.id.chat_renew_add_30min_btn);
        add30minBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            mAddPrice = mPrice30;
            mAddDuration = 30;

            mCheck30minIv.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_selected);
            mCheck60minIv.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_disable);

            mRenewPayBtn.setText(getString(R.string.teacher_ask_pay, String.valueOf(mAddPrice)));
        });

        View add60minBtn = findViewById(R.id.chat_renew_add_60min_btn);
        add60minBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            mAddPrice = mPrice60;
            mAddDuration = 60;
            mCheck30minIv.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_disable);
            mCheck60minIv.setImageResource(R.drawable.ic_chatleaf_radiobutton_chatleaf_btn_checkbox_32_x_32_selected);

            mRenewPayBtn.setText(getString(R.string.teacher_ask_pay, String.valueOf(mAddPrice)));
        });

        TextView renewCancelBtn = findViewById(R.id.chat_renew_cancel_btn);
        renewCancelBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        // The option listeners above read mRenewPayBtn only on click, after this assignment has
        // run. The initial label shows the 30 option's price.
        mRenewPayBtn = findViewById(R.id.chat_renew_pay_btn);
        mRenewPayBtn.setText(getString(R.string.teacher_ask_pay, String.valueOf(mAddPrice)));
        mRenewPayBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            PayActivity.startPayRenewForResult(this, mOrder, mAddPrice, mAddDuration);
        });
    }

    // ChatRoomCallback
    @Override
    public void onUpdateRoomStatus(int status) {
        // Status 4 closes this screen with RESULT_FIRST_USER, so the room screen, which holds the
        // callback again only after this screen closes, learns that the other party left.
        if (status == GlobalParams.ROOM_STATUS_LEAVE) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onUpdateTime(int timeInSecond, int countdown) {
        // Switches to the UI thread whichever thread the engine calls from. The countdown stays
        // hidden above 300. From 300 down to 0 it shows formatted time; once negative it shows 60
        // plus the countdown, so -15 shows 45 and -70 is clamped to 0.
        runOnUiThread(() -> {
            if (countdown <= 300) {
                if (mCountdownTv.getVisibility() == View.INVISIBLE) {
                    mCountdownTv.setVisibility(View.VISIBLE);
                }
                if (countdown >= 0) {
                    mCountdownTv.setText(DateUtils.getTime(countdown));
                } else {
                    // 留存一分钟
                    int overtimeCountdown = countdown + 60;
                    if (overtimeCountdown < 0) {
                        overtimeCountdown = 0;
                    }
                    mCountdownTv.setText(String.valueOf(overtimeCountdown));
                }
            } else {
                if (mCountdownTv.getVisibility() == View.VISIBLE) {
                    mCountdownTv.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Engine teardown leaves this screen as it is; it closes only on a paid result, a leave
     * status, or the user's back or cancel.
     */
    @Override
    public void onEngineDestroy() {
    }
}
