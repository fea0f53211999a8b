/*
 * Ties the game's plugin listeners to the activity lifecycle and runs the work they post on the
 * event bus. onCreate publishes the activity through the static field, builds a fixed list of
 * listener singletons, registers with the application's bus, and then calls each listener's
 * onCreate in list order. onStart, onResume and the result callbacks run super first and then the
 * listeners; onPause, onStop and onDestroy run the listeners first and super last. Bus events
 * reach the subscriber methods on the main thread. Actions get this activity on the UI thread, and
 * runnables go to the engine's GL thread.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.facebook.FacebookAppLifecycleListener;
import org.cocos2dx.cpp.fuse.FuseAppLifecycleListener;
import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.notifications.NotificationLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.cocos2dx.cpp.playgames.PlayGamesLifecycleListener;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It creates every listener, forwards its lifecycle to them, and runs the
 * work they post on the bus: with this activity on the UI thread, or on the engine's GL thread.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance's destroy never clears a newer one.
     */
    private static AppActivity sActivity;

    /**
     * Fixed-size list from Arrays.asList; its order is the order in which every callback reaches
     * the listeners.
     */
    private List<AppLifecycle> mListeners;

    /**
     * Work that needs the activity; it receives the subscribed AppActivity as its argument.
     */
    public interface ActivityEventAction {
        void run(Activity activity);
    }

    /**
     * Posted on the bus by code that has no activity reference; onRunWithActivity runs the action
     * on the UI thread.
     */
    public static class EventRunWithActivity {
        final ActivityEventAction mAction;

        public EventRunWithActivity(ActivityEventAction action) {
            mAction = action;
        }
    }

    /**
     * Posted on the bus to get a runnable onto the engine's GL thread through
     * onRunWithGLSurfaceView.
     */
    public static class EventRunWithGLSurfaceView {
        final Runnable mRunnable;

        public EventRunWithGLSurfaceView(Runnable runnable) {
            mRunnable = runnable;
        }
    }

    /**
     * Returns null before the first onCreate and after the current instance's onDestroy.
     */
    public static Activity jni_getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any listener is called, so anything reading jni_getActivity during a
        // listener's onCreate already finds this activity.
        sActivity = this;
        mListeners = Arrays.asList(
                FacebookAppLifecycleListener.getInstance(),
                FuseAppLifecycleListener.getInstance(),
                InAppsLifecycleListener.getInstance(),
                NotificationLifecycleListener.getInstance(),
                TermsSDKLifecycleListener.getInstance(),
                PlayGamesLifecycleListener.getInstance(),
                CloudSaveLifecycleListener.getInstance(),
                ShareAppLifecycleListener.getInstance(),
                FlurryAppLifecycleListener.getInstance(),
                MATAppLifecycleListener.getInstance());
        // Registered before the listeners' onCreate, so events they post on the main thread during
        // setup are already delivered here.
        PuzzleCraftApplication.getAppInstance().getEventBus().register(this);
        for (AppLifecycle listener : mListeners) {
            listener.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (AppLifecycle listener : mListeners) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AppLifecycle listener : mListeners) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Listeners see the pause before the engine's own onPause runs.
        for (AppLifecycle listener : mListeners) {
            listener.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (AppLifecycle listener : mListeners) {
            listener.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (AppLifecycle listener : mListeners) {
            listener.onDestroy(this);
        }
        // Unregistering after the listeners' onDestroy lets events posted there still arrive;
        // afterwards this activity no longer runs bus work.
        PuzzleCraftApplication.getAppInstance().getEventBus().unregister(this);
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener gets every result and must filter by requestCode itself.
        super.onActivityResult(requestCode, resultCode, data);
        for (AppLifecycle listener : mListeners) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (AppLifecycle listener : mListeners) {
            // Listeners get no activity argument here.
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Subscribe
    public void onRunWithActivity(final EventRunWithActivity event) {
        // Bus delivery is already on the main thread, so runOnUiThread runs the action at once,
        // inside the delivery.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the subscribed instance, not sActivity.
                event.mAction.run(AppActivity.this);
            }
        });
    }

    @Subscribe
    public void onRunWithGLSurfaceView(EventRunWithGLSurfaceView event) {
        // Queued for the GL thread and run later, not on the main thread.
        runOnGLThread(event.mRunnable);
    }
}
