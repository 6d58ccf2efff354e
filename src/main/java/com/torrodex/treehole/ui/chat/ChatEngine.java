/*
 * Runs one voice-chat session per order through ZegoExpressEngine as a process-wide singleton.
 * initEngine logs into a room named by the order id, and room and stream events then set a status
 * that is forwarded to one registered ChatRoomCallback. A java.util.Timer counts seconds against
 * the booked duration on its own thread. A teacher user acts as host: on connect it marks the
 * order open and posts a message, while a guest tears down when the peer's stream goes. leaveRoom
 * marks the order finished and then destroyEngine resets the session, so initEngine must run
 * before leaveRoom, muteMicrophone or setBuiltInSpeakerOn.
 */
package com.torrodex.treehole.ui.chat;

import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.push.MessageHandler;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoRoomState;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChatEngine {

    /**
     * Created lazily on the first getInstance call and kept for the process.
     */
    private static ChatEngine sEngine = null;
    private static final long sZegoAppID = 0L;   // ZEGO 平台应用 ID
    private static final String sZegoAppSign = "YOUR_ZEGO_APP_SIGN";   // ZEGO 平台应用签名
    /**
     * Combined with the current user's id to name the stream this device publishes.
     */
    private static final String sStreamIDPrefix = "stream_";

    private ZegoExpressEngine mChatEngine;
    private String mRoomID;
    /**
     * Seconds counted by the timer; createTimer does not reset it, only destroyEngine does, so a
     * restarted clock continues from the current count.
     */
    private int mChattingSecond = 0;
    /**
     * Booked minutes times 60, raised by addDuration and recomputed when the order is renewed.
     */
    private int mDurationSec;
    private int mRoomStatus;
    /**
     * Set true on teardown or after opening a room; other code reads and clears them through the
     * setters.
     */
    private boolean mIsNeedRefreshBookOrder = false, mIsNeedRefreshFinishOrder = false;

    private Order mOrder;
    private Timer mTimer;
    private ChatRoomCallback mCallback;

    /**
     * Read once when the singleton is built, so the user type at the first getInstance call holds
     * for the whole process.
     */
    private final boolean mIsHost = THApplication.getUserType() == GlobalParams.USER_TYPE_TEACHER;
    private final ChatFloatingView mChatFloatingView = new ChatFloatingView();
    private final OrderListener mListener = new OrderListener();

    public static ChatEngine getInstance() {
        if (sEngine == null) {
            sEngine = new ChatEngine();
        }

        return sEngine;
    }

    private ChatEngine() {
    }

    /**
     * 初始化 AV 聊天引擎，登录语音聊天房间
     */
    public void initEngine(Order order) {
        // Only the first call of a session does anything; a call with another order is ignored
        // until destroyEngine clears the engine.
        if (mChatEngine == null) {
            mOrder = order;
            mRoomID = mOrder.id;
            // A 30-minute booking gives 1800 seconds.
            mDurationSec = mOrder.bookingDuration * 60;
            mChatEngine = ZegoExpressEngine.createEngine(sZegoAppID, sZegoAppSign, true, ZegoScenario.GENERAL, THApplication.getInstance(), null);
            ZegoUser user = new ZegoUser(THApplication.getCurrentUser().getId());
            mChatEngine.loginRoom(mRoomID, user);
            mChatEngine.setEventHandler(new ChatRoomEventHandler());
            // Each session starts with the built-in speaker off and the microphone unmuted.
            mChatEngine.setBuiltInSpeakerOn(false);
            mChatEngine.muteMicrophone(false);
            // Lets order renewals reach OrderListener during the session.
            MessageHandler.getInstance().registerListener(mListener);
        }
    }

    /**
     * 销毁 Engine，登出聊天室、监听器
     */
    private void destroyEngine() {
        // The handler is detached before logout so no room or stream events reach this object
        // during teardown. Nulling the engine lets initEngine start a fresh session, and makes a
        // second call (e.g. a second leave response) do nothing.
        if (mChatEngine == null) return;
        mChatEngine.setEventHandler(null);
        mChatEngine.logoutRoom(mRoomID);
        // Status and chat count are reset here, so the next session starts from zero.
        mRoomStatus = 0;
        mChatEngine = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mChattingSecond = 0;
        mIsNeedRefreshBookOrder = true;
        mIsNeedRefreshFinishOrder = true;

        // The callback is told first and then dropped, so nothing from this session reaches it
        // afterwards.
        if (mCallback != null) {
            mCallback.onEngineDestroy();
            mCallback = null;
        }

        MessageHandler.getInstance().removeListener(mListener);
    }

    /**
     * 结束通话
     */
    public void leaveRoom() {
        // destroyEngine runs on both success and error, so the session ends locally even if the
        // status update fails; the revenue update below runs independently and its result is
        // ignored.
        MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_FINISH, mOrder.id, new MinappApiRequest.LoadCallback<BatchResult>() {
            @Override
            public void onResponse(BatchResult response) {
                ToastUtils.ChatToast(THApplication.getInstance(), ToastUtils.CHAT_LEAVE_ROOM, mRoomID);
                destroyEngine();
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
                destroyEngine();
            }
        });

        MinappApiRequest.updateTeacherRevenue(mOrder.teacherInfoId, mOrder.price, new MinappApiRequest.LoadCallback<Record>() {
            @Override
            public void onResponse(Record response) {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    public void addDuration(int duration) {
        // Minutes to seconds: addDuration(10) adds 600 to the remaining time.
        mDurationSec += duration * 60;
    }

    /**
     * Only one callback is held; a new one replaces the old.
     */
    public void setRoomCallback(ChatRoomCallback callback) {
        mCallback = callback;
    }

    public void removeRoomCallback() {
        mCallback = null;
    }

    public Order getOrder() {
        return mOrder;
    }

    public int getRoomStatus() {
        return mRoomStatus;
    }

    public ChatFloatingView getChatFloatingView() {
        return mChatFloatingView;
    }

    public int getChattingSecond() {
        return mChattingSecond;
    }

    public boolean isChatting() {
        return mRoomStatus == GlobalParams.ROOM_STATUS_CHAT;
    }

    public void setIsNeedRefreshBookOrder(boolean isNeedRefresh) {
        mIsNeedRefreshBookOrder = isNeedRefresh;
    }

    public void setIsNeedRefreshFinishOrder(boolean isNeedRefresh) {
        mIsNeedRefreshFinishOrder = isNeedRefresh;
    }

    public boolean isNeedRefreshBookOrder() {
        return mIsNeedRefreshBookOrder;
    }

    public boolean isNeedRefreshFinishOrder() {
        return mIsNeedRefreshFinishOrder;
    }

    /**
     * Uses the live engine, so it works only between initEngine and destroyEngine, like
     * setBuiltInSpeakerOn.
     */
    public void muteMicrophone(boolean isMute) {
        mChatEngine.muteMicrophone(isMute);
    }

    public void setBuiltInSpeakerOn(boolean isOn) {
        mChatEngine.setBuiltInSpeakerOn(isOn);
    }

    private class ChatRoomEventHandler extends IZegoEventHandler {

        @Override
        public void onRoomStateUpdate(String roomID, ZegoRoomState state, int errorCode, JSONObject extendedData) {
            super.onRoomStateUpdate(roomID, state, errorCode, extendedData);

            // Only CONNECTED is handled: the host opens the order and waits, the guest joins, and
            // both then publish their own stream.
            if (state == ZegoRoomState.CONNECTED) {
                if (mIsHost) {
                    handleOpenRoom();
                }

                updateRoomStatus(mIsHost ? GlobalParams.ROOM_STATUS_WAIT : GlobalParams.ROOM_STATUS_JOIN);
                startAudioStreaming();
            }
        }

        @Override
        public void onRoomStreamUpdate(String roomID, ZegoUpdateType updateType, ArrayList<ZegoStream> streamList, JSONObject extendedData) {
            super.onRoomStreamUpdate(roomID, updateType, streamList, extendedData);

            if (updateType == ZegoUpdateType.ADD) {
                // Each stream added sets status 3, (re)starts the timer and plays that stream.
                for (ZegoStream stream : streamList) {
                    updateRoomStatus(GlobalParams.ROOM_STATUS_CHAT);
                    createTimer();
                    mChatEngine.startPlayingStream(stream.streamID);
                    ToastUtils.ChatToast(THApplication.getInstance(), ToastUtils.CHAT_STREAM_ADD, stream.streamID);
                }
            } else if (updateType == ZegoUpdateType.DELETE) {
                // Each removed stream stops playing, then the status changes once: the host goes
                // back to waiting for the peer, while the guest is marked as left and the session
                // is torn down.
                for (ZegoStream stream : streamList) {
                    mChatEngine.stopPlayingStream(stream.streamID);
                    ToastUtils.ChatToast(THApplication.getInstance(), ToastUtils.CHAT_STREAM_DELETE, stream.streamID);
                }
                updateRoomStatus(mIsHost ? GlobalParams.ROOM_STATUS_WAIT : GlobalParams.ROOM_STATUS_LEAVE);

                if (!mIsHost) {
                    destroyEngine();
                }
            }
        }

        @Override
        public void onRoomOnlineUserCountUpdate(String roomID, int count) {
            super.onRoomOnlineUserCountUpdate(roomID, count);
        }
    }

    private void startAudioStreaming() {
        // With the prefix the id reads "stream_" followed by the user id, which the peer receives
        // in its stream-add event and plays.
        String streamID = sStreamIDPrefix + THApplication.getCurrentUser().getId();
        mChatEngine.startPublishingStream(streamID);
        ToastUtils.ChatToast(THApplication.getInstance(), ToastUtils.CHAT_START_STREAM, streamID);
    }

    /**
     * The status is stored before the callback is told, so getRoomStatus already matches when the
     * callback runs.
     */
    private void updateRoomStatus(int status) {
        this.mRoomStatus = status;
        if (mCallback != null) {
            mCallback.onUpdateRoomStatus(status);
        }
    }

    private void handleOpenRoom() {
        // Marks the order as open remotely and, on success, flags the booked-order list for
        // refresh; the room-now message is posted separately, and neither request waits for the
        // other.
        MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_OPEN_ROOM, mOrder.id, new MinappApiRequest.LoadCallback<BatchResult>() {
            @Override
            public void onResponse(BatchResult response) {
                ChatEngine.getInstance().setIsNeedRefreshBookOrder(true);
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
            }
        });

        MinappApiRequest.postMessage(new Message(mOrder, GlobalParams.MSG_TYPE_ROOM_NOW), new MinappApiRequest.LoadCallback<Record>() {
            @Override
            public void onResponse(Record response) {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
            }
        });
    }

    /**
     * Cancelling the old Timer first means repeated stream additions keep one clock.
     */
    private void createTimer() {
        // A peer who comes back must not start a second clock beside the first one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The count advances even with no callback, but remaining time and the auto-leave
                // check run only while a callback is registered.
                mChattingSecond++;
                if (mCallback != null) {
                    int remainSec = (mDurationSec - mChattingSecond);
                    mCallback.onUpdateTime(mChattingSecond, remainSec);

                    // 如果用户、老师时长全部超过预约时长 60 秒，帮老师退出通话界面
                    // The clock stops here, so a slow leave request is not sent again each tick.
                    if (remainSec <= -60 && mIsHost) {
                        // With a 1800-second booking, remainSec reaches -60 at 1860 chat seconds
                        // and the host leaves; TimerTask.cancel stops this task, and destroyEngine
                        // later cancels the Timer itself.
                        cancel();
                        leaveRoom();
                    }
                }
            }
        };

        // First tick after one second, then every second on the Timer's background thread.
        mTimer.schedule(timerTask, 1000, 1000);
    }

    public interface ChatRoomCallback {
        /**
         * Receives the status from updateRoomStatus.
         */
        void onUpdateRoomStatus(int status);

        /**
         * Called once per timer tick; remainSec goes negative after the booked time.
         */
        void onUpdateTime(int chattingSec, int remainSec);

        /**
         * Called from destroyEngine just before the callback is dropped.
         */
        void onEngineDestroy();
    }

    private class OrderListener implements MessageHandler.MessageListener {

        @Override
        public void onOrderRenew() {
            // A renewal reloads the order and recomputes the duration from its booked minutes,
            // which replaces any time added through addDuration; a failed query changes nothing.
            MinappApiRequest.queryOrder(mOrder.id, new MinappApiRequest.LoadCallback<Order>() {
                @Override
                public void onResponse(Order order) {
                    mOrder = order;
                    mDurationSec = mOrder.bookingDuration * 60;
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }
}
