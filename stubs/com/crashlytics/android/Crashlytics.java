// Stand-in for the Crashlytics crash-report service: logs the non-fatal it would send.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal reported", throwable);
    }
}
