// Stand-in for the Facebook SDK's AppInviteDialog: the invite screen, started for result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final int REQUEST_CODE = 0xFB02;

    /** An invite that was sent. */
    public static final class Result {
    }

    private final Activity mActivity;

    public AppInviteDialog(Activity activity) {
        mActivity = activity;
    }

    /** The invite screen is part of the SDK, so it can show once the SDK is initialised. */
    public static boolean canShow() {
        return FacebookSdk.isInitialized();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.Success<Result>() {
            @Override
            public Result from(Intent data) {
                return new Result();
            }
        });
    }

    public void show(AppInviteContent content) {
        mActivity.startActivityForResult(new Intent(mActivity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_APPLINK_URL, content.getApplinkUrl()), REQUEST_CODE);
    }
}
