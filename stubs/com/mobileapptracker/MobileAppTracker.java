// Stand-in for the MAT tracking SDK (not served): logs what it would send, sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    static final String TAG = "MobileAppTracker";
    private static MobileAppTracker sInstance;

    /**
     * The conversion key is ignored in this stub, unlike the SDK, which uses it for the requests
     * it sends.
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId,
                                                     String conversionKey) {
        if (sInstance == null) {
            sInstance = new MobileAppTracker();
            Log.i(TAG, "init " + context.getPackageName() + " advertiser " + advertiserId);
        }
        return sInstance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public static synchronized void reset() {
        sInstance = null;
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "referrer " + activity.getCallingPackage() + " " + activity.getIntent().getData());
    }

    /**
     * Only logs here, unlike the SDK, which sends a session request to its measurement servers.
     */
    public void measureSession() {
        Log.i(TAG, "session");
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public void measureEvent(MATEvent event) {
        Log.i(TAG, "event " + event);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "userId " + userId);
    }

    public void setFacebookUserId(String facebookUserId) {
        Log.i(TAG, "facebookUserId " + facebookUserId);
    }
}
