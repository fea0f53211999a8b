/*
 * Connects a terms and age-verification SDK and an offers SDK to native code through one shared
 * instance. On a fresh launch, onCreate builds both SDK objects and caches the three
 * legal-document URLs. Native code calls showTerms and the pop-offer methods, and the SDK's age
 * verdict comes back through termsCallback to the native termsFinishedCallback. Flags record
 * whether showTerms or the verdict arrived first, and whichever arrives second delivers the
 * verdict. UI work is posted on the application event bus so it runs with the activity or the GL
 * surface.
 */
package org.cocos2dx.cpp.offers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.chillingo.liboffers.OfferSession;
import com.chillingo.liboffers.OfferSessionFactory;
import com.chillingo.liboffers.OfferSessionListener;
import com.chillingo.libterms.Terms;
import com.chillingo.libterms.TermsFactory;
import com.chillingo.libterms.TermsListener;
import com.squareup.otto.Bus;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class TermsSDKLifecycleListener extends AppLifecycle
        implements TermsListener, OfferSessionListener {

    /**
     * Created lazily by getInstance. getJniInstance returns it without creating it, so it stays
     * null until getInstance has run.
     */
    private static TermsSDKLifecycleListener sInstance;

    private Terms mTerms;
    private OfferSession mOfferSession;
    private String mTosUrl;
    private String mEULAUrl;
    private String mPrivacyPolicyUrl;
    /**
     * Set when the SDK reports a pending dialog, and cleared once the age criteria are met.
     */
    private boolean mShouldDisplayTermsDialog = false;
    /**
     * Records that native code asked for the terms before any verdict had arrived.
     */
    private boolean mShowTermsCalled = false;
    private boolean mIsAgeCriteriaMet = false;
    /**
     * Set once any verdict arrives, so later showTerms calls replay mIsAgeCriteriaMet at once.
     */
    private boolean mTermsCallbackCalled = false;
    private Bus mBus;

    public static TermsSDKLifecycleListener getInstance() {
        if (sInstance == null) {
            sInstance = new TermsSDKLifecycleListener();
        }

        return sInstance;
    }

    public TermsSDKLifecycleListener() {
        // Needs the application instance to exist before the first getInstance call.
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // A live offer session means an earlier onCreate already set up the SDKs, so a non-root
        // activity here is a relaunch of an existing task.
        boolean isBroughtToFront = (!activity.isTaskRoot() && mOfferSession != null);

        if ( isBroughtToFront ) {

            Intent intent = activity.getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                // Activity was brought to front and not created,
                // Thus finishing this will get us to the last viewed activity
                activity.finish();
            }

        } else {
            // The SDK objects are built only on this path, so a relaunch that brings the task to
            // the front reuses them.
            mTerms = TermsFactory.getInstance(activity, this, false,
                    Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null);
            mOfferSession = OfferSessionFactory.
                    getInstance(this, "universal", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY,
                            PuzzleCraftApplication.getAppInstance().getAppContext());

            // The URLs are computed once; later fresh launches keep the cached strings.
            if (areTermsIntentsMissing()) {
                initializeTermsIntents();
            }
        }
    }

    private boolean areTermsIntentsMissing() {
        return mTosUrl == null || mEULAUrl == null || mPrivacyPolicyUrl == null;
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);

        // Nulling the session makes the next onCreate take the fresh-launch path again, because
        // isBroughtToFront needs a non-null session.
        if (mOfferSession != null) {
            mOfferSession.closeSession();
            mOfferSession = null;
        }
    }

    public static Object getJniInstance() {
        return sInstance;
    }

    public void showTerms() {


        // When the verdict came first, it is delivered straight away from the stored result.
        if (mTermsCallbackCalled) {
            termsFinishedCallback(mIsAgeCriteriaMet);
        } else {
            mShowTermsCalled = true;
            // If no dialog is pending, nothing is shown here, and termsCallback answers when the
            // verdict arrives.
            if (mShouldDisplayTermsDialog) {
                mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
                    @Override
                    public void run() {
                        displayTermsDialog();
                    }
                }));
            }
            // Without a pending dialog, termsCallback answers once the SDK gives its verdict.
        }
    }

    public void initializeSDK() {
        if (mTerms != null && !areTermsIntentsMissing()) {
            initializeTermsIntents();
        }
    }

    private void initializeTermsIntents() {
        // Each URL is the data Uri carried by the matching SDK intent, stored as a string for
        // native callers.
        mTosUrl = getUriForIntent(mTerms.intentForTermsOfService()).toString();
        mEULAUrl = getUriForIntent(mTerms.intentForEndUserLicenseAgreement()).toString();
        mPrivacyPolicyUrl = getUriForIntent(mTerms.intentForPrivacyPolicy()).toString();
    }

    public void showPopOffer() {
        mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
            @Override
            public void run(Activity activity) {
                // The session is checked when the posted action runs, so a session closed in
                // onDestroy by then turns the action into a no-op.
                if (mOfferSession != null) {
                    mOfferSession.activateUIOverActivity(AppActivity.jni_getActivity(),
                            OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT,
                            OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
                }
            }
        }));
    }

    public void hidePopOffer() {
        mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
            @Override
            public void run(Activity activity) {
                if (mOfferSession != null) {
                    mOfferSession.deactivateUI();
                }
            }
        }));
    }

    /**
     * The three URL getters return null until initializeTermsIntents has run.
     */
    public String getURLForPrivacyPolicy() {
        return mPrivacyPolicyUrl;
    }

    public String getURLForTOS() {
        return mTosUrl;
    }

    public String getURLForEULA() {
        return mEULAUrl;
    }

    private Uri getUriForIntent(Intent termsIntent) {
        return termsIntent.getData();
    }

    private void displayTermsDialog() {
        Intent intent = mTerms.intentForTermsDialogActivity();

        PuzzleCraftApplication.getAppInstance().getAppContext().startActivity(intent);
    }

    @Override
    public void ageVerificationCriteriaMet() {
        // Clears the pending dialog so that showTerms does not launch it after a positive verdict.
        mShouldDisplayTermsDialog = false;
        mIsAgeCriteriaMet = true;
        termsCallback(true);
    }

    @Override
    public void ageVerificationCriteriaNotMet() {
        mIsAgeCriteriaMet = false;
        termsCallback(false);
    }
    /**
     * If showTerms was already called, the verdict goes to native code now; otherwise it is only
     * marked. For example, a verdict of true arriving first sets the flag, and a later showTerms
     * calls termsFinishedCallback(true).
     */
    private void termsCallback(boolean termsFinished) {
        if (mShowTermsCalled) {
            termsFinishedCallback(termsFinished);
        }
        mTermsCallbackCalled = true;
    }

    @Override
    public void ageVerificationPendingDialogDisplay() {
        // No verdict has arrived yet, so the next showTerms call launches the dialog.
        mShouldDisplayTermsDialog = true;
    }

    @Override
    public void countryIsRealNameSensitive() {
    }

    /**
     * Implemented in the native library and called with the age verdict.
     */
    public native void termsFinishedCallback(boolean allowed);


    //************************ INTENTIONAL EMPTY OVERRIDES FOR UNNEEDED METHODS ***

    @Override
    public void pauseDrawing() {

    }

    @Override
    public void restartDrawing() {

    }

    @Override
    public void offersReleased() {

    }

    @Override
    public void offersClosed() {

    }
}
