// Stand-in for the Facebook SDK's AppEventsLogger: logs app activation and deactivation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public class AppEventsLogger {

    public static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        log("activateApp", context);
    }

    public static void deactivateApp(Context context) {
        log("deactivateApp", context);
    }

    private static void log(String event, Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("sdkInitialize has not been called");
        }
        // Writes only to logcat; the SDK sends these events to Facebook.
        Log.i(TAG, event + " " + context.getPackageName());
    }
}
