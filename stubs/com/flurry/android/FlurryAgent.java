// Stand-in for the Flurry analytics SDK (the served one lacks these calls): keeps the session, logs events.
package com.flurry.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean sSessionActive;

    /** Given the activity in front, init starts its session too. */
    public static synchronized void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
        if (context instanceof Activity) {
            onStartSession(context, apiKey);
        }
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sSessionActive = true;
        Log.i(TAG, "session start");
    }

    public static synchronized void onEndSession(Context context) {
        sSessionActive = false;
        Log.i(TAG, "session end");
    }

    public static synchronized boolean isSessionActive() {
        return sSessionActive;
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
