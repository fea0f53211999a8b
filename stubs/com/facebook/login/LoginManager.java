// Stand-in for the Facebook SDK's LoginManager: the login screen, started for result, and logout.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 0xFB01;

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** A successful login makes current a token for the account the login screen names. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.Success<LoginResult>() {
            @Override
            public LoginResult from(Intent data) {
                AccessToken.setCurrentAccessToken(
                        new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCOUNT_ID)));
                return new LoginResult();
            }
        });
    }

    /** The login screen grants whatever permissions it is asked for. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_LOGIN, true), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
