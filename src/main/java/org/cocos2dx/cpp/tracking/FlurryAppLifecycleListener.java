/*
 * Starts and ends Flurry analytics sessions as activities start and stop, and holds session starts
 * back until Flurry is initialized. onStart queues its session-start action in mLateActivityEvents
 * when Flurry is not yet enabled or a session is already active. initializeFlurry enables the flag
 * once, then, on the activity, initializes Flurry. If a session is active afterwards, it re-posts
 * every queued action and clears the queue. Every activity-bound call travels through the app
 * event bus as an EventRunWithActivity.
 */
package org.cocos2dx.cpp.tracking;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class FlurryAppLifecycleListener extends AppLifecycle
{
    private static FlurryAppLifecycleListener sInstance = null;
    /**
     * Set only by initializeFlurry; onStart and onStop consult it before touching sessions.
     */
    private boolean mFlurryEnabled = false;
    /**
     * Session-start actions waiting for initialization, in arrival order.
     */
    private List<AppActivity.ActivityEventAction> mLateActivityEvents = new ArrayList<AppActivity.ActivityEventAction>();

    private FlurryAppLifecycleListener() { }

    public static FlurryAppLifecycleListener getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new FlurryAppLifecycleListener();
        }

        return sInstance;
    }

    @Override
    public void onStart(Activity activity)
    {
        super.onStart(activity);
        AppActivity.ActivityEventAction sessionStartEvent = new AppActivity.ActivityEventAction()
        {
            @Override
            public void run(Activity activity)
            {
                FlurryAgent.onStartSession(activity.getApplicationContext(), "YOUR_FLURRY_API_KEY");
            }
        };

        // For example, an onStart before initializeFlurry queues the action, and so does an
        // onStart while a session is already running.
        if (mFlurryEnabled && FlurryAgent.isSessionActive() == false)
        {
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(sessionStartEvent));
        }
        else
        {
            mLateActivityEvents.add(sessionStartEvent);
        }
    }

    @Override
    public void onStop(Activity activity)
    {
        super.onStop(activity);

        // A session is ended only when Flurry is enabled and a session is active.
        if (mFlurryEnabled && FlurryAgent.isSessionActive())
        {
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
            {
                @Override
                public void run(Activity activity)
                {
                    FlurryAgent.onEndSession(activity.getApplicationContext());
                }
            }));
        }
    }

    public void initializeFlurry()
    {
        // Repeated calls do nothing. The flag is set before the posted action runs, so an onStart
        // in between posts its start directly.
        if (mFlurryEnabled == false)
        {
            mFlurryEnabled = true;
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
            {
                @Override
                public void run(Activity activity)
                {
                    FlurryAgent.init(activity, "YOUR_FLURRY_API_KEY");

                    // When no session is active after init, the queued actions stay queued.
                    if (FlurryAgent.isSessionActive())
                    {
                        for (final AppActivity.ActivityEventAction activityEventAction : mLateActivityEvents)
                        {
                            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(activityEventAction));
                        }

                        mLateActivityEvents.clear();
                    }
                }
            }));
        }
    }

    public void logInAppPurchase(String transactionID)
    {
        // The purchase is dropped unless a session is active; otherwise the transaction ID goes
        // under key "id" of the event "iap_any".
        if (FlurryAgent.isSessionActive())
        {
            HashMap<String, String> flurryMap = new HashMap<String, String>();
            flurryMap.put("id", transactionID);
            FlurryAgent.logEvent("iap_any", flurryMap);
        }
    }

    /**
     * Returns the shared instance, or null if getInstance has not yet been called.
     */
    public static Object getJniInstance()
    {
        return sInstance;
    }
}
