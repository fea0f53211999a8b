// Stand-in for the Facebook SDK's AccessToken: the signed-in account's token, kept in memory.
package com.facebook;

public class AccessToken {

    private static volatile AccessToken sCurrent;

    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Set by a successful login, cleared (null) by LoginManager.logOut(). */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
