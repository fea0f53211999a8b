// Stand-in for the Facebook SDK's FacebookCallback: how a login or dialog screen's outcome is told.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
