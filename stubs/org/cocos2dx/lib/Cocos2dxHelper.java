// Stand-in for the cocos2d-x engine's helper: the writable path is the app's files directory.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {

    private static Context sContext;

    static void init(Activity activity) {
        sContext = activity.getApplicationContext();
    }

    public static String getCocos2dxWritablePath() {
        return sContext.getFilesDir().getAbsolutePath();
    }
}
