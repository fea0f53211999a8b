// Stand-in for the Facebook SDK's FacebookSdk: initialisation, which app events and dialogs need first.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
