// Stand-in for the cocos2d-x engine's activity: no renderer; its GL-thread queue runs on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler mGLThread = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    /** Queues the runnable for the engine's GL thread; queued runnables run in order. */
    public void runOnGLThread(Runnable runnable) {
        mGLThread.post(runnable);
    }
}
