/*
 * Connects the game's native code to Google Play's in-app billing service (API version 3) through
 * the IInAppBillingService binder interface. The lifecycle hooks bind the service when the
 * activity is created and keep its LoaderManager. The registered SKU set is then queried in
 * batches on a background loader, parsed into InAppData prices, and reported to native code, and a
 * successful load is followed by restorePurchases. makePayment creates a random payload and
 * launches the buy intent on the activity. onActivityResult checks the returned purchase JSON
 * against that payload before reporting, consuming and logging analytics. Every native callback is
 * posted through the Otto bus to run on the GL surface thread, and billing calls only work after
 * onCreate has run and the service connection has arrived.
 */
package org.cocos2dx.cpp.inapps;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.mobileapptracker.MobileAppTracker;
import com.squareup.otto.Bus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton that also serves as the billing ServiceConnection and as the
 * callbacks for the SKU-details loader.
 */
public class InAppsLifecycleListener extends AppLifecycle
        implements ServiceConnection, LoaderManager.LoaderCallbacks<ArrayList<Bundle>> {

    // in app billing invariables
    private static final String IN_APP_BILLING_PACKAGE = "com.android.vending";
    /**
     * The action and the package name together make the bind intent explicit, which Android
     * requires for bindService.
     */
    private static final String IN_APP_BILLING_BIND_ACTION =
            "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Passed as the API version to every billing service call in this class.
     */
    private static final int BILLING_API_VERSION = 3;

    private static final String TYPE_INAPP = "inapp";

    /**
     * Created lazily by getInstance and reused by every later call.
     */
    private static InAppsLifecycleListener sInstance;

    /**
     * The set drops duplicate IDs passed to addShopID. Its contents are copied when the loader
     * starts, and the set is cleared by deinitializeProducts or by any failed product
     * initialization.
     */
    private Set<String> mUniqueSkuIDs = new HashSet<String>();

    /**
     * Null until onServiceConnected delivers the binder, and null again after a disconnect, so
     * every billing call checks it first.
     */
    private IInAppBillingService mInAppBillingService;

    private LoaderManager mLoaderManager;

    /**
     * initLoader with the same ID reuses an existing loader instead of creating a new one, until
     * destroyLoader removes it.
     */
    private static final int SKU_DETAILS_LOADER_ID = 0;

    private Bus mBus;

    /**
     * Price data kept per SKU so a completed purchase can be logged to the tracker with its amount
     * and currency.
     */
    public class InAppData {
        public double mPrice;
        public String mCurrencyCode;
        public String mSkuID;
    }

    /**
     * Upper bound on the number of SKU IDs sent in one getSkuDetails request; larger sets are
     * split into several requests.
     */
    private static final int MAX_INAPPS_IN_ONE_REQUEST = 20;

    private static final String ITEM_LIST = "ITEM_ID_LIST";

    private static final String RESPONSE_BUNDLE_KEY_RESPONSE = "RESPONSE_CODE";
    private static final String RESPONSE_BUNDLE_KEY_DETAILS_LIST = "DETAILS_LIST";

    private static final int RESPONSE_CODE_OK = 0;
    private static final int RESPONSE_CODE_ALREADY_OWNED = 7;

    private static final String SKU_DETAIL_JSON_KEY_SKU_ID = "productId";
    private static final String SKU_DETAIL_JSON_KEY_PRICE = "price";
    private static final String SKU_DETAIL_JSON_KEY_CURRENCY_CODE = "price_currency_code";
    private static final String SKU_DETAIL_JSON_KEY_PRICE_MICROS = "price_amount_micros";

    private static final String MAKE_PAYMENTS_KEY_BUNDLE_INTENT = "BUY_INTENT";
    private static final String MAKE_PURCHASE_RESPONSE_DATA = "INAPP_PURCHASE_DATA";
    private static final String MAKE_PURCHASE_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Identifies the purchase flow's result when it comes back through onActivityResult.
     */
    private static final int IN_APP_PURCHASE_REQUEST_CODE = 1001;

    private static final String PURCHASE_DATA_DEV_PAYLOAD = "developerPayload";
    private static final String PURCHASE_DATA_SKUID = "productId";
    private static final String PURCHASE_DATA_TOKEN = "purchaseToken";
    private static final String PURCHASE_DATA_ORDERID = "orderId";
    private static final String PURCHASE_DATA_PURCHASE_TIME = "purchaseTime";
    private static final String PURCHASE_DATA_PURCHASE_STATE = "purchaseState";

    private static final String PAYLOAD_CHARLIST =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    /**
     * Each payload is 40 characters, each drawn from the 62-character alphabet above.
     */
    private static final int PAYLOAD_LENGTH = 40;

    private static final String OWNED_IN_APP_KEY_DATA = "INAPP_PURCHASE_DATA_LIST";
    private static final String OWNED_IN_APP_KEY_IDS = "INAPP_PURCHASE_ITEM_LIST";

    /**
     * Divisor from micro-units to whole units, for example 1990000 micros becomes 1.99.
     */
    private static final int PRICE_MICROS_RATIO = 1000000;

    /**
     * Holds only the payload of the most recent makePayment call, so a purchase result is accepted
     * only if it carries that payload.
     */
    private String mCurrentPayload;

    /**
     * Keyed by SKU ID and filled by onLoadFinished; deinitializeProducts leaves it as it is, so
     * entries survive a re-initialization.
     */
    Map<String, InAppData> mInAppsData = new HashMap<String, InAppsLifecycleListener.InAppData>();

    /**
     * constructor
     */
    private InAppsLifecycleListener() {
        // The application instance must already exist, because the event bus is taken from it when
        // the singleton is built.
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
    }

    public static InAppsLifecycleListener getInstance() {
        if (sInstance == null) {
            sInstance = new InAppsLifecycleListener();
        }

        return sInstance;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        Intent intentBillingService = new Intent(IN_APP_BILLING_BIND_ACTION);
        intentBillingService.setPackage(IN_APP_BILLING_PACKAGE);
        // Binding completes asynchronously, so mInAppBillingService is still null right after this
        // call until onServiceConnected runs.
        activity.bindService(intentBillingService, this, Activity.BIND_AUTO_CREATE);

        mLoaderManager = activity.getLoaderManager();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Unbinds only while a connection is held; after a disconnect the service field is null
        // and unbinding is skipped.
        if (mInAppBillingService != null) {
            activity.unbindService(this);
        }
    }

    public void addShopID(final String skuID) {
        mUniqueSkuIDs.add(skuID);
    }

    public void updateSKUInfo() {

        // If the activity has not run onCreate or the service is not yet connected, failure is
        // reported at once, which also clears the registered SKU set.
        if (mLoaderManager == null || mInAppBillingService == null) {
            productInitializationCallback(false);
            return;
        }

        // forceLoad is what starts loadInBackground on this AsyncTaskLoader; the result arrives in
        // onLoadFinished.
        mLoaderManager.initLoader(SKU_DETAILS_LOADER_ID, null, this).forceLoad();
    }

    public void deinitializeProducts() {
        if (mLoaderManager != null) {
            // Destroying the loader makes the next updateSKUInfo build a fresh loader that reads
            // the current SKU set.
            mLoaderManager.destroyLoader(SKU_DETAILS_LOADER_ID);
        }

        mUniqueSkuIDs.clear();
    }

    /**
     * Reports owned purchases to native code as restored. Consumables are consumed first and
     * reported only when consumption returns OK; non-consumables are reported directly.
     */
    public void restorePurchases() {

        Bundle ownedItems;

        try {
            ownedItems = getOwnedSkuBundle();

            if (ownedItems == null) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        // Bundle.getInt defaults to 0, which equals RESPONSE_CODE_OK, so a missing response key is
        // read as success here.
        int response = ownedItems.getInt(RESPONSE_BUNDLE_KEY_RESPONSE);

        if (response == RESPONSE_CODE_OK) {

            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList(OWNED_IN_APP_KEY_IDS);
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList(OWNED_IN_APP_KEY_DATA);

            // The ID list and the purchase-data list are parallel, so index i in one matches index
            // i in the other.
            for (int i = 0; i < ownedSkus.size(); ++i) {
                String skuID = ownedSkus.get(i);
                if (isSkuIDConsumable(skuID)) {
                    String purchaseToken = null;
                    try {
                        JSONObject restoredProduct =
                                new JSONObject(purchaseDataList.get(i));
                        purchaseToken =
                                restoredProduct.getString(PURCHASE_DATA_TOKEN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A token that could not be parsed skips both consumption and the callback for
                    // that SKU.
                    if (!TextUtils.isEmpty(purchaseToken)) {
                        int responseCode = consumePurchase(purchaseToken);
                        if (responseCode == RESPONSE_CODE_OK) {
                            paymentCallback(true, true, false, skuID, null);
                        }
                    }
                } else {
                    paymentCallback(true, true, false, skuID, null);
                }
            }
        }
    }

    /**
     * Starts a purchase for one SKU. Every early exit reports a failed payment to native code for
     * that SKU.
     */
    public void makePayment(final String skuID) {

        if (mInAppBillingService == null) {
            paymentCallback(false, false, false, skuID, null);
            return;
        }

        // A fresh payload for each attempt; handleActivityResult later compares the returned
        // developerPayload with it.
        mCurrentPayload = randomString(PAYLOAD_CHARLIST.toCharArray(), PAYLOAD_LENGTH);

        Bundle buyIntentBundle = null;

        try {
            buyIntentBundle = mInAppBillingService.getBuyIntent(BILLING_API_VERSION,
                    PuzzleCraftApplication.getAppInstance().getPackageName(),
                    skuID, TYPE_INAPP, mCurrentPayload);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (buyIntentBundle == null) {
            paymentCallback(false, false, false, skuID, null);
            return;
        }

        // The -1 default keeps a bundle without a response code from being treated as OK.
        int responseCode = buyIntentBundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE, -1);

        if (responseCode == RESPONSE_CODE_OK) {
            final PendingIntent buyPendingIntent =
                    buyIntentBundle.getParcelable(MAKE_PAYMENTS_KEY_BUNDLE_INTENT);

            // startIntentSenderForResult needs an Activity, so the launch is posted to run with
            // one. Its result returns to onActivityResult under request code 1001.
            mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                @Override
                public void run(Activity activity) {
                    try {
                        activity.startIntentSenderForResult(buyPendingIntent.getIntentSender(),
                                IN_APP_PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        paymentCallback(false, false, false, skuID, null);
                    }
                }
            }));
        } else if (responseCode == RESPONSE_CODE_ALREADY_OWNED) {
            // For an already-owned consumable, the stale purchase is consumed so the next attempt
            // can buy it again, but this attempt is still reported as a failure.
            if (isSkuIDConsumable(skuID)) {
                String purchaseToken = retrievePurchaseToken(skuID);
                if (TextUtils.isEmpty(purchaseToken)) {
                    CrashlyticsUtils.logException(new Exception(
                            "no token received for consumable blocking consumption"));
                } else {
                    int consumeResponse = consumePurchase(purchaseToken);
                    if (consumeResponse != RESPONSE_CODE_OK) {
                        CrashlyticsUtils.logException(new Exception(
                                "consumption failed for already owned item with code: " + consumeResponse));
                    }
                }
                paymentCallback(false, false, false, skuID, null);
            } else {
                // An already-owned non-consumable is reported as a successful purchase, not as a
                // restore.
                paymentCallback(true, false, false, skuID, null);
            }
        } else {
            paymentCallback(false, false, false, skuID, null);
        }
    }

    /**
     * Returns the purchase token of the first owned entry whose ID matches, or null when the
     * service is absent, the call fails or no entry matches.
     */
    private String retrievePurchaseToken(final String targetSkuID) {

        Bundle ownedItems;

        try {
            ownedItems = getOwnedSkuBundle();

            if (ownedItems == null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

        int response = ownedItems.getInt(RESPONSE_BUNDLE_KEY_RESPONSE);

        if (response == RESPONSE_CODE_OK) {

            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList(OWNED_IN_APP_KEY_IDS);
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList(OWNED_IN_APP_KEY_DATA);

            for (int i = 0; i < ownedSkus.size(); ++i) {
                String skuID = ownedSkus.get(i);
                if (TextUtils.equals(skuID, targetSkuID)) {
                    try {
                        JSONObject restoredProduct =
                                new JSONObject(purchaseDataList.get(i));
                        return restoredProduct.getString(PURCHASE_DATA_TOKEN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null continuation token asks for the first page of owned in-app purchases; null is
     * returned while no service is connected.
     */
    private Bundle getOwnedSkuBundle() throws RemoteException {
        if (mInAppBillingService != null) {
            return mInAppBillingService.getPurchases(BILLING_API_VERSION,
                    PuzzleCraftApplication.getAppInstance().getPackageName(), TYPE_INAPP, null);
        } else {
            return null;
        }
    }

    private String randomString(final char[] characterSet, final int length) {
        // SecureRandom is used so the payload cannot be predicted from earlier ones.
        Random random = new SecureRandom();
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(characterSet.length);
            result[i] = characterSet[randomCharIndex];
        }
        return new String(result);
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode,
                                 final int resultCode, final Intent intent) {
        // Only the purchase request code is handled here; the handling is moved to the GL surface
        // thread, and every other result goes to the base class.
        if (requestCode == IN_APP_PURCHASE_REQUEST_CODE) {
            mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(resultCode, intent);
                }
            }));
        } else {
            super.onActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    /**
     * Handles a finished purchase. Success needs RESULT_OK, an OK response code, complete purchase
     * JSON and a developerPayload equal to mCurrentPayload.
     */
    private void handleActivityResult(int resultCode, Intent intent) {
        // Here a missing response code defaults to OK, so only resultCode and the JSON checks can
        // reject a result that has no code extra.
        int responseCode = intent.getIntExtra(RESPONSE_BUNDLE_KEY_RESPONSE, RESPONSE_CODE_OK);

        String jsonObject = intent.getStringExtra(MAKE_PURCHASE_RESPONSE_DATA);

        String signature = intent.getStringExtra(MAKE_PURCHASE_RESPONSE_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == RESPONSE_CODE_OK) {
            String devPayload = null;
            String skuID = null;
            String token = null;
            String orderID = null;
            // The -1 sentinels stay in place when parsing stops early, so the completeness check
            // below rejects the result.
            long purchaseTime = -1;
            int purchaseState = -1;

            try {
                JSONObject responseJSON = new JSONObject(jsonObject);
                devPayload = responseJSON.getString(PURCHASE_DATA_DEV_PAYLOAD);
                skuID = responseJSON.getString(PURCHASE_DATA_SKUID);
                token = responseJSON.getString(PURCHASE_DATA_TOKEN);
                orderID = responseJSON.getString(PURCHASE_DATA_ORDERID);
                purchaseTime = responseJSON.getLong(PURCHASE_DATA_PURCHASE_TIME);
                purchaseState = responseJSON.getInt(PURCHASE_DATA_PURCHASE_STATE);
            } catch (JSONException e) {
                e.printStackTrace();
                paymentCallback(false, false, false, null, null);
            }

            if (TextUtils.isEmpty(skuID) ||
                    TextUtils.isEmpty(devPayload) ||
                    TextUtils.isEmpty(token) ||
                    TextUtils.isEmpty(orderID) ||
                    purchaseTime == -1 ||
                    purchaseState == -1) {
                paymentCallback(false, false, false, null, null);
            } else if (TextUtils.equals(mCurrentPayload, devPayload)) {
                // Success is reported before consumption, so native code is told even if consuming
                // the item fails afterwards.
                paymentCallback(true, false, false, skuID, null);

                if (isSkuIDConsumable(skuID)) {
                    int consumeResponse = consumePurchase(token);

                    if (consumeResponse != RESPONSE_CODE_OK) {
                        CrashlyticsUtils.logException(
                                new Exception("In app not consumed error response: " + consumeResponse));
                    }
                }

                if (FlurryAppLifecycleListener.getInstance() != null) {
                    FlurryAppLifecycleListener.getInstance().logInAppPurchase(skuID);
                }

                // The tracker is logged only when the SKU has price data from an earlier
                // onLoadFinished.
                if (MobileAppTracker.getInstance() != null) {
                    InAppData inAppData = mInAppsData.get(skuID);

                    if (inAppData != null) {
                        MATAppLifecycleListener.getInstance().logInAppPurchase(inAppData, token);
                    }
                }

            } else {
                paymentCallback(false, false, false, null, null);
            }
        } else {
            paymentCallback(false, false, false, null, null);
        }
    }

    /**
     * Returns the service's response code, or -1 when no service is connected or the remote call
     * throws; the throwing case also reports a failed payment.
     */
    private int consumePurchase(final String token) {
        int responseCode = -1;

        if (mInAppBillingService != null) {
            try {
                responseCode = mInAppBillingService.consumePurchase(BILLING_API_VERSION,
                        PuzzleCraftApplication.getAppInstance().getPackageName(), token);
            } catch (RemoteException e) {
                e.printStackTrace();
                paymentCallback(false, false, false, null, null);
            }
        }

        return responseCode;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Wraps the raw binder in the billing interface; from here on makePayment and
        // updateSKUInfo can reach the service.
        mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        mInAppBillingService = null;
    }

    @Override
    public Loader<ArrayList<Bundle>> onCreateLoader(final int id, final Bundle args) {
        // The loader uses the application context, so it does not hold a reference to the activity
        // across configuration changes.
        return new AsyncTaskLoader<ArrayList<Bundle>>(
                PuzzleCraftApplication.getAppInstance().getAppContext()) {
            @Override
            public ArrayList<Bundle> loadInBackground() {
                // Works on a copy, so changes to the SKU set during loading do not affect this
                // run.
                LinkedList<String> skuIDList = new LinkedList<String>(mUniqueSkuIDs);
                ArrayList<String> arrayToSend = new ArrayList<String>();
                ArrayList<Bundle> bundlesList = new ArrayList<Bundle>();

                // Each pass either flushes a full batch or moves one ID. With 25 IDs, 20 are
                // moved, the next pass sends them and clears the batch, the last 5 are moved, and
                // the check after the loop sends them.
                while (skuIDList.size() > 0) {
                    if (arrayToSend.size() == MAX_INAPPS_IN_ONE_REQUEST) {
                        Bundle bundle = requestSkuDetailsBundle(arrayToSend);
                        if (bundle != null) {
                            bundlesList.add(bundle);
                        }
                        arrayToSend.clear();
                    } else {
                        arrayToSend.add(skuIDList.pop());
                    }
                }

                // Sends the last partial batch, or a full batch of exactly 20 when the list
                // emptied on the same pass that filled it.
                if (arrayToSend.size() != 0) {
                    Bundle bundle = requestSkuDetailsBundle(arrayToSend);
                    if (bundle != null) {
                        bundlesList.add(bundle);
                    }
                }

                return bundlesList;
            }
        };
    }

    /**
     * Returns null when no service is connected or the remote call throws; the loader drops null
     * results.
     */
    private Bundle requestSkuDetailsBundle(final ArrayList<String> skusAsString) {
        Bundle querySku = new Bundle();
        querySku.putStringArrayList(ITEM_LIST, skusAsString);
        Bundle skuDetails = null;
        if (mInAppBillingService != null) {
            try {
                skuDetails = mInAppBillingService.getSkuDetails(BILLING_API_VERSION,
                        PuzzleCraftApplication.getAppInstance().getPackageName(), TYPE_INAPP, querySku);
            } catch (RemoteException e) {
                e.printStackTrace();
                CrashlyticsUtils.logException(e);
            }
        }

        return skuDetails;
    }

    @Override
    public void onLoadFinished(final Loader<ArrayList<Bundle>> loader,
                               final ArrayList<Bundle> responsesBundle) {

        // No registered SKUs, or every request failing, gives an empty list and is reported as
        // failure.
        if (responsesBundle == null || responsesBundle.size() == 0) {
            productInitializationCallback(false);
            return;
        }

        for (Bundle response : responsesBundle) {
            int responseCode = response.getInt(RESPONSE_BUNDLE_KEY_RESPONSE, -1);
            if (responseCode == RESPONSE_CODE_OK) {
                ArrayList<String> skuDetailsJSONList =
                        response.getStringArrayList(RESPONSE_BUNDLE_KEY_DETAILS_LIST);

                // A batch with an OK code but no details is skipped without failing the whole
                // load.
                if (skuDetailsJSONList == null || skuDetailsJSONList.size() == 0) {
                    continue;
                }

                for (String skuDetailJSON : skuDetailsJSONList) {
                    String skuID = null;
                    String price = null;
                    String priceCurrencyCode = null;
                    double amount = 0;

                    try {
                        JSONObject skuDetailsJO = new JSONObject(skuDetailJSON);
                        skuID = skuDetailsJO.getString(SKU_DETAIL_JSON_KEY_SKU_ID);
                        price = skuDetailsJO.getString(SKU_DETAIL_JSON_KEY_PRICE);
                        priceCurrencyCode = skuDetailsJO.getString(SKU_DETAIL_JSON_KEY_CURRENCY_CODE);
                        // The micros field is parsed as text and divided, so "1990000" gives 1.99.
                        amount = Double.parseDouble(
                                skuDetailsJO.getString(SKU_DETAIL_JSON_KEY_PRICE_MICROS)) /
                                PRICE_MICROS_RATIO;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CrashlyticsUtils.logException(e);
                    }

                    // Entries missing an ID, price text or currency are skipped; the formatted
                    // price text goes to native code, while the numeric amount is only stored.
                    if (TextUtils.isEmpty(skuID) ||
                            TextUtils.isEmpty(price) ||
                            TextUtils.isEmpty(priceCurrencyCode)) {
                        continue;
                    }

                    InAppData inAppData = mInAppsData.get(skuID);

                    // An existing entry keeps its SKU ID and gets only its price and currency
                    // updated.
                    if (inAppData != null) {
                        inAppData.mPrice = amount;
                        inAppData.mCurrencyCode = priceCurrencyCode;
                    } else {
                        inAppData = new InAppData();
                        inAppData.mSkuID = skuID;
                        inAppData.mPrice = amount;
                        inAppData.mCurrencyCode = priceCurrencyCode;
                        mInAppsData.put(skuID, inAppData);
                    }

                    fillInProductDetailsCallback(skuID, price, priceCurrencyCode);
                }
            } else {
                // Any batch with a non-OK code stops the load and reports failure, although
                // details from earlier batches have already been sent to native code.
                productInitializationCallback(false);
                return;
            }
        }

        // Reached only when every batch had an OK code.
        productInitializationCallback(true);
    }

    @Override
    public void onLoaderReset(final Loader<ArrayList<Bundle>> loader) {

    }

    /**
     * Sends one product's formatted price and currency to native code on the GL surface thread.
     */
    private void fillInProductDetailsCallback(final String skuID, final String price,
                                              final String priceCurrencyCode) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                fillInProductDetails(skuID, price, priceCurrencyCode);
            }
        }));
    }

    private void productInitializationCallback(final boolean isSuccess) {
        if (!isSuccess) {
            // After a failure the SKU set is empty, so IDs must be added again before
            // updateSKUInfo is retried.
            mUniqueSkuIDs.clear();
        }

        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                // Native code is told the outcome first; on success, restorePurchases is then
                // queued to run with the activity.
                initializeProductCallback(isSuccess);
                if (isSuccess) {
                    mBus.post(new AppActivity.EventRunWithActivity(
                            new AppActivity.ActivityEventAction() {
                                @Override
                                public void run(Activity activity) {
                                    restorePurchases();
                                }
                            }));
                }
            }
        }));
    }

    /**
     * Moves a payment outcome to the GL surface thread. Every call in this class passes false for
     * isRestoredFromBoard and null for error.
     */
    private void paymentCallback(final boolean isSuccess,
                                 final boolean isRestored,
                                 final boolean isRestoredFromBoard,
                                 final String inAppID,
                                 final String error) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                makePaymentCallback(isSuccess, isRestored, isRestoredFromBoard, inAppID, error);
            }
        }));
    }

    /**
     * Implemented in native code; it receives each product's formatted price text and currency
     * code.
     */
    public native void fillInProductDetails(final String inAppIDToInitialize, final String price,
                                            final String currency);

    public native void initializeProductCallback(final boolean isSuccess);

    /**
     * Called synchronously from restorePurchases, makePayment and handleActivityResult to choose
     * between consuming an item and treating it as owned.
     */
    public native boolean isSkuIDConsumable(final String skuID);

    public native void makePaymentCallback(final boolean isSuccess,
                                           final boolean isRestored,
                                           final boolean isRestoredFromBoard,
                                           final String inAppID,
                                           final String error);

}
