// Stand-in for the Offers SDK's session: keeps whether its offers UI is shown (no offers served).
package com.chillingo.liboffers;

import android.app.Activity;
import android.util.Log;

public class OfferSession {

    public enum StoreType { STORE_TYPE_GOOGLE_PLAY }

    public enum OffersCorner { OFFERS_CORNER_TOP_RIGHT }

    public enum OffersFrameInterval { OFFERS_FRAME_INTERVAL_LOW }

    private static final String TAG = "OfferSession";

    private final OfferSessionListener mListener;
    private Activity mActivity;
    private boolean mClosed;

    OfferSession(OfferSessionListener listener) {
        mListener = listener;
    }

    public void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval interval) {
        if (!mClosed) {
            mActivity = activity;
            Log.i(TAG, "offers UI shown at " + corner + " over " + activity.getLocalClassName());
        }
    }

    public void deactivateUI() {
        if (mActivity != null) {
            mActivity = null;
            Log.i(TAG, "offers UI hidden");
            mListener.offersClosed();
        }
    }

    public void closeSession() {
        deactivateUI();
        mClosed = true;
        mListener.offersReleased();
    }

    public boolean isUIShown() {
        return mActivity != null;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
