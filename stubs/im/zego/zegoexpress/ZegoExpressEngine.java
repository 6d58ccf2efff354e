// Plain stand-in written for this app (the voice engine is not rebuilt, no audio is sent): an
// in-process room registry. loginRoom reports CONNECTED to the engine's own handler; a stream
// that one engine publishes in a room is reported as ADD to the other engines in that room (and
// to engines that log in later), and its stopPublishingStream / logoutRoom as DELETE; each
// login and logout reports the room's user count. Mute and speaker are only recorded; playing
// a stream does nothing. Every callback is posted to the main looper, dropped if the engine
// has left that room by then, and goes to the handler set at delivery time. createEngine
// returns a new engine each call, so a test can put a second engine in the same room.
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
import java.util.List;
import java.util.Map;

public class ZegoExpressEngine {

    private static final Object LOCK = new Object();
    /** roomID -> engines logged in there, in login order. */
    private static final Map<String, List<ZegoExpressEngine>> ROOMS = new LinkedHashMap<>();

    private volatile IZegoEventHandler mHandler;
    private String mRoomID;
    private String mPublishingStreamID;
    private boolean mMicrophoneMuted;
    private boolean mSpeakerOn = true;

    private ZegoExpressEngine(IZegoEventHandler eventHandler) {
        mHandler = eventHandler;
    }

    /** A new engine; the app ID, sign, test flag, scenario and application are not used. */
    public static ZegoExpressEngine createEngine(long appID, String appSign, boolean isTestEnv,
                                                 ZegoScenario scenario, Application application,
                                                 IZegoEventHandler eventHandler) {
        return new ZegoExpressEngine(eventHandler);
    }

    /** Test helper: empties every room, with no callbacks. */
    public static void resetAll() {
        synchronized (LOCK) {
            for (List<ZegoExpressEngine> engines : ROOMS.values()) {
                for (ZegoExpressEngine e : engines) {
                    e.mRoomID = null;
                    e.mPublishingStreamID = null;
                }
            }
            ROOMS.clear();
        }
    }

    /** The engines logged in to a room, in login order. */
    public static List<ZegoExpressEngine> getRoomEngines(String roomID) {
        synchronized (LOCK) {
            List<ZegoExpressEngine> engines = ROOMS.get(roomID);
            return engines == null ? Collections.emptyList() : new ArrayList<>(engines);
        }
    }

    public void setEventHandler(IZegoEventHandler eventHandler) {
        mHandler = eventHandler;
    }

    /** The user is not kept: no callback the app handles names users. */
    public void loginRoom(String roomID, ZegoUser user) {
        synchronized (LOCK) {
            if (mRoomID != null) {
                leave();
            }
            mRoomID = roomID;
            List<ZegoExpressEngine> engines = ROOMS.get(roomID);
            if (engines == null) {
                engines = new ArrayList<>();
                ROOMS.put(roomID, engines);
            }
            engines.add(this);

            post(this, roomID, h -> h.onRoomStateUpdate(roomID, ZegoRoomState.CONNECTED, 0, null));
            postUserCount(roomID, engines.size());
            ArrayList<ZegoStream> existing = streamsOf(roomID, this);
            if (!existing.isEmpty()) {
                post(this, roomID, h -> h.onRoomStreamUpdate(roomID, ZegoUpdateType.ADD,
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

    public void startPlayingStream(String streamID) {
    }

    public void stopPlayingStream(String streamID) {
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
            postUserCount(roomID, engines.size());
            if (engines.isEmpty()) {
                ROOMS.remove(roomID);
            }
        }
        mRoomID = null;
    }

    /** Tells the other engines in this engine's room that its stream came or went. */
    private void announce(ZegoUpdateType type, String streamID) {
        String roomID = mRoomID;
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines == null) {
            return;
        }
        for (ZegoExpressEngine e : engines) {
            if (e != this) {
                post(e, roomID, h -> h.onRoomStreamUpdate(roomID, type,
                        new ArrayList<>(Collections.singletonList(new ZegoStream(streamID))), null));
            }
        }
    }

    private void postUserCount(String roomID, int count) {
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines == null) {
            return;
        }
        for (ZegoExpressEngine e : engines) {
            post(e, roomID, h -> h.onRoomOnlineUserCountUpdate(roomID, count));
        }
    }

    private static ArrayList<ZegoStream> streamsOf(String roomID, ZegoExpressEngine except) {
        ArrayList<ZegoStream> streams = new ArrayList<>();
        List<ZegoExpressEngine> engines = ROOMS.get(roomID);
        if (engines != null) {
            for (ZegoExpressEngine e : engines) {
                if (e != except && e.mPublishingStreamID != null) {
                    streams.add(new ZegoStream(e.mPublishingStreamID));
                }
            }
        }
        return streams;
    }

    private interface Event {
        void deliver(IZegoEventHandler handler);
    }

    /**
     * Posts an event for one engine to the main looper. It is dropped if the engine has left
     * that room by then; the handler is read at delivery time.
     */
    private static void post(ZegoExpressEngine target, String roomID, Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (LOCK) {
                if (!roomID.equals(target.mRoomID)) {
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
