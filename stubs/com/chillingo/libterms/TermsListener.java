// Stand-in for the Terms SDK's listener interface.
package com.chillingo.libterms;

public interface TermsListener {
    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    void ageVerificationPendingDialogDisplay();

    void countryIsRealNameSensitive();
}
