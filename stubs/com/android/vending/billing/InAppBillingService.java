// Stand-in for the store's billing service: answers unpaid; only a test's own calls add products or pay.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

    static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final String CODE = "RESPONSE_CODE";

    private static final Map<String, JSONObject> sCatalogue = new HashMap<String, JSONObject>();
    private static final Map<String, String> sPayloads = new HashMap<String, String>();
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();
    private static KeyPair sKeys;

    public static synchronized void reset() {
        sCatalogue.clear();
        sPayloads.clear();
        sOwned.clear();
    }

    public static synchronized void addProduct(String sku, String price, String currency, long micros) {
        sCatalogue.put(sku, json("productId", sku, "price", price, "price_currency_code", currency,
                "price_amount_micros", micros));
    }

    /** The user pays for the pending purchase of sku: the purchase screen's result data for RESULT_OK. */
    public static synchronized Intent pay(String sku) throws Exception {
        String payload = sPayloads.remove(sku);
        if (payload == null) {
            throw new IllegalStateException("no purchase pending for " + sku);
        }
        JSONObject purchase = json("orderId", UUID.randomUUID(), "productId", sku, "purchaseState", 0,
                "purchaseTime", System.currentTimeMillis(), "developerPayload", payload,
                "purchaseToken", UUID.randomUUID());
        sOwned.put(sku, purchase);
        // Purchases are signed with a key pair generated once per process, not with the store's
        // key for the app. The signature therefore verifies only against this pair's public key.
        if (sKeys == null) {
            sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sKeys.getPrivate());
        signature.update(purchase.toString().getBytes("UTF-8"));
        return new Intent().putExtra(CODE, OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
                ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
                ArrayList<String> details = new ArrayList<String>();
                if (asked == null || asked.size() > 20) {
                    return response(DEVELOPER_ERROR);
                }
                synchronized (InAppBillingService.class) {
                    for (String sku : asked) {
                        if (sCatalogue.containsKey(sku)) {
                            details.add(sCatalogue.get(sku).toString());
                        }
                    }
                }
                Bundle bundle = response(OK);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                synchronized (InAppBillingService.class) {
                    if (!sCatalogue.containsKey(sku)) {
                        return response(ITEM_UNAVAILABLE);
                    } else if (sOwned.containsKey(sku)) {
                        return response(ITEM_ALREADY_OWNED);
                    }
                    sPayloads.put(sku, payload);
                }
                Context app = InAppBillingService.this;
                Intent screen = new Intent(app, PurchaseActivity.class).putExtra("sku", sku);
                Bundle bundle = response(OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int version, String pkg, String type, String continuation) {
                Bundle bundle = response(OK);
                ArrayList<String> data = new ArrayList<String>();
                synchronized (InAppBillingService.class) {
                    for (JSONObject purchase : sOwned.values()) {
                        data.add(purchase.toString());
                    }
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(sOwned.keySet()));
                }
                // No INAPP_DATA_SIGNATURE_LIST is returned, and the continuation argument goes
                // unread, so every owned item comes in one page. The Play billing service also
                // sends each purchase's signature and pages its results with
                // INAPP_CONTINUATION_TOKEN.
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return bundle;
            }

            @Override
            public int consumePurchase(int version, String pkg, String token) {
                synchronized (InAppBillingService.class) {
                    for (JSONObject purchase : sOwned.values()) {
                        if (purchase.optString("purchaseToken").equals(token)) {
                            sOwned.remove(purchase.optString("productId"));
                            return OK;
                        }
                    }
                }
                return ITEM_NOT_OWNED;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(CODE, code);
        return bundle;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
