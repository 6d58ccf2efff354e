/*
 * Takes payment for an order through WeChat or Alipay and then records it on the server. A caller
 * passes an order, and for a renewal also an added price and duration; handlePay opens the chosen
 * SDK payment screen, and onActivityResult picks up its outcome. On success a new order is
 * created, or an existing order's price and duration are raised, and a message about the order is
 * posted. New orders end on PayResultActivity, whose return makes this screen finish with
 * RESULT_OK to its own caller; renewals finish with RESULT_OK straight after the message is
 * posted.
 */
package com.torrodex.treehole.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.google.android.material.card.MaterialCardView;
import com.minapp.android.sdk.alipay.AlipayComponent;
import com.minapp.android.sdk.alipay.AlipayOrder;
import com.minapp.android.sdk.alipay.AlipayOrderResult;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.wechat.WechatComponent;
import com.minapp.android.sdk.wechat.WechatNotInitException;
import com.minapp.android.sdk.wechat.WechatOrder;
import com.minapp.android.sdk.wechat.WechatOrderResult;

public class PayActivity extends AppCompatActivity {
    private static final String EXTRA_ORDER = "extra_order";
    private static final String EXTRA_RENEW_PRICE = "renew_price";
    private static final String EXTRA_RENEW_DURATION = "renew_duration";

