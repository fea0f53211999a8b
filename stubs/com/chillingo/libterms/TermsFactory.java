// Stand-in for the Terms SDK's factory.
package com.chillingo.libterms;

import android.app.Activity;

public class TermsFactory {

    /** debug and options change nothing here. */
    public static Terms getInstance(Activity activity, TermsListener listener, boolean debug,
            Terms.TermsComplianceLevel level, Object options) {
        return new Terms(activity, listener);
    }
}
