/*
 * Checks FuseAppLifecycleListener's session handling against FuseSDK, whose static state, config
 * and registered list the tests read directly. setUp resets FuseSDK and launches the app. start
 * requests a session with key "key" and waits for the native session-start call. Most tests call
 * start first, since registrations fail before a session exists. awaitCall polls the native call
 * log through TestApp.await and names the missing call when it times out.
 */
package org.cocos2dx.cpp.fuse;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fusepowered.FuseSDK;
import com.fusepowered.RewardedInfo;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() throws Exception {
        FuseSDK.reset();
        controller = TestApp.launch();
    }

    private static void awaitCall(final String call) throws Exception {
        assertTrue(call, TestApp.await(() -> Natives.calls.contains(call)));
    }

    private static void start() throws Exception {
        FuseAppLifecycleListener.startSession("key");
        awaitCall("jniSessionStartReceived[]");
    }

    @Test
    public void sessionStartsAndFollowsTheActivityOnlyWhileStarted() throws Exception {
        // Pause and resume before any session leave FuseSDK.state null, so lifecycle events only
        // reach the SDK once a session has started.
        controller.pause().resume();
        assertNull(FuseSDK.state);
        start();
        awaitCall("jniGameConfigurationReceived[]");
        controller.pause();
        assertEquals("paused", FuseSDK.state);
        controller.resume();
        assertEquals("running", FuseSDK.state);
        // Destroying the activity ends the session; building a second AppActivity then leaves the
        // state at "ended".
        controller.pause().stop().destroy();
        // A new game activity does not resume the ended session.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("ended", FuseSDK.state);
    }

    @Test
    public void loginErrorLeavesTheSessionNotStarted() throws Exception {
        // An empty key yields a login error: no native call, no state change on pause, only a log
        // line under "FuseWrapper".
        FuseAppLifecycleListener.startSession("");
        TestApp.idle();
        controller.pause();
        assertNull(FuseSDK.state);
        assertEquals("[]", Natives.calls.toString());
        assertTrue(ShadowLog.getLogsForTag("FuseWrapper").stream()
                .anyMatch(log -> log.msg.equals("FuseSDK.sessionLoginError INVALID_KEY")));
    }

    @Test
    public void adsAnswerThatNoneIsOnHand() throws Exception {
        start();
        // No ad is ever available here: the availability check returns false, preload answers
        // false with 0, and show reports a display failure.
        assertFalse(FuseAppLifecycleListener.isAdAvailableForZoneID("zone"));
        FuseAppLifecycleListener.preloadAdForZoneID("zone");
        awaitCall("jniAdAvailabilityResponse[false, 0]");
        FuseAppLifecycleListener.showAd("zone");
        awaitCall("jniAdFailedToDisplay[]");

        // SDK callbacks are forwarded to native code; the reward fields arrive in this order:
        // pre-roll message, reward message, item, amount, item id.
        FuseAppLifecycleListener.getInstance().adWillClose();
        awaitCall("jniAdWillClose[]");
        RewardedInfo reward = new RewardedInfo();
        reward.preRollMessage = "watch";
        reward.rewardMessage = "thanks";
        reward.rewardItem = "gems";
        reward.rewardAmount = 5;
        reward.rewardItemId = 2;
        FuseAppLifecycleListener.getInstance().rewardedAdCompleteWithObject(reward);
        awaitCall("jniRewardedAdCompleteWithObject[watch, thanks, gems, 5, 2]");
    }

    @Test
    public void configAndState() throws Exception {
        start();
        // getConfigValue reads FuseSDK.config at call time, so a value added after start is
        // returned; an unknown key gives null.
        FuseSDK.config.put("speed", "3");
        assertEquals("3", FuseAppLifecycleListener.getConfigValue("speed"));
        assertNull(FuseAppLifecycleListener.getConfigValue("none"));
        ShadowLog.clear();
        FuseAppLifecycleListener.printConfigValues();
        // Index 1 is the first key/value line, since printConfigValues logs another line before
        // its entries.
        assertEquals("  Key:speed Value:3", ShadowLog.getLogsForTag("FuseWrapper").get(1).msg);
        assertEquals(FuseSDK.libraryVersion(), FuseAppLifecycleListener.getFuseboxxLibraryVersion());

        assertTrue(FuseAppLifecycleListener.hasInternetConnection());
        // Removing the active network flips hasInternetConnection to false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(FuseAppLifecycleListener.hasInternetConnection());
    }

    @Test
    public void registrationsReachTheSessionAndPurchasesStayUnverified() throws Exception {
        // Before start, registerCurrency returns false; after start, the same call returns true.
        assertFalse(FuseAppLifecycleListener.registerCurrency(1, 5));
        start();
        assertTrue(FuseAppLifecycleListener.registerCurrency(1, 5));
        HashMap<String, Number> extra = new HashMap<>();
        extra.put("stars", 3);
        FuseAppLifecycleListener.registerEvent("win", "level", "4", extra);
        assertTrue(FuseAppLifecycleListener.registerCustomFuseboxxEvent(2, 7));
        assertTrue(FuseAppLifecycleListener.registerCustomFuseboxxEvent(2, "gold"));
        FuseAppLifecycleListener.registerLevel(4);
        FuseAppLifecycleListener.registerInAppPurchase(1, "token", "gems", "order1", 123L, "payload");
        // The purchase is reported to native code as verification 0 with the order id twice.
        // FuseSDK.registered lists every registration in call order, with the purchase recorded in
        // state 1.
        awaitCall("jniPurchaseVerification[0, order1, order1]");
        assertEquals(Arrays.asList("currency 1 5", "event win level=4 {stars=3}", "custom 2 7", "custom 2 gold",
                "level 4", "purchase gems order1 state 1"), FuseSDK.registered);
    }
}
