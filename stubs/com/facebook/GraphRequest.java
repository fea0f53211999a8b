// Stand-in for the Facebook SDK's GraphRequest: me and my friends, answered from accounts held in memory.
package com.facebook;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graph knows only the accounts a test adds with addAccount(id, name, friendIds...) (cleared
 * by clearAccounts()); a token for any other account is answered with an error.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** id -> {name, friend ids...} */
    private static final Map<String, String[]> sAccounts = new ConcurrentHashMap<>();

    public static void addAccount(String id, String name, String... friendIds) {
        String[] account = new String[friendIds.length + 1];
        account[0] = name;
        System.arraycopy(friendIds, 0, account, 1, friendIds.length);
        sAccounts.put(id, account);
    }

    public static void clearAccounts() {
        sAccounts.clear();
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mMeCallback;
    private final GraphJSONArrayCallback mFriendsCallback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback me, GraphJSONArrayCallback friends) {
        mToken = token;
        mMeCallback = me;
        mFriendsCallback = friends;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    /** The graph answers fixed fields (me: id and name; friends: id), so the parameters go unread. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers the request and calls its callback on this thread. */
    GraphResponse execute() throws JSONException {
        String[] account = mToken == null ? null : sAccounts.get(mToken.getUserId());
        GraphResponse response = new GraphResponse(account == null
                ? new FacebookException("Invalid access token") : null);
        if (mMeCallback != null) {
            mMeCallback.onCompleted(account == null ? null
                    : new JSONObject().put("id", mToken.getUserId()).put("name", account[0]), response);
        } else {
            JSONArray friends = account == null ? null : new JSONArray();
            for (int i = 1; account != null && i < account.length; i++) {
                friends.put(new JSONObject().put("id", account[i]));
            }
            mFriendsCallback.onCompleted(friends, response);
        }
        return response;
    }
}
