// Stand-in for the store's in-app billing service interface, as InAppsLifecycleListener calls it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) throws RemoteException;

    Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload)
            throws RemoteException;

    Bundle getPurchases(int version, String pkg, String type, String continuation) throws RemoteException;

    int consumePurchase(int version, String pkg, String token) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * A remote binder gives null here; generated AIDL code would wrap it in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
