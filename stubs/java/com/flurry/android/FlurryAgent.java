package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics library: nothing leaves the device. It keeps the open session
 * and every event sent, in order, and logs each one, so tests can read what was tracked.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** One event as it was sent. */
    public static final class Event {

        public final String name;

        /** A copy of the parameters; empty for an event sent without any. */
        public final Map<String, String> params;

        /** False when the event was sent while no session was open. */
        public final boolean inSession;

        Event(String name, Map<String, String> params, boolean inSession) {
            this.name = name;
            this.params = Collections.unmodifiableMap(params);
            this.inSession = inSession;
        }

        @Override
        public String toString() {
            return name + (inSession ? "" : " (no session)") + " " + params;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    private static String apiKey;

    private static Context sessionContext;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessionContext = context;
        Log.d(TAG, "session started, key " + key);
    }

    /** Closes the session; a context other than the one that opened it is logged and ignored. */
    public static synchronized void onEndSession(Context context) {
        if (sessionContext == null || sessionContext != context) {
            Log.w(TAG, "onEndSession without a matching onStartSession");
            return;
        }
        sessionContext = null;
        apiKey = null;
        Log.d(TAG, "session ended");
    }

    /** An event with parameters. */
    public static void logEvent(String event, Map<String, String> params) {
        record(event, params == null ? new HashMap<String, String>()
                : new HashMap<String, String>(params));
    }

    /** An event without parameters. */
    public static void logEvent(String event) {
        record(event, new HashMap<String, String>());
    }

    private static synchronized void record(String name, Map<String, String> params) {
        Event e = new Event(name, params, sessionContext != null);
        events.add(e);
        if (e.inSession) {
            Log.d(TAG, "event " + e);
        } else {
            Log.w(TAG, "event " + e);
        }
    }

    /** The events sent since the last clear(), oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized boolean isSessionOpen() {
        return sessionContext != null;
    }

    /** The api key of the open session, or null. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    /** Forgets the events and closes any session. */
    public static synchronized void clear() {
        events.clear();
        sessionContext = null;
        apiKey = null;
    }
}
