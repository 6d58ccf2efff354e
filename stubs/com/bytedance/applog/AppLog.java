// Plain stand-in written for this app (analytics are not sent anywhere): init and events are
// logged to logcat and kept in memory, where tests can read them (getEvents, clearEvents).
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppLog {

    private static final String TAG = "AppLogStandIn";

    /** One recorded event: its name and parameters (a copy, may be null). */
    public static final class Event {
        public final String name;
        public final JSONObject params;
        public final long time;

        Event(String name, JSONObject params) {
            this.name = name;
            this.params = params;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return name + (params == null ? "" : " " + params);
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();
    private static InitConfig sConfig;
    private static Context sContext;

    public static void init(Context context, InitConfig config) {
        synchronized (EVENTS) {
            sContext = context.getApplicationContext();
            sConfig = config;
        }
        Log.i(TAG, "init aid=" + config.getAid() + " channel=" + config.getChannel());
    }

    public static void onEventV3(String event, JSONObject params) {
        JSONObject copy = null;
        if (params != null) {
            try {
                copy = new JSONObject(params.toString());
            } catch (Exception e) {
                copy = params;
            }
        }
        synchronized (EVENTS) {
            EVENTS.add(new Event(event, copy));
        }
        Log.d(TAG, event + (params == null ? "" : " " + params));
    }

    public static void onEventV3(String event) {
        onEventV3(event, null);
    }

    public static boolean isInitialized() {
        synchronized (EVENTS) {
            return sConfig != null;
        }
    }

    public static InitConfig getInitConfig() {
        synchronized (EVENTS) {
            return sConfig;
        }
    }

    /** A copy of every event recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** The recorded events with this name. */
    public static List<Event> getEvents(String name) {
        List<Event> result = new ArrayList<>();
        synchronized (EVENTS) {
            for (Event e : EVENTS) {
                if (e.name.equals(name)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    public static void clearEvents() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
