// Stand-in for the Offers SDK's session factory.
package com.chillingo.liboffers;

import android.content.Context;

public class OfferSessionFactory {

    private static OfferSession sSession;

    public static OfferSession getInstance(OfferSessionListener listener, String appId,
            OfferSession.StoreType store, Context context) {
        sSession = new OfferSession(listener);
        return sSession;
    }

    /** The session made last, or null. */
    public static OfferSession getSession() {
        return sSession;
    }

    public static void reset() {
        sSession = null;
    }
}
