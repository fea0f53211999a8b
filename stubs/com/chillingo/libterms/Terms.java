// Stand-in for the Terms SDK's terms object: the user's age verdict and the terms intents.
package com.chillingo.libterms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The verdict is kept in SharedPreferences: until the terms dialog has stored the user's answer
 * there is none, and the listener is told a dialog is pending; once stored it is reported.
 */
public class Terms implements SharedPreferences.OnSharedPreferenceChangeListener {

    public enum TermsComplianceLevel { TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE }

    static final String PREFS = "com.chillingo.libterms";
    static final String KEY_AGE_OK = "age_ok";

    private final Context mContext;
    private final TermsListener mListener;

    Terms(Activity activity, TermsListener listener) {
        mContext = activity.getApplicationContext();
        mListener = listener;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        if (prefs.contains(KEY_AGE_OK)) {
            onSharedPreferenceChanged(prefs, KEY_AGE_OK);
        } else {
            mListener.ageVerificationPendingDialogDisplay();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!KEY_AGE_OK.equals(key)) {
            return;
        }
        if (prefs.getBoolean(KEY_AGE_OK, false)) {
            mListener.ageVerificationCriteriaMet();
        } else {
            mListener.ageVerificationCriteriaNotMet();
        }
    }

    public Intent intentForTermsOfService() {
        return view("https://terms.example.com/tos");
    }

    public Intent intentForEndUserLicenseAgreement() {
        return view("https://terms.example.com/eula");
    }

    public Intent intentForPrivacyPolicy() {
        return view("https://terms.example.com/privacy");
    }

    public Intent intentForTermsDialogActivity() {
        return new Intent(mContext, TermsDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
