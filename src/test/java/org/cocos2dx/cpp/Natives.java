/*
 * Robolectric shadows take the place of the listeners' native methods, so Java code that calls
 * into the game can run in JVM tests. Each void shadow appends a string to the shared calls log.
 * The few that return a value read static fields that a test sets beforehand. The list is
 * synchronized and the fields are volatile because the shadows may run on threads other than the
 * test's.
 */
package org.cocos2dx.cpp;

import org.cocos2dx.cpp.facebook.FacebookAppLifecycleListener;
import org.cocos2dx.cpp.fuse.FuseAppLifecycleListener;
import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The game's native side under test: records each native call and answers the few that return. */
public final class Natives {
    /**
     * Each entry is the method name followed by Arrays.deepToString of its arguments; tests match
     * an entry by prefix or by the whole string.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Answer to isSkuIDConsumable for every sku.
     */
    public static volatile boolean consumable;
    /**
     * Answer to getSaveFilename; null after reset.
     */
    public static volatile String saveFilename;
    /**
     * Returned by resolveConflicts whatever the paths are.
     */
    public static volatile int conflictChoice;
    /** Runs while the game chooses between conflicting saves, as other work may meanwhile. */
    public static volatile Runnable duringConflictChoice;

    /**
     * Puts every field back to its default so that one test's answers and calls don't carry into
     * the next.
     */
    public static void reset() {
        calls.clear();
        consumable = false;
        saveFilename = null;
        conflictChoice = 0;
        duringConflictChoice = null;
    }

    static void record(String name, Object... args) {
        // record("shareCallback", true) gives "shareCallback[true]", and a call with no arguments
        // gives "jniAdWillClose[]". A nested array such as friends {"a","b"} prints as
        // "fullyAuthenticated[n, i, [a, b]]".
        calls.add(name + Arrays.deepToString(args));
    }

    /**
     * These shadow methods are static because the methods they replace are; Robolectric matches
     * them by signature.
     */
    @Implements(FacebookAppLifecycleListener.class)
    public static class Facebook {
        @Implementation protected static void inviteFriendCallback(boolean result) { record("inviteFriendCallback", result); }
        @Implementation protected static void sessionStatusCallback(boolean open) { record("sessionStatusCallback", open); }
        @Implementation protected static void fullyAuthenticated(String name, String id, Object[] friends) {
            record("fullyAuthenticated", name, id, friends);
        }
    }

    @Implements(FuseAppLifecycleListener.class)
    public static class Fuse {
        @Implementation protected void jniPurchaseVerification(int verified, String id, String originalId) {
            record("jniPurchaseVerification", verified, id, originalId);
        }
        @Implementation protected void jniAdAvailabilityResponse(boolean available, int error) {
            record("jniAdAvailabilityResponse", available, error);
        }
        @Implementation protected void jniAdWillClose() { record("jniAdWillClose"); }
        @Implementation protected void jniAdFailedToDisplay() { record("jniAdFailedToDisplay"); }
        @Implementation protected void jniRewardedAdCompleteWithObject(String preRoll, String message, String item, int amount, int itemId) {
            record("jniRewardedAdCompleteWithObject", preRoll, message, item, amount, itemId);
        }
        @Implementation protected void jniSessionStartReceived() { record("jniSessionStartReceived"); }
        @Implementation protected void jniGameConfigurationReceived() { record("jniGameConfigurationReceived"); }
    }

    @Implements(InAppsLifecycleListener.class)
    public static class InApps {
        @Implementation protected void fillInProductDetails(String sku, String price, String currency) {
            record("fillInProductDetails", sku, price, currency);
        }
        @Implementation protected void initializeProductCallback(boolean success) { record("initializeProductCallback", success); }
        @Implementation protected boolean isSkuIDConsumable(String sku) { return consumable; }
        @Implementation protected void makePaymentCallback(boolean success, boolean restored, boolean fromBoard, String sku, String error) {
            record("makePaymentCallback", success, restored, fromBoard, sku, error);
        }
    }

    @Implements(TermsSDKLifecycleListener.class)
    public static class Terms {
        @Implementation protected void termsFinishedCallback(boolean allowed) { record("termsFinishedCallback", allowed); }
    }

    @Implements(CloudSaveLifecycleListener.class)
    public static class CloudSave {
        @Implementation protected void syncCloudCallback() { record("syncCloudCallback"); }
        @Implementation protected String getSaveFilename() { return saveFilename; }
        /**
         * The paths are ignored. The hook runs before the answer, so a test can make other work
         * happen while the choice is pending.
         */
        @Implementation protected int resolveConflicts(Object[] paths) {
            if (duringConflictChoice != null) {
                duringConflictChoice.run();
            }
            return conflictChoice;
        }
    }

    @Implements(ShareAppLifecycleListener.class)
    public static class Share {
        @Implementation protected static void shareCallback(boolean shared) { record("shareCallback", shared); }
    }
}
