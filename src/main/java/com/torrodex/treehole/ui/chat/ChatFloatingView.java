/*
 * Shows a small window over other apps with the chat time, and tapping it reopens the chat room
 * for the engine's current order. It also acts as the engine's ChatRoomCallback, and because time
 * updates come from the engine's Timer thread, every view change is posted to a main-looper
 * Handler. hideFloatView discards the view, text view and handler, so the next showFloatView
 * inflates them again.
 */
package com.torrodex.treehole.ui.chat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.GlobalParams;

public class ChatFloatingView implements View.OnClickListener, ChatEngine.ChatRoomCallback {

    /**
     * Tracks the last show or hide request, even when no view ended up attached.
     */
    private boolean mIsShowing;
    private TextView mTimeTv;
    private Handler mHandler;
    private View mFloatLayout;

    private final boolean mIsHost = THApplication.getUserType() == GlobalParams.USER_TYPE_TEACHER;

    public void showFloatView(Context context) {
        // The view, text view and handler are created together once per show cycle, with the
        // handler bound to the main looper.
        if (mFloatLayout == null) {
            mFloatLayout = LayoutInflater.from(context).inflate(R.layout.view_chat_floating, null);
            mFloatLayout.setOnClickListener(this);
            mTimeTv = mFloatLayout.findViewById(R.id.chat_floating_time_tv);
            mHandler = new Handler(Looper.getMainLooper());
        }

        // The parent check keeps a second show from adding the same view twice.
        if (mFloatLayout.getParent() == null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for such windows, while earlier
            // versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // The window never takes key focus, so the app beneath keeps keyboard input.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.RGBA_8888;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.START | Gravity.TOP;
            // With START|TOP gravity, x at full width pushes the window to the right edge and y
            // sits a quarter down: on a 1080x2400 screen x is 1080 and y is 600.
            params.x = metrics.widthPixels;
            params.y = metrics.heightPixels / 4;

            manager.addView(mFloatLayout, params);
        }

        mIsShowing = true;
    }

    public void hideFloatView(Context context) {
        // Removal happens only while attached, and the cleared fields force a fresh inflate on the
        // next show; mIsShowing becomes false either way.
        if (mFloatLayout != null && mFloatLayout.getParent() != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mFloatLayout);
            mFloatLayout = null;
            mTimeTv = null;
            mHandler = null;
        }

        mIsShowing = false;
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        ChatRoomActivity.backRoom(THApplication.getInstance(), ChatEngine.getInstance().getOrder());
    }

    @Override
    public void onUpdateRoomStatus(int status) {
        // Only the leave status while showing is handled: the text changes at once and the window
        // hides 1000 ms later.
        if (status == GlobalParams.ROOM_STATUS_LEAVE && mIsShowing) {
            // 对方退出房间后，再持续显示 1 秒
            mHandler.post(() -> {
                mTimeTv.setText(THApplication.getInstance().getString(R.string.chat_room_leave));
            });

            mHandler.postDelayed(() -> {
                hideFloatView(THApplication.getInstance());
            }, 1000);
        }
    }

    @Override
    public void onUpdateTime(int chattingSec, int remainSec) {
        // This relies on mHandler and mTimeTv, which exist only between a show and the next hide.
        mHandler.post(() -> {
            if (remainSec >= 0) {
                mTimeTv.setText(DateUtils.getTime(chattingSec));
            } else {
                // Past the booked time, the text counts down the 60-second grace period: remainSec
                // -15 shows 45, and anything below -60 is clamped to 0.
                int overtimeSec = remainSec + 60;
                if (overtimeSec < 0) {
                    overtimeSec = 0;
                }

                mTimeTv.setText(String.valueOf(overtimeSec));
            }
        });
    }

    @Override
    public void onEngineDestroy() {
        // Only the host hides here; a guest's window is hidden by the leave status that precedes
        // its teardown.
        if (mIsHost) {
            hideFloatView(THApplication.getInstance());
        }
    }
}
