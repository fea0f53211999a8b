// Stand-in for the Fuse ad SDK's FuseSDK: a session with no ads on hand; registrations recorded and logged.
package com.fusepowered;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fusepowered.util.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FuseSDK {
    private static final String TAG = "FuseSDK";
    /** null until a session starts, then "running", "paused" or "ended". */
    public static String state;
    /** The game configuration: empty unless a test fills it. */
    public static final HashMap<String, String> config = new HashMap<>();
    /** What was registered while a session was on, in order. */
    public static final List<String> registered = new ArrayList<>();
    private static FuseSDKListener listener;
    private static Context context;

    public static void reset() {
        state = null;
        config.clear();
        registered.clear();
        listener = null;
        context = null;
    }

    public static void startSession(String key, Activity activity, FuseSDKListener l, HashMap<String, String> options) {
        listener = l;
        context = activity.getApplicationContext();
        FuseError error = key == null || key.isEmpty() ? FuseError.INVALID_KEY : connected() ? null : FuseError.NOT_CONNECTED;
        if (error != null) {
            if (l != null) l.sessionLoginError(error);
            return;
        }
        state = "running";
        if (l != null) {
            l.sessionStartReceived();
            l.gameConfigurationReceived();
        }
    }

    public static void pauseSession() {
        state = "paused";
    }

    public static void resumeSession(Activity activity) {
        context = activity.getApplicationContext();
        state = "running";
    }

    public static void endSession() {
        state = "ended";
        listener = null;
    }

    /**
     * Always false here, so no zone ever has an ad, while the SDK answers from ads it has fetched
     * for the zone.
     */
    public static boolean isAdAvailableForZoneID(String zoneID) {
        return false;
    }

    public static void preloadAdForZoneID(String zoneID) {
        if (listener != null) listener.adAvailabilityResponse(false, 0);
    }

    /**
     * Always reports a failed display, so no ad is ever shown.
     */
    public static void showAdForZoneID(String zoneID, HashMap<String, String> options) {
        if (listener != null) listener.adFailedToDisplay();
    }

    public static boolean connected() {
        if (context == null) return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getGameConfigurationValue(String key) {
        return config.get(key);
    }

    public static HashMap<String, String> getGameConfiguration() {
        return new HashMap<>(config);
    }

    /**
     * A fixed string, not a real version number.
     */
    public static String libraryVersion() {
        return "stand-in";
    }

    /** Records and logs what is registered while a session is on; answers whether it was recorded. */
    public static boolean record(Object what) {
        boolean on = "running".equals(state) || "paused".equals(state);
        if (on) registered.add(what.toString());
        Log.v(TAG, (on ? "recorded " : "no session, dropped ") + what);
        return on;
    }

    public static boolean registerCurrency(int type, int balance) {
        return record("currency " + type + " " + balance);
    }

    public static boolean registerCustomEvent(int eventNumber, int value) {
        return record("custom " + eventNumber + " " + value);
    }

    public static boolean registerCustomEvent(int eventNumber, String value) {
        return record("custom " + eventNumber + " " + value);
    }

    public static void registerLevel(int level) {
        record("level " + level);
    }

    /** Purchases are recorded but never verified: no billing check passes here. */
    public static void registerInAppPurchase(VerifiedPurchase purchase) {
        record(purchase);
        // The listener always hears verified 0, with the order ID given as both transaction IDs.
        if (listener != null) listener.purchaseVerification(0, purchase.orderId, purchase.orderId);
    }
}
