/*
 * Passes caught exceptions to the Crashlytics library for non-fatal crash reporting.
 */
package org.cocos2dx.cpp.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtils {
    public static void logException(Exception ex) {
        Crashlytics.logException(ex);
    }
}
