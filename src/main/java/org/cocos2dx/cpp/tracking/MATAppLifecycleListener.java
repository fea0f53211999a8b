/*
 * Reports resumes, purchases and logins to MobileAppTracker. initializeMobileAppTracker posts an
 * action that creates the tracker from the activity's application context. Until that action runs,
 * mMobileAppTracker stays null, and onResume, logInAppPurchase and logServerLogin skip their work.
 * After initialization, every resume posts an action that sets the activity's referral sources and
 * measures a session. The tracker field is shared between the posted actions and the direct calls.
 */
package org.cocos2dx.cpp.tracking;

import android.app.Activity;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class MATAppLifecycleListener extends AppLifecycle
{
    private static MATAppLifecycleListener sInstance = null;
    private MobileAppTracker mMobileAppTracker = null;

    public static MATAppLifecycleListener getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MATAppLifecycleListener();
        }

        return sInstance;
    }

    @Override
    public void onResume(Activity activity)
    {
        super.onResume(activity);

        // The tracker is checked when the action is posted; resumes before initialization measure
        // nothing.
        if (mMobileAppTracker != null)
        {
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
            {
                @Override
                public void run(Activity activity)
                {
                    // Set referrer sources from activity
                    mMobileAppTracker.setReferralSources(activity);
                    mMobileAppTracker.measureSession();
                }
            }));
        }
    }

    public void initializeMobileAppTracker()
    {
        // Once the tracker exists, later calls do nothing.
        if (mMobileAppTracker == null)
        {
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
            {
                @Override
                public void run(Activity activity)
                {
                    mMobileAppTracker = MobileAppTracker.init(
                            activity.getApplicationContext(),
                            "YOUR_MAT_ADVERTISER_ID",
                            "YOUR_MAT_CONVERSION_KEY");
                }
            }));
        }
    }

    public void logInAppPurchase(InAppsLifecycleListener.InAppData inAppData, String purchaseToken)
    {
        // Runs on the caller's thread without posting. A null inAppData, or a tracker not yet
        // created, logs nothing.
        if (mMobileAppTracker != null && inAppData != null)
        {
            // A single item of quantity 1 is built, and its unit price, its revenue and the event
            // revenue all use mPrice; for example, a price of 0.99 gives 0.99 in each. The
            // purchase token is sent as the advertiser reference ID.
            MATEventItem eventItem = new MATEventItem(inAppData.mSkuID)
                    .withUnitPrice(inAppData.mPrice)
                    .withQuantity(1)
                    .withRevenue(inAppData.mPrice);
            ArrayList<MATEventItem> eventItemArray = new ArrayList<MATEventItem>();
            eventItemArray.add(eventItem);
            mMobileAppTracker.measureEvent((new MATEvent("purchase")).withEventItems(eventItemArray)
                    .withRevenue(inAppData.mPrice)
                    .withCurrencyCode(inAppData.mCurrencyCode)
                    .withAdvertiserRefId(purchaseToken));
        }
    }

    public void logServerLogin(final String userID, final String fbID)
    {
        // Unlike logInAppPurchase, the tracker is checked when the posted action runs, not when it
        // is posted.
        PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
        {
            @Override
            public void run(Activity activity)
            {
                if (mMobileAppTracker != null)
                {
                    // The login event is measured before the user and Facebook IDs are set on the
                    // tracker.
                    mMobileAppTracker.measureEvent("login");
                    mMobileAppTracker.setUserId(userID);
                    mMobileAppTracker.setFacebookUserId(fbID);
                }
            }
        }));
    }

    /**
     * Returns the shared instance, or null if getInstance has not yet been called.
     */
    public static Object getJniInstance()
    {
        return sInstance;
    }
}
