/*
 * Starts the app the way Android would, for tests. It clears the native call log and every
 * listener's static self-typed field, registers the billing service for the store's bind intent,
 * then runs the loading activity and builds AppActivity from the intent that activity fires. idle
 * drains the main looper. await repeats idle and a condition check, so that posted work and
 * background results can land between checks. Call launch before touching any listener, or a
 * listener still held from the previous test keeps its state.
 */
package org.cocos2dx.cpp;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches the app as Android does and runs the main looper for the tests. */
public final class TestApp {
    /**
     * These classes have their static self-typed fields nulled by launch; a listener missing from
     * this list carries its old instance into the next test.
     */
    private static final Class<?>[] LISTENERS = {FacebookAppLifecycleListener.class, FuseAppLifecycleListener.class,
            InAppsLifecycleListener.class, NotificationLifecycleListener.class, TermsSDKLifecycleListener.class,
            PlayGamesLifecycleListener.class, CloudSaveLifecycleListener.class, ShareAppLifecycleListener.class,
            FlurryAppLifecycleListener.class, MATAppLifecycleListener.class};

    public static ActivityController<AppActivity> launch() throws Exception {
        Natives.reset();
        for (Class<?> listener : LISTENERS) {
            for (Field field : listener.getDeclaredFields()) {
                // Only static fields whose declared type is exactly the listener class are
                // cleared, so the listener's other statics stay as they are; setAccessible allows
                // private fields to be written.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == listener) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The store's billing service, as the device would serve it for the app's bind intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));

        // The loader must finish and start AppActivity, and its started intent is reused, so the
        // game activity is built from exactly what the loader sent.
        OBBLoadingActivity loader = Robolectric.buildActivity(OBBLoadingActivity.class).setup().get();
        Intent game = shadowOf(loader).getNextStartedActivity();
        assertTrue(loader.isFinishing());
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, game).setup();
        // Handles the work the game posted while starting, so callers get an app whose startup
        // messages are already processed.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true as soon as the condition holds, sleeping 10 ms between polls; after 5000 ms it
     * idles once more and returns a final check, so work that finishes right at the deadline still
     * counts.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        idle();
        return condition.call();
    }
}
