/*
 * Exercises InAppsLifecycleListener's product lookup, purchase, consume and restore flows against
 * InAppBillingService. The billing service is bound during launch, and setUp stocks it with "gems"
 * and "pack". buy starts a payment, checks its request code and sends the result of
 * InAppBillingService.pay back through onActivityResult. restored clears the native log, runs a
 * restore and returns what it reported. Tests that set Natives.consumable expect owned purchases
 * to be consumed rather than kept.
 */
package org.cocos2dx.cpp.inapps;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.flurry.android.FlurryAgent;
import com.mobileapptracker.MobileAppTracker;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.TestApp;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppsTest {
    private AppActivity activity;
    private InAppsLifecycleListener inApps;

    @Before
    public void setUp() throws Exception {
        InAppBillingService.reset();
        MobileAppTracker.reset();
        // Ends any Flurry session a previous test left open, as the billing service and
        // MobileAppTracker are reset.
        FlurryAgent.onEndSession(null);
        activity = TestApp.launch().get();
        inApps = InAppsLifecycleListener.getInstance();
        InAppBillingService.addProduct("gems", "$0.99", "USD", 990000);
        InAppBillingService.addProduct("pack", "2,49 €", "EUR", 2490000);
    }

    /**
     * Returns false instead of failing, so callers wrap it in assertTrue.
     */
    private boolean saw(String call) throws Exception {
        return TestApp.await(() -> Natives.calls.contains(call));
    }

    private void buy(String sku) throws Exception {
        inApps.makePayment(sku);
        TestApp.idle();
        ShadowActivity shadow = shadowOf(activity);
        // 1001 is the request code the purchase was launched with, and the result is delivered
        // back under the same code.
        assertEquals(1001, shadow.getLastIntentSenderRequest().requestCode);
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, InAppBillingService.pay(sku));
        TestApp.idle();
    }

    private List<String> restored() throws Exception {
        Natives.calls.clear();
        inApps.restorePurchases();
        TestApp.idle();
        return new ArrayList<String>(Natives.calls);
    }

    /**
     * Message of the newest log entry for the tag; this throws if the tag has no entries.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void productsAreFilledInThenOwnedOnesRestored() throws Exception {
        // "pack" is paid for before products load, so it is already owned. updateSKUInfo fills in
        // details for the two stocked skus, skips "unknown", reports success, then restores the
        // owned pack.
        inApps.makePayment("pack");
        InAppBillingService.pay("pack");
        for (String sku : new String[] {"gems", "pack", "unknown"}) {
            inApps.addShopID(sku);
        }
        inApps.updateSKUInfo();
        assertTrue(saw("makePaymentCallback[true, true, false, pack, null]"));
        assertEquals("[fillInProductDetails[gems, $0.99, USD], fillInProductDetails[pack, 2,49 €, EUR], "
                + "initializeProductCallback[true], makePaymentCallback[true, true, false, pack, null]]",
                Natives.calls.toString());
    }

    @Test
    public void moreThanTwentySkusAllArriveAndDeinitializeDropsThem() throws Exception {
        // Registers 45 skus, more than twenty, each priced i + " $". All 45 must be filled in;
        // after deinitializeProducts no ids remain, so the next load reports false.
        for (int i = 0; i < 45; i++) {
            InAppBillingService.addProduct("sku" + i, i + " $", "USD", i * 1000000L);
            inApps.addShopID("sku" + i);
        }
        inApps.updateSKUInfo();
        assertTrue(saw("initializeProductCallback[true]"));
        for (int i = 0; i < 45; i++) {
            assertTrue("sku" + i, Natives.calls.contains("fillInProductDetails[sku" + i + ", " + i + " $, USD]"));
        }
        inApps.deinitializeProducts();
        Natives.calls.clear();
        inApps.updateSKUInfo();
        assertTrue(saw("initializeProductCallback[false]"));
    }

    @Test
    public void serviceNotBoundFailsProductsAndPayment() throws Exception {
        // With the service disconnected, both the product load and the payment fail at once, in
        // call order.
        inApps.onServiceDisconnected(null);
        inApps.addShopID("gems");
        inApps.updateSKUInfo();
        inApps.makePayment("gems");
        assertTrue(saw("makePaymentCallback[false, false, false, gems, null]"));
        assertEquals("[initializeProductCallback[false], makePaymentCallback[false, false, false, gems, null]]",
                Natives.calls.toString());
    }

    @Test
    public void consumablePurchaseIsReportedConsumedAndLogged() throws Exception {
        inApps.addShopID("gems");
        inApps.updateSKUInfo();
        assertTrue(saw("initializeProductCallback[true]"));
        FlurryAppLifecycleListener.getInstance().initializeFlurry();
        MATAppLifecycleListener.getInstance().initializeMobileAppTracker();
        TestApp.idle();
        // Flurry and MobileAppTracker are initialized first so the purchase is logged to both. The
        // consumed purchase leaves nothing to restore.
        Natives.consumable = true;
        buy("gems");
        assertTrue(saw("makePaymentCallback[true, false, false, gems, null]"));
        assertEquals("[]", restored().toString());
        assertEquals("event iap_any {id=gems}", lastLog("FlurryAgent"));
        String measured = lastLog("MobileAppTracker");
        // Revenue 0.99 USD with a 36-character hex-and-dash reference and one item line.
        assertTrue(measured, measured.matches("event purchase revenue=0.99 currency=USD ref=[-0-9a-f]{36} "
                + "items=\\[gems 1 x 0.99 = 0.99\\]"));
    }

    @Test
    public void cancelledOrStalePurchaseFails() throws Exception {
        inApps.makePayment("gems");
        TestApp.idle();
        // The purchase screen is started with the sku as an extra. Running that screen on its own
        // returns a result that is reported as a failure with no sku.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("gems", started.getStringExtra("sku"));
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, started).setup().get());
        shadowOf(activity).callOnActivityResult(1001, screen.getResultCode(), screen.getResultIntent());
        assertTrue(saw("makePaymentCallback[false, false, false, null, null]"));

        // The result of an earlier purchase arrives after a newer one was asked for: its payload is stale.
        Natives.calls.clear();
        inApps.makePayment("gems");
        inApps.makePayment("pack");
        TestApp.idle();
        // The "gems" result arrives after "pack" was requested, so its payload no longer matches
        // and the purchase fails.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, InAppBillingService.pay("gems"));
        assertTrue(saw("makePaymentCallback[false, false, false, null, null]"));
    }

    @Test
    public void alreadyOwnedSucceedsUnlessConsumableWhichIsConsumed() throws Exception {
        buy("gems");
        assertTrue(saw("makePaymentCallback[true, false, false, gems, null]"));
        Natives.calls.clear();
        // Asking again for an owned non-consumable succeeds without a screen. Once
        // Natives.consumable is set, the same request fails, and a later restore reports nothing.
        inApps.makePayment("gems");
        assertTrue(saw("makePaymentCallback[true, false, false, gems, null]"));
        Natives.calls.clear();
        Natives.consumable = true;
        inApps.makePayment("gems");
        assertTrue(saw("makePaymentCallback[false, false, false, gems, null]"));
        assertEquals("[]", restored().toString());
    }

    @Test
    public void restoreConsumesConsumablesFirst() throws Exception {
        buy("gems");
        Natives.consumable = true;
        // The first restore reports the owned purchase with its second flag true; the second
        // restore reports nothing, so the purchase is not restored twice.
        assertEquals("[makePaymentCallback[true, true, false, gems, null]]", restored().toString());
        assertEquals("[]", restored().toString());
    }
}
