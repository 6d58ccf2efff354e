// Plain stand-in written for this app (the voice engine is not rebuilt, no audio is sent): an
// in-process room registry. loginRoom reports CONNECTED to the engine's own handler; a stream
// that one engine publishes in a room is reported as ADD to the other engines in that room (and
// to engines that log in later), and its stopPublishingStream / logoutRoom as DELETE. Mute,
// speaker and playing streams are only recorded. Every callback is posted to the main looper
// and goes to the handler set at delivery time. createEngine returns a new engine each call and
// makes it the current one (getEngine), so a test can put a second engine in the same room.
package im.zego.zegoexpress;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoRoomState;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZegoExpressEngine {

    private static final Object LOCK = new Object();
    /** roomID -> engines logged in there, in login order. */
    private static final Map<String, List<ZegoExpressEngine>> ROOMS = new LinkedHashMap<>();
    private static ZegoExpressEngine sCurrent;

    private final long mAppID;
    private final String mAppSign;
    private final boolean mIsTestEnv;
    private final ZegoScenario mScenario;
    private final Application mApplication;
    private volatile IZegoEventHandler mHandler;

    private String mRoomID;
    private ZegoUser mUser;
    private String mPublishingStreamID;
    private boolean mMicrophoneMuted;
    private boolean mSpeakerOn = true;
    private final Set<String> mPlayingStreams = new LinkedHashSet<>();

    private ZegoExpressEngine(long appID, String appSign, boolean isTestEnv, ZegoScenario scenario,
                              Application application, IZegoEventHandler eventHandler) {
        mAppID = appID;
        mAppSign = appSign;
        mIsTestEnv = isTestEnv;
        mScenario = scenario;
        mApplication = application;
        mHandler = eventHandler;
    }

    /** Makes a new engine and makes it the current one. */
    public static ZegoExpressEngine createEngine(long appID, String appSign, boolean isTestEnv,
                                                 ZegoScenario scenario, Application application,
                                                 IZegoEventHandler eventHandler) {
        ZegoExpressEngine engine = new ZegoExpressEngine(appID, appSign, isTestEnv, scenario,
                application, eventHandler);
        synchronized (LOCK) {
            sCurrent = engine;
        }
        return engine;
    }

    /** The engine made last (null after destroyEngine). */
    public static ZegoExpressEngine getEngine() {
        synchronized (LOCK) {
            return sCurrent;
        }
    }

    /** Logs the current engine out of its room and forgets it. */
    public static void destroyEngine() {
        ZegoExpressEngine engine;
        synchronized (LOCK) {
            engine = sCurrent;
            sCurrent = null;
        }
        if (engine != null) {
            engine.mHandler = null;
            engine.logoutRoom();
        }
    }

    /** Test helper: empties every room and forgets the current engine, with no callbacks. */
    public static void resetAll() {
        synchronized (LOCK) {
            for (List<ZegoExpressEngine> engines : ROOMS.values()) {
                for (ZegoExpressEngine e : engines) {
                    e.mRoomID = null;
                    e.mPublishingStreamID = null;
                    e.mPlayingStreams.clear();
                }
            }
            ROOMS.clear();
            sCurrent = null;
        }
    }

    /** The engines logged in to a room, in login order. */
    public static List<ZegoExpressEngine> getRoomEngines(String roomID) {
        synchronized (LOCK) {
            List<ZegoExpressEngine> engines = ROOMS.get(roomID);
            return engines == null ? Collections.emptyList() : new ArrayList<>(engines);
        }
    }

    /** The streams published in a room. */
    public static List<ZegoStream> getRoomStreams(String roomID) {
        synchronized (LOCK) {
            return streamsOf(roomID, null);
        }
    }

    public void setEventHandler(IZegoEventHandler eventHandler) {
        mHandler = eventHandler;
    }

    public IZegoEventHandler getEventHandler() {
        return mHandler;
    }

    public void loginRoom(String roomID, ZegoUser user) {
        synchronized (LOCK) {
            if (mRoomID != null) {
                leave();
            }
            mRoomID = roomID;
            mUser = user;
            List<ZegoExpressEngine> engines = ROOMS.get(roomID);
            if (engines == null) {
                engines = new ArrayList<>();
                ROOMS.put(roomID, engines);
            }
            engines.add(this);

            post(this, roomID, false, h -> h.onRoomStateUpdate(roomID, ZegoRoomState.CONNECTED, 0,
                    null));
            ArrayList<ZegoUser> me = new ArrayList<>(Collections.singletonList(user));
            ArrayList<ZegoUser> others = new ArrayList<>();
            for (ZegoExpressEngine e : engines) {
                if (e != this) {
                    others.add(e.mUser);
                    post(e, roomID, false, h -> h.onRoomUserUpdate(roomID, ZegoUpdateType.ADD, me));
                }
            }
            if (!others.isEmpty()) {
                post(this, roomID, false, h -> h.onRoomUserUpdate(roomID, ZegoUpdateType.ADD,
                        others));
            }
            postUserCount(roomID, engines.size());
            ArrayList<ZegoStream> existing = streamsOf(roomID, this);
            if (!existing.isEmpty()) {
                post(this, roomID, false, h -> h.onRoomStreamUpdate(roomID, ZegoUpdateType.ADD,
                        existing, null));
            }
            if (mPublishingStreamID != null) {
                announce(ZegoUpdateType.ADD, mPublishingStreamID);
            }
        }
    }

    public void logoutRoom(String roomID) {
        synchronized (LOCK) {
            if (mRoomID != null && mRoomID.equals(roomID)) {
                leave();
            }
        }
    }

    public void logoutRoom() {
        synchronized (LOCK) {
            if (mRoomID != null) {
                leave();
            }
        }
    }

    public void startPublishingStream(String streamID) {
        synchronized (LOCK) {
            if (streamID.equals(mPublishingStreamID)) {
                return;
            }
            if (mPublishingStreamID != null && mRoomID != null) {
                announce(ZegoUpdateType.DELETE, mPublishingStreamID);
            }
            mPublishingStreamID = streamID;
            if (mRoomID != null) {
                announce(ZegoUpdateType.ADD, streamID);
            }
        }
    }

    public void stopPublishingStream() {
        synchronized (LOCK) {
            if (mPublishingStreamID != null && mRoomID != null) {
                announce(ZegoUpdateType.DELETE, mPublishingStreamID);
            }
            mPublishingStreamID = null;
        }
    }

    public void startPlayingStream(String streamID) {
        synchronized (LOCK) {
            mPlayingStreams.add(streamID);
        }
    }

    public void stopPlayingStream(String streamID) {
        synchronized (LOCK) {
            mPlayingStreams.remove(streamID);
        }
    }

    public void muteMicrophone(boolean mute) {
        mMicrophoneMuted = mute;
    }

    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

    public void setBuiltInSpeakerOn(boolean enable) {
        mSpeakerOn = enable;
    }

    public boolean isBuiltInSpeakerOn() {
        return mSpeakerOn;
    }

    public String getRoomID() {
        synchronized (LOCK) {
            return mRoomID;
        }
    }

    public ZegoUser getUser() {
        return mUser;
    }

    public String getPublishingStreamID() {
        synchronized (LOCK) {
            return mPublishingStreamID;
        }
    }

    public List<String> getPlayingStreamIDs() {
        synchronized (LOCK) {
            return new ArrayList<>(mPlayingStreams);
        }
    }

    public ZegoScenario getScenario() {
        return mScenario;
    }

    public Application getApplication() {
        return mApplication;
    }

    // ---- registry internals; callers hold LOCK ----

    private void leave() {
        String roomID = mRoomID;
        if (mPublishingStreamID != null) {
            announce(ZegoUpdateType.DELETE, mPublishingStreamID);
            mPublishingStreamID = null;
        }
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines != null) {
            engines.remove(this);
            ArrayList<ZegoUser> me = new ArrayList<>(Collections.singletonList(mUser));
            for (ZegoExpressEngine e : engines) {
                post(e, roomID, false, h -> h.onRoomUserUpdate(roomID, ZegoUpdateType.DELETE, me));
            }
            postUserCount(roomID, engines.size());
            if (engines.isEmpty()) {
                ROOMS.remove(roomID);
            }
        }
        mRoomID = null;
        mPlayingStreams.clear();
        post(this, roomID, true, h -> h.onRoomStateUpdate(roomID, ZegoRoomState.DISCONNECTED, 0,
                null));
    }

    /** Tells the other engines in this engine's room that its stream came or went. */
    private void announce(ZegoUpdateType type, String streamID) {
        String roomID = mRoomID;
        ArrayList<ZegoStream> list = new ArrayList<>(Collections.singletonList(
                new ZegoStream(mUser, streamID)));
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines == null) {
            return;
        }
        for (ZegoExpressEngine e : engines) {
            if (e != this) {
                post(e, roomID, false, h -> h.onRoomStreamUpdate(roomID, type,
                        new ArrayList<>(list), null));
            }
        }
    }

    private void postUserCount(String roomID, int count) {
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines == null) {
            return;
        }
        for (ZegoExpressEngine e : engines) {
            post(e, roomID, false, h -> h.onRoomOnlineUserCountUpdate(roomID, count));
        }
    }

    private static ArrayList<ZegoStream> streamsOf(String roomID, ZegoExpressEngine except) {
        ArrayList<ZegoStream> streams = new ArrayList<>();
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines != null) {
            for (ZegoExpressEngine e : engines) {
                if (e != except && e.mPublishingStreamID != null) {
                    streams.add(new ZegoStream(e.mUser, e.mPublishingStreamID));
                }
            }
        }
        return streams;
    }

    private interface Event {
        void deliver(IZegoEventHandler handler);
    }

    /**
     * Posts an event for one engine to the main looper. Unless it is a leave event, it is dropped
     * if the engine has left that room by then; the handler is read at delivery time.
     */
    private static void post(ZegoExpressEngine target, String roomID, boolean evenIfLeft,
                             Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (LOCK) {
                if (!evenIfLeft && !roomID.equals(target.mRoomID)) {
                    return;
                }
            }
            IZegoEventHandler handler = target.mHandler;
            if (handler != null) {
                event.deliver(handler);
            }
        });
    }
}
