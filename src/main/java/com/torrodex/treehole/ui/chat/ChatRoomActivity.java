/*
 * Shows the voice chat room for an order and drives it through the ChatEngine singleton. On
 * creation it either reuses an engine that is already chatting, hiding its floating window, or
 * initializes the engine with the order, then registers itself for status, time and teardown
 * callbacks. The teacher side sees the user and leaves the room with the action button. The other
 * side sees the teacher and uses that button to open the renew screen, handing the engine callback
 * over to it and taking it back in onActivityResult. Pressing back during a call shows a floating
 * window that receives the callbacks instead, once overlay drawing is allowed.
 */
package com.torrodex.treehole.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatRoomActivity extends AppCompatActivity implements ChatEngine.ChatRoomCallback {

    private static final String EXTRA_ORDER = "extra_order";

    private TextView mChatRoomStatusTv;

    private View mMuteBtn;

    private ImageView mMuteIv;

    private View mSpeakerBtn;

    private ImageView mSpeakerIv;

    private TextView mTimeTv;

    private TextView mBroadcastTv;

    private TextView mCountdownTv;

    /**
     * True for a teacher account. It decides whose name and avatar are shown, what the action
     * button does, and whether engine teardown closes this screen.
     */
    private boolean mIsHost = false;

    private Order mOrder = null;

    /**
     * Together with mIsSpeakerOn, mirrors the microphone and speaker settings last sent to the
     * engine from this screen; both start false each time the screen is created.
     */
    private boolean mIsMuted = false;

    private boolean mIsSpeakerOn = false;

    /**
     * Set once the overlay permission screen has returned with any result, so back asks for the
     * permission only once per screen instance. After that, back closes the room without a
     * floating window if permission is still missing.
     */
    private boolean mIsRequestOverlayPermission = false;

    public static void openRoom(Context context, Order order) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called with a context that is not an activity, which
     * Android requires for such a start.
     */
    public static void backRoom(Context context, Order order) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getIntent() != null) {
            mIsHost = THApplication.getUserType() == GlobalParams.USER_TYPE_TEACHER;

            mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);

            // An engine that is already chatting is reused as is, with its floating window hidden.
            // Only a new session is initialized from this order.
            if (ChatEngine.getInstance().isChatting()) {
                ChatEngine.getInstance().getChatFloatingView().hideFloatView(this);
            } else {
                ChatEngine.getInstance().initEngine(mOrder);
            }
            // Registered after either branch so this screen, not the floating view, receives the
            // engine's updates from now on.
            ChatEngine.getInstance().setRoomCallback(this);

            bindUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the overlay settings screen sets the flag, whether or not permission was
        // granted, so the next back press goes ahead.
        if (requestCode == GlobalParams.REQUEST_OVERLAY_PERMISSION) {
            mIsRequestOverlayPermission = true;
        } else if (requestCode == GlobalParams.REQUEST_PAY_RENEW) {
            // The action button and the renew screen both drop the engine callback, so this screen
            // registers again on every renew result.
            ChatEngine.getInstance().setRoomCallback(this);
            // The other party left while the renew screen was shown.
            if (resultCode == RESULT_FIRST_USER) onUpdateRoomStatus(GlobalParams.ROOM_STATUS_LEAVE);
        }
    }

    @Override
    public void onBackPressed() {
        boolean canDrawOverlayView = true;
        // On Android 6.0 and later, overlay drawing needs the user's grant. The first back press
        // without it opens the settings screen for this package and leaves the room open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                canDrawOverlayView = false;
                if (!mIsRequestOverlayPermission) {
                    // 引导用户给权限
                    Intent overlayPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(overlayPermission, GlobalParams.REQUEST_OVERLAY_PERMISSION);
                    return;
                }
            }
        }

        // The callback is dropped in every case. Only when a call is running and the overlay can
        // be drawn does the floating view appear and take the callback over.
        ChatEngine.getInstance().removeRoomCallback();
        if (ChatEngine.getInstance().isChatting() && canDrawOverlayView) {
            ChatEngine.getInstance().getChatFloatingView().showFloatView(this);
            ChatEngine.getInstance().setRoomCallback(ChatEngine.getInstance().getChatFloatingView());
        }
        finish();
    }

    private void bindUi() {
        CircleImageView userAvatarIv = findViewById(R.id.chat_room_user_avatar);
        TextView userNameTv = findViewById(R.id.chat_room_user_name);
        mChatRoomStatusTv = findViewById(R.id.chat_room_status_tv);
        mMuteBtn = findViewById(R.id.chat_room_mute_btn);
        mMuteIv = findViewById(R.id.chat_room_mute_iv);
        View actionBtn = findViewById(R.id.chat_room_action_btn);
        ImageView actionIv = findViewById(R.id.chat_room_action_iv);
        TextView actionTv = findViewById(R.id.chat_room_action_tv);
        mSpeakerBtn = findViewById(R.id.chat_room_speaker_btn);
        mSpeakerIv = findViewById(R.id.chat_room_speaker_iv);
        mTimeTv = findViewById(R.id.chat_room_time_tv);
        mBroadcastTv = findViewById(R.id.chat_room_broadcast_tv);
        mCountdownTv = findViewById(R.id.chat_room_countdown);

        // The teacher sees the user's name and avatar; everyone else sees the teacher's.
        if (mIsHost) {
            userNameTv.setText(mOrder.userName);
            Glide.with(this)
                    .load(mOrder.userAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(userAvatarIv);
        } else {
            userNameTv.setText(mOrder.teacherName);
            Glide.with(this)
                    .load(mOrder.teacherAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(userAvatarIv);
        }

        // The status, time, broadcast and countdown views all start hidden. Engine callbacks or
        // the mid-call check at the end of this method reveal them.
        mChatRoomStatusTv.setVisibility(View.INVISIBLE);
        mTimeTv.setVisibility(View.INVISIBLE);
        mBroadcastTv.setVisibility(View.INVISIBLE);
        mCountdownTv.setVisibility(View.INVISIBLE);

        mMuteBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Each click sends the opposite of mIsMuted to the engine, then swaps the icon and
            // background to match.
            if (mIsMuted) {
                ChatEngine.getInstance().muteMicrophone(false);

                mMuteIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_mic_32_x_32_fill_normal);
                mMuteBtn.setBackgroundResource(R.drawable.bg_round_38_grey_dark_03_button);

                mIsMuted = false;
            } else {
                ChatEngine.getInstance().muteMicrophone(true);

                mMuteIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_mute_32_x_32_fill_normal);
                mMuteBtn.setBackgroundResource(R.drawable.bg_round_38_white_button);

                mIsMuted = true;
            }
        });

        // Only non-hosts get the renew icon, colour and label; hosts keep the layout's own.
        if (!mIsHost) {
            actionIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_currency_32_x_32_normal);
            actionBtn.setBackgroundResource(R.drawable.bg_round_38_jade_button);
            actionTv.setText(R.string.chat_room_renew);
        }
        actionBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (mIsHost) {
                // 退出房间
                ChatEngine.getInstance().leaveRoom();
            } else {
                // 点续费
                ChatEngine.getInstance().removeRoomCallback();
                // The callback is dropped before the renew screen starts. That screen registers
                // itself on resume, and onActivityResult registers this screen again.
                ChatRenewActivity.startChatRenewForResult(this, mOrder);
            }
        });

        mSpeakerBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Toggles the built-in speaker the same way as mute, starting from the assumption that
            // it is off.
            if (mIsSpeakerOn) {
                ChatEngine.getInstance().setBuiltInSpeakerOn(false);

                mSpeakerIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_notice_fill_32_x_32_normal);
                mSpeakerBtn.setBackgroundResource(R.drawable.bg_round_38_grey_dark_03_button);

                mIsSpeakerOn = false;
            } else {
                ChatEngine.getInstance().setBuiltInSpeakerOn(true);

                mSpeakerIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_notice_fill_32_x_32_enable);
                mSpeakerBtn.setBackgroundResource(R.drawable.bg_round_38_white_button);

                mIsSpeakerOn = true;
            }
        });

        ImageView backBtn = findViewById(R.id.chat_room_zoom);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        // When the screen is created after the call has reached the chat status, the status,
        // elapsed time and broadcast views are filled from the engine's current state instead of
        // waiting for a status callback.
        if (ChatEngine.getInstance().getRoomStatus() == GlobalParams.ROOM_STATUS_CHAT) {
            // 通话中途进入房间
            mChatRoomStatusTv.setText(R.string.chat_room_status_chatting);
            mChatRoomStatusTv.setVisibility(View.VISIBLE);

            mTimeTv.setText(getString(R.string.chat_room_time, DateUtils.getTime(ChatEngine.getInstance().getChattingSecond())));
            mTimeTv.setVisibility(View.VISIBLE);
            mBroadcastTv.setVisibility(View.VISIBLE);
        }
    }

    // ChatEngine.ChatRoomCallback
    @Override
    public void onUpdateRoomStatus(int status) {
        // 更新房间状态
        if (status == GlobalParams.ROOM_STATUS_WAIT) {
            mChatRoomStatusTv.setText(R.string.chat_room_status_waiting);
        } else if (status == GlobalParams.ROOM_STATUS_JOIN) {
            mChatRoomStatusTv.setText(R.string.chat_room_status_joining);
        } else if (status == GlobalParams.ROOM_STATUS_CHAT) {
            mChatRoomStatusTv.setText(R.string.chat_room_status_chatting);
            // Entering the chat status resets the elapsed time to 0:00; later onUpdateTime calls
            // replace it.
            mTimeTv.setText(getString(R.string.chat_room_time, "0:00"));
            mTimeTv.setVisibility(View.VISIBLE);
            mBroadcastTv.setVisibility(View.VISIBLE);
        } else if (status == GlobalParams.ROOM_STATUS_LEAVE) {
            // On leave the status text changes at once, and a main-thread handler finishes the
            // screen 1000 ms later, so the text stays visible until then.
            mChatRoomStatusTv.setText(R.string.chat_room_status_teacher_leaving);

            // 延时关闭
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
        }
        // Runs for every status, including unlisted ones, which keep the previous text.
        mChatRoomStatusTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateTime(int timeInSecond, int countdown) {
        // 更新时间
        runOnUiThread(() -> {
            // Follows the same countdown rules as the renew screen, plus the elapsed time. A
            // countdown of 400 hides the countdown view, 240 shows formatted time, and -20 shows
            // 40; the value bottoms out at 0.
            mTimeTv.setText(getString(R.string.chat_room_time, DateUtils.getTime(timeInSecond)));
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

    @Override
    public void onEngineDestroy() {
        // Only the host screen closes when the engine is torn down; a non-host room stays open
        // with its last shown state.
        if (mIsHost) {
            // 销毁页面
            finish();
        }
    }
}
