/*
 * Drives FacebookAppLifecycleListener through silent sign-in, sign-in with UI, sign-out and friend
 * invites, and checks what each flow reports to native code. setUp clears the current access token
 * and the account registry, registers account "1" for Ann, launches the app and drains the
 * activity starts made during launch. A test triggers a flow and, when the flow opens
 * FacebookActivity, answers it through answerScreen. It then reads the results with after, which
 * waits for one expected call, keeps only the Facebook calls and clears the log, so the next step
 * starts from an empty log.
 */
package org.cocos2dx.cpp.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private ActivityController<AppActivity> mController;
    private AppActivity mActivity;
    private FacebookAppLifecycleListener mFacebook;

    @Before
    public void setUp() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.clearAccounts();
        GraphRequest.addAccount("1", "Ann", "2", "3");
        mController = TestApp.launch();
        mActivity = mController.get();
        mFacebook = (FacebookAppLifecycleListener) FacebookAppLifecycleListener.getJniInstance();
        // The loop body is empty because each getNextStartedActivityForResult call removes one
        // queued start; the loop ends with the queue empty, so later null checks only see starts
        // made by the test.
        while (shadowOf(mActivity).getNextStartedActivityForResult() != null) {
            // Starts made while launching (the game itself) are not the screens tested here.
        }
    }

    /** Plays the user on the screen the app opened: hands its result back to the activity. */
    private void answerScreen(int resultCode, Intent data) {
        // Idling first makes sure a screen opened by posted work is already queued; otherwise
        // screen could be null and the next line would throw.
        TestApp.idle();
        ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(screen.intent, resultCode, data);
    }

    /**
     * Opens the login screen and answers it as a successful sign-in; "1" is the account registered
     * in setUp, while "9" has no registered account.
     */
    private void signIn(String accountId) {
        mFacebook.loginWithUI();
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ACCOUNT_ID, accountId));
    }

    /** Waits for a native call, then takes the Facebook native calls made so far. */
    private List<String> after(String call) throws Exception {
        // The assertion message is the awaited call, so a timeout names the call that never
        // arrived.
        assertTrue(call, TestApp.await(() -> Natives.calls.contains(call)));
        List<String> calls = facebookCalls();
        Natives.calls.clear();
        return calls;
    }

    private List<String> facebookCalls() {
        List<String> calls = new ArrayList<>();
        synchronized (Natives.calls) {
            for (String call : Natives.calls) {
                // Keeps calls starting with session, fully or invite, for example
                // sessionStatusCallback[true] or fullyAuthenticated[...], and drops native calls
                // from other modules.
                if (call.matches("(session|fully|invite).*")) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    @Test
    public void silentLoginFetchesUserDataOnlyWithAToken() throws Exception {
        mFacebook.silentLogin();
        // With no current token, silent login reports a single failure and no user data.
        assertEquals(Arrays.asList("sessionStatusCallback[false]"), after("sessionStatusCallback[false]"));
        AccessToken.setCurrentAccessToken(new AccessToken("1")); // kept from an earlier sign-in
        mFacebook.silentLogin();
        // A token for account "1" makes the listener fetch Ann's data, reported before the success
        // status.
        assertEquals(Arrays.asList("fullyAuthenticated[Ann, 1, [2, 3]]", "sessionStatusCallback[true]"),
                after("sessionStatusCallback[true]"));
    }

    @Test
    public void loginWithUiSignsInAndFetchesAgainOnceSignedIn() throws Exception {
        signIn("1");
        List<String> signedIn = Arrays.asList("fullyAuthenticated[Ann, 1, [2, 3]]", "sessionStatusCallback[true]");
        assertEquals(signedIn, after("sessionStatusCallback[true]"));
        mFacebook.loginWithUI();
        // The second loginWithUI reports the same data and status without opening a screen, as the
        // null check below confirms.
        assertEquals(signedIn, after("sessionStatusCallback[true]"));
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledOrFailedLoginReportsFailure() throws Exception {
        mFacebook.loginWithUI();
        // A cancelled screen is a failure with no toast; an error extra is also a failure, and its
        // text is shown as a toast.
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("sessionStatusCallback[false]"), after("sessionStatusCallback[false]"));
        assertNull(ShadowToast.getLatestToast());
        mFacebook.loginWithUI();
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "Enter an account id"));
        assertEquals(Arrays.asList("sessionStatusCallback[false]"), after("sessionStatusCallback[false]"));
        assertEquals("Enter an account id", ShadowToast.getTextOfLatestToast());
        assertFalse(FacebookAppLifecycleListener.isUserLoggedIn());
    }

    @Test
    public void graphErrorReportsOneFailureAndNoEarlierUsersData() throws Exception {
        // Account "9" signs in, but its data fetch fails: one failure is reported while
        // isUserLoggedIn stays true.
        signIn("9");
        List<String> failed = Arrays.asList("sessionStatusCallback[false]");
        assertEquals(failed, after("sessionStatusCallback[false]"));
        assertTrue(FacebookAppLifecycleListener.isUserLoggedIn());
        assertFalse(mFacebook.isFullyAuthenticated());
        AccessToken.setCurrentAccessToken(new AccessToken("1"));
        mFacebook.silentLogin();
        assertEquals(Arrays.asList("fullyAuthenticated[Ann, 1, [2, 3]]", "sessionStatusCallback[true]"),
                after("sessionStatusCallback[true]"));
        // Switching from Ann's token to "9" must not leave Ann's data counted as authenticated.
        AccessToken.setCurrentAccessToken(new AccessToken("9"));
        mFacebook.silentLogin();
        assertEquals(failed, after("sessionStatusCallback[false]"));
        assertFalse(mFacebook.isFullyAuthenticated());
    }

    @Test
    public void logOutSignsOutWithoutACallback() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("1"));
        mFacebook.silentLogin();
        after("sessionStatusCallback[true]");
        assertTrue(FacebookAppLifecycleListener.isUserLoggedIn() && mFacebook.isFullyAuthenticated());
        // logOut clears both flags and reports no session call to native code.
        mFacebook.logOut();
        TestApp.idle();
        assertFalse(FacebookAppLifecycleListener.isUserLoggedIn() || mFacebook.isFullyAuthenticated());
        assertTrue(facebookCalls().isEmpty());
    }

    @Test
    public void inviteFriendNeedsSignInAndReportsTheInviteScreensResult() throws Exception {
        // Without a token, the invite fails at once and opens no screen.
        mFacebook.inviteFriend();
        assertEquals(Arrays.asList("inviteFriendCallback[false]"), after("inviteFriendCallback[false]"));
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        AccessToken.setCurrentAccessToken(new AccessToken("1"));
        mFacebook.inviteFriend();
        // With a token, an OK result reports success; a cancel or an error extra reports failure.
        answerScreen(Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("inviteFriendCallback[true]"), after("inviteFriendCallback[true]"));
        mFacebook.inviteFriend();
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("inviteFriendCallback[false]"), after("inviteFriendCallback[false]"));
        mFacebook.inviteFriend();
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "No network"));
        assertEquals(Arrays.asList("inviteFriendCallback[false]"), after("inviteFriendCallback[false]"));
    }

    @Test
    public void appEventsFollowResumeAndPause() {
        // The activity was resumed once during launch; pausing here should leave exactly one
        // activate and one deactivate entry, each followed by the package name.
        mController.pause();
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppEventsLogger.TAG)) {
            events.add(item.msg);
        }
        String app = " " + mActivity.getPackageName();
        assertEquals(Arrays.asList("activateApp" + app, "deactivateApp" + app), events);
    }
}
