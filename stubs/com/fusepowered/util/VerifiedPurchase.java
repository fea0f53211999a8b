// Stand-in for the Fuse ad SDK's in-app purchase record handed to FuseSDK.registerInAppPurchase.
package com.fusepowered.util;

public class VerifiedPurchase {
    public final String purchaseState, productId, orderId;

    public VerifiedPurchase(String purchaseState, String purchaseToken, String productId, String orderId,
                            long purchaseTime, String developerPayload) {
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "purchase " + productId + " " + orderId + " state " + purchaseState;
    }
}
