/*
 * Connects the Facebook SDK to native game code as a lifecycle listener with a shared instance.
 * onCreate initialises the SDK and registers a login callback on a CallbackManager, and
 * onActivityResult feeds results into that manager. All login paths lead to fetchUserData. It runs
 * a blocking batch of profile and friends Graph requests on a single-thread executor, then reports
 * to native code through sessionStatusCallback and fullyAuthenticated. Native calls are posted on
 * the app event bus as EventRunWithGLSurfaceView. Actions that need an Activity are posted as
 * EventRunWithActivity.
 */
package org.cocos2dx.cpp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AndroidBus;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAppLifecycleListener extends AppLifecycle {

    /**
     * Created in onCreate and shared by the login callback and each invite dialog callback;
     * onActivityResult forwards results through it.
     */
    private CallbackManager mCallbackManager;

    private AndroidBus mBus;
    /**
     * A single worker thread runs user-data fetches one at a time, in submission order, off the
     * caller's thread.
     */
    private ExecutorService mFacebookGraphExecutor;

    /**
     * The name, id and friends list are cleared at the start of each fetch and filled by the Graph
     * callbacks. isFullyAuthenticated requires all three.
     */
    private String mCurrentUserName;
    private String mCurrentUserId;

    /**
     * Passed to the request batch as its timeout in milliseconds.
     */
    private final static int FACEBOOK_TIMEOUT = 30 * 1000; // 30s

    private static final String FACEBOOK_USER_NAME = "name";
    private static final String FACEBOOK_USER_ID = "id";

    private static final String[] PERMISSIONS = new String[]{
            "public_profile",
            "user_friends"
    };

    /**
     * Used as the app link URL of every invite sent through the invite dialog.
     */
    private static final String FACEBOOK_APP_INVITE_URL = "https://applink.example/APP_LINK_ID";

    /**
     * Created lazily by getInstance. getJniInstance returns it without creating it, so it is null
     * until getInstance has run.
     */
    private static FacebookAppLifecycleListener sInstance;

    private List<String> mFriendsIds;

    public FacebookAppLifecycleListener() {
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
        mFacebookGraphExecutor = Executors.newSingleThreadExecutor();
    }

    public static FacebookAppLifecycleListener getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookAppLifecycleListener();
        }
        return sInstance;
    }

    /**
     * App-event activation follows the activity lifecycle: activated on resume, deactivated on
     * pause.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        AppEventsLogger.activateApp(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        AppEventsLogger.deactivateApp(activity);
    }

    /**
     * The SDK is initialised before the callback manager is created. A successful login is not
     * reported directly but leads to a data fetch. Cancel and error report a closed session, and
     * error also shows the exception message as a toast.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(PuzzleCraftApplication.getAppInstance().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchUserData();
            }

            @Override
            public void onCancel() {
                sessionCallback(false);
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(PuzzleCraftApplication.getAppInstance().getAppContext(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
                sessionCallback(false);
            }
        };
        LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);
    }

    /**
     * Moves getUserData onto the graph executor because it blocks while the batch runs.
     */
    private void fetchUserData() {
        mFacebookGraphExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getUserData();
            }
        });
    }

    /**
     * The native call is wrapped in an event on the bus rather than made directly, so AppActivity
     * runs it through its GL surface view handling.
     */
    private void sessionCallback(final boolean isSuccess) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                sessionStatusCallback(isSuccess);
            }
        }));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Simple test is access token exist
     */
    public void silentLogin() {
        // No UI is shown: a cached token starts a fetch, and without one failure is reported at
        // once.
        if (AccessToken.getCurrentAccessToken() != null) {
            fetchUserData();
        } else {
            sessionCallback(false);
        }
    }

    /**
     * Logins with popping up screen if user is not logged after loading authentication data (userid, username ...)
     * you can check it via isFullyAuthenticated()
     */
    public void loginWithUI() {
        // Without a token, the login screen is opened on the activity with the public_profile and
        // user_friends read permissions. Its result returns through onActivityResult to the login
        // callback. With a token, data is fetched directly.
        if (!isUserLoggedIn()) {
            mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                @Override
                public void run(Activity activity) {
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(PERMISSIONS));
                }
            }));
        } else {
            fetchUserData();
        }
    }

    public static Object getJniInstance() {
        return sInstance;
    }

    /**
     * Only the SDK login is ended, on the activity posted through the bus. The cached name, id and
     * friends list are left as they are.
     */
    public void logOut() {
        mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
            @Override
            public void run(Activity activity) {
                LoginManager.getInstance().logOut();
            }
        }));
    }

    /**
     * Requires a token, a non-empty id and name, and a non-null friends list; an empty friends
     * list still passes.
     */
    public boolean isFullyAuthenticated() {
        return (AccessToken.getCurrentAccessToken() != null
                && !TextUtils.isEmpty(mCurrentUserId)
                && !TextUtils.isEmpty(mCurrentUserName)
                && mFriendsIds != null);
    }

    public static boolean isUserLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static native void inviteFriendCallback(boolean result);

    /**
     * Posts the native invite result through the bus in the same way sessionCallback posts session
     * results.
     */
    private void inviteFriendCallbackWrapper(final boolean result) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                inviteFriendCallback(result);
            }
        }));
    }

    /**
     * Without a login, failure is reported right away. With one, the dialog is built and shown on
     * the activity only when AppInviteDialog.canShow() is true.
     */
    public void inviteFriend() {

        if (!isUserLoggedIn()) {
            inviteFriendCallbackWrapper(false);
        } else {
            if (AppInviteDialog.canShow()) {
                mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                    @Override
                    public void run(Activity activity) {
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(FACEBOOK_APP_INVITE_URL)
                                .build();

                        AppInviteDialog appInviteDialog = new AppInviteDialog(activity);

                        // Registering on the shared callback manager lets the dialog result arrive
                        // through onActivityResult. Success reports true, while cancel and error
                        // report false, and errors are also logged.
                        appInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                            @Override
                            public void onSuccess(AppInviteDialog.Result result) {
                                inviteFriendCallbackWrapper(true);
                            }

                            @Override
                            public void onCancel() {
                                inviteFriendCallbackWrapper(false);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                inviteFriendCallbackWrapper(false);
                                CrashlyticsUtils.logException(error);
                            }
                        });
                        appInviteDialog.show(content);
                    }
                }));
            }
        }
    }

    private void getUserData() {
        if (isUserLoggedIn()) {
            // Data from an earlier fetch is dropped, so only this fetch's answers can pass the check.
            mCurrentUserName = null;
            mCurrentUserId = null;
            mFriendsIds = null;
            // If the name key is missing, the JSONException stops before the id is read, so both
            // stay null and the batch check fails.
            GraphRequest myRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject me, GraphResponse response) {
                            if (me != null) {
                                try {
                                    mCurrentUserName = me.getString(FACEBOOK_USER_NAME);
                                    mCurrentUserId = me.getString(FACEBOOK_USER_ID);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            Bundle myParameters = new Bundle();
            // Restricts the profile response to the name and id fields.
            myParameters.putString("fields", FACEBOOK_USER_NAME + "," + FACEBOOK_USER_ID);
            myRequest.setParameters(myParameters);

            GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                            // An error leaves the list null, which fails the check. An empty
                            // result still yields a non-null list, which counts as authenticated.
                            if (graphResponse.getError() != null) {
                                return;
                            }
                            mFriendsIds = new ArrayList<>();
                            if (jsonArray != null) {
                                // A bad entry ends the loop but keeps the ids read so far; for
                                // example, if the third of five entries has no id, the list holds
                                // two ids.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject friend = (JSONObject) jsonArray.get(i);
                                        mFriendsIds.add(friend.getString(FACEBOOK_USER_ID));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }
                    });
            Bundle friendsParameters = new Bundle();
            friendsParameters.putString("fields", FACEBOOK_USER_ID);
            friendsRequest.setParameters(friendsParameters);

            // The two requests are sent as one batch, and the batch callback runs after both have
            // completed.
            GraphRequestBatch batch = new GraphRequestBatch(myRequest, friendsRequest);

            // Success needs both the name and id and the friends list; whichever is missing after
            // the batch, a response error included, turns this into a failed session.
            batch.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch graphRequests) {
                    if (isFullyAuthenticated()) {
                        setUserDataInNative();
                        sessionCallback(true);
                    } else {
                        sessionCallback(false);
                    }
                }
            });
            batch.setTimeout(FACEBOOK_TIMEOUT);
            try {
                // Blocks this thread until both requests finish or the 30 s timeout passes, which
                // is why it runs on the graph executor. A thrown exception also reports failure.
                batch.executeAndWait();
            } catch (Exception e) {
                sessionCallback(false);
            }
        } else {
            sessionCallback(false);
        }
    }

    /**
     * toArray yields the Object[] that the native fullyAuthenticated signature expects; it is only
     * called after isFullyAuthenticated has confirmed the list is non-null.
     */
    private void setUserDataInNative() {
        fullyAuthenticated(mCurrentUserName, mCurrentUserId, mFriendsIds.toArray());
    }

    /**
     * Implemented in native code. It receives whether a login session opened, and every login path
     * ends with exactly one such call.
     */
    public static native void sessionStatusCallback(boolean isSessionOpen);

    public static native void fullyAuthenticated(String userName, String userId, Object[] friendsIds);
}