    /**
     * The caller gets this screen's outcome under request code 300; an order is required, as the
     * price shown and charged are read from it.
     */
    public static void startPayForResult(Activity activity, Order order) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        activity.startActivityForResult(intent, 300);
    }

    /**
     * Renewal mode is entered only when both the price and the duration passed here are above
     * zero.
     */
    public static void startPayRenewForResult(Activity activity, Order order,
                                              float price, int duration) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.putExtra(EXTRA_RENEW_PRICE, price);
        intent.putExtra(EXTRA_RENEW_DURATION, duration);
        activity.startActivityForResult(intent, 300);
    }

    private MaterialCardView mAlipayCard, mWechatCard;
    private Order mOrder = null;
    private boolean mIsRenew = false;
    private float mAddPrice;
    private int mAddDuration;

    /**
     * Exactly one of these is true at any time: they start opposite and togglePayment flips both
     * together.
     */
    private boolean mIsWechatChecked = true, mIsAlipayChecked = false;
    private int mStrokePixel = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        if (getIntent() != null) {
            mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);
            mAddPrice = getIntent().getFloatExtra(EXTRA_RENEW_PRICE, 0.0f);
            mAddDuration = getIntent().getIntExtra(EXTRA_RENEW_DURATION, 0);
            if (mAddPrice > 0.0f && mAddDuration > 0) {
                mIsRenew = true;
            }
        }
        // Converts one density-independent pixel to whole pixels for the selected card's border,
        // rounding to nearest; for example a density of 2.75 gives 3.25, cast to 3.
        mStrokePixel = (int) (getResources().getDisplayMetrics().density * 1f + 0.5f);
        initView();
    }

    /**
     * Request codes 301 and 302 carry the Alipay and WeChat outcomes, and 303 is the result screen
     * returning.
     */
    @Override protected void onActivityResult(
            int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 301) {
            AlipayOrderResult result = AlipayComponent.getOrderResultFromData(data);
            // A missing result or a non-OK result code is handled as a cancel: a fixed message is
            // shown and the failure result screen opens.
            if (result != null && resultCode == Activity.RESULT_OK) {
                if (result.getException() != null) {
                    // For Alipay the shown error text is the SDK's result status, while the WeChat
                    // branch wraps the exception itself.
                    Throwable error = new Throwable(result.getResult().getResultStatus());
                    ToastUtils.RequestMinApiError(PayActivity.this, error);
                    PayResultActivity.startPayResult(PayActivity.this, 2);
                } else {
                    // A successful payment is recorded on the server only here, after the SDK
                    // reports it, so the server state follows the payment outcome.
                    if (mIsRenew) {
                        updateOrder();
                    } else {
                        createOrder();
                    }
                }
            } else {
                Throwable error = new Throwable("用户取消");
                ToastUtils.RequestMinApiError(PayActivity.this, error);
                PayResultActivity.startPayResult(PayActivity.this, 2);
            }
        } else if (requestCode == 302) {
            WechatOrderResult result = WechatComponent.getOrderResultFromData(data);
            if (result != null && resultCode == Activity.RESULT_OK) {
                if (result.getException() != null) {
                    Throwable error = new Throwable(result.getException());
                    ToastUtils.RequestMinApiError(PayActivity.this, error);
                    PayResultActivity.startPayResult(PayActivity.this, 2);
                } else {
                    if (mIsRenew) {
                        updateOrder();
                    } else {
                        createOrder();
                    }
                }
            } else {
                Throwable error = new Throwable("用户取消");
                ToastUtils.RequestMinApiError(PayActivity.this, error);
                PayResultActivity.startPayResult(PayActivity.this, 2);
            }
        } else if(requestCode == 303 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            PayActivity.this.finish();
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            this.onBackPressed();
        });

        TextView priceTv = findViewById(R.id.pay_price);
        // In renewal mode only the added price is shown and charged, not the order's full price.
        if (mIsRenew) {
            priceTv.setText(String.valueOf(mAddPrice));
        } else {
            priceTv.setText(String.valueOf(mOrder.price));
        }

        mWechatCard = findViewById(R.id.pay_wechat_card);
        mWechatCard.setOnClickListener((v) -> {
            Tracker.onClick(v);
            if (! mIsWechatChecked) {
                togglePayment();
            }
        });

        mAlipayCard = findViewById(R.id.pay_alipay_card);
        mAlipayCard.setOnClickListener((v) -> {
            Tracker.onClick(v);
            if (! mIsAlipayChecked) {
                togglePayment();
            }
        });

        findViewById(R.id.pay_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            handlePay();
        });
    }

    private void handlePay() {
        float pay_price = mIsRenew ? mAddPrice : mOrder.price;
        // When the application reports user type 1, the amount charged is replaced by 0.01
        // whatever the order price.
        if (THApplication.getUserType() == 1) {
            pay_price = 0.01f;
        }
        if (mIsWechatChecked) {
            try {
                // If the WeChat SDK has not been initialised the exception is caught and printed,
                // and no payment screen opens.
                WechatComponent.pay(new WechatOrder(pay_price, "轻诉-微信支付"),
                        302, PayActivity.this);
            } catch (WechatNotInitException e) {
                e.printStackTrace();
            }
        } else if (mIsAlipayChecked) {
            AlipayComponent.pay(new AlipayOrder(pay_price, "轻诉-支付宝支付"),
                    301, PayActivity.this);
        }
    }

    /**
     * The server returns the new order id, which is stored on the order before the message is
     * built from it.
     */
    private void createOrder() {
        MinappApiRequest.postOrder(mOrder, new MinappApiRequest.LoadCallback<String>() {
            @Override public void onResponse(String response) {
                mOrder.id = response;
                // Chat orders get the new-chat-order message type; every other order type gets the
                // new-ask-order type.
                Message message = new Message(mOrder,
                        (mOrder.orderType == GlobalParams.ORDER_TYPE_CHAT) ?
                                GlobalParams.MSG_TYPE_CHAT_ORDER_NEW : GlobalParams.MSG_TYPE_ASK_ORDER_NEW);
                MinappApiRequest.postMessage(message, new MinappApiRequest.LoadCallback<Record>() {
                    @Override public void onResponse(Record response) {
                        ToastUtils.BookToast(PayActivity.this, ToastUtils.REQUEST_SUCCESS);
                    }

                    @Override public void onError(Throwable t) {

                    }
                });

                // The success screen opens as soon as the order is saved, without waiting for the
                // message post; a failed message post shows nothing.
                PayResultActivity.startPayResult(PayActivity.this, 1);
            }

            @Override public void onError(Throwable t) {
                PayResultActivity.startPayResult(PayActivity.this, 2);
                ToastUtils.BookToast(PayActivity.this, ToastUtils.REQUEST_FAIL);
            }
        });
    }

    /**
     * The new totals are the stored values plus the renewal amounts: an order priced 30.0 with
     * duration 60, renewed with 15.0 and 30, is updated to 45.0 and 90.
     */
    private void updateOrder() {
        MinappApiRequest.updateOrder(mOrder.id, mOrder.price + mAddPrice,
                mOrder.bookingDuration + mAddDuration,
                new MinappApiRequest.LoadCallback<String>() {
            @Override public void onResponse(String response) {
                Message message = new Message(mOrder, GlobalParams.MSG_TYPE_CHAT_ORDER_RENEW);
                MinappApiRequest.postMessage(message, new MinappApiRequest.LoadCallback<Record>() {
                    @Override public void onResponse(Record response) {
                        setResult(Activity.RESULT_OK);
                        PayActivity.this.finish();
                    }

                    @Override public void onError(Throwable t) {
                        ToastUtils.BookToast(PayActivity.this, ToastUtils.REQUEST_FAIL);
                    }
                });
            }

            @Override public void onError(Throwable t) {
                ToastUtils.BookToast(PayActivity.this, ToastUtils.REQUEST_FAIL);
            }
        });
    }

    /**
     * Called only for the card that is not selected, so each call moves the selection to the other
     * card and gives just that card the green border.
     */
    private void togglePayment() {
        mIsWechatChecked = ! mIsWechatChecked;
        mIsAlipayChecked = ! mIsAlipayChecked;

        if(mIsWechatChecked){
            mWechatCard.setStrokeWidth(mStrokePixel);
            mWechatCard.setStrokeColor(
                    ContextCompat.getColor(this, R.color.lake_green_light));
        }else{
            mWechatCard.setStrokeWidth(0);
        }
        mWechatCard.invalidate();

        if(mIsAlipayChecked){
            mAlipayCard.setStrokeWidth(mStrokePixel);
            mAlipayCard.setStrokeColor(
                    ContextCompat.getColor(this, R.color.lake_green_light));
        }else{
            mAlipayCard.setStrokeWidth(0);
        }
        mAlipayCard.invalidate();
    }
}
