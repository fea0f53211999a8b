/*
 * Robolectric tests of the service listeners that the game calls. They cover the terms dialog and
 * its stored verdict, the pop offer, the share intent, Flurry and MAT tracking checked through
 * their log output, crash logging, and the expansion downloader started by an alarm. Native
 * callbacks are checked through the strings that Natives records. setUp clears the static offer,
 * tracker and Flurry state first, because that state outlives a single test in the same JVM.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.chillingo.liboffers.OfferSession;
import com.chillingo.liboffers.OfferSessionFactory;
import com.chillingo.libterms.TermsDialogActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.mobileapptracker.MobileAppTracker;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.services.ExpansionDownloaderReceiver;
import org.cocos2dx.cpp.services.ExpansionDownloaderService;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terms and offers, sharing, Flurry, MAT, crash reports and the expansion downloader. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() {
        OfferSessionFactory.reset();
        MobileAppTracker.reset();
        // Ending with a null context ends any session left active by an earlier test.
        FlurryAgent.onEndSession(null);
    }

    /**
     * Matches by prefix, so "shareCallback" finds "shareCallback[true]". The copy is a snapshot,
     * so the loop never walks the synchronized list while another thread adds to it.
     */
    private static List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (String call : new ArrayList<>(Natives.calls)) {
            if (call.startsWith(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Joins every message for the tag, one per line, so a contains check can find text from any
     * entry.
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /**
     * Each call takes the next activity started from the application, or null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showTermsBeforeTheVerdictOpensTheDialogWhoseAnswerFinishesTerms() throws Exception {
        TestApp.launch();
        TermsSDKLifecycleListener terms = TermsSDKLifecycleListener.getInstance();
        terms.showTerms();
        TestApp.idle();
        // Nothing is reported while the dialog is still open.
        assertEquals(0, calls("termsFinishedCallback").size());
        Intent dialog = nextStarted();
        assertEquals(TermsDialogActivity.class.getName(), dialog.getComponent().getClassName());

        // The dialog is built from the very intent the listener started; button1 gives the
        // positive answer.
        Robolectric.buildActivity(TermsDialogActivity.class, dialog).setup().get()
                .findViewById(android.R.id.button1).performClick();
        TestApp.idle();
        assertEquals(Arrays.asList("termsFinishedCallback[true]"), calls("termsFinishedCallback"));
    }

    @Test
    public void aVerdictFromAnEarlierRunAnswersShowTermsAtOnce() throws Exception {
        // A negative click (button2) before launch leaves a verdict that later runs find.
        Robolectric.buildActivity(TermsDialogActivity.class).setup().get()
                .findViewById(android.R.id.button2).performClick();
        TestApp.launch();
        TermsSDKLifecycleListener.getInstance().showTerms();
        // Checked before idling, so the stored verdict is answered at once.
        assertEquals(Arrays.asList("termsFinishedCallback[false]"), calls("termsFinishedCallback"));
        TestApp.idle();
        // No dialog was started.
        assertNull(nextStarted());

        // Asked before the SDK has started: the verdict it then gives is the only answer.
        Natives.calls.clear();
        // A fresh instance rather than the singleton. showTerms comes before onCreate, and exactly
        // one false callback follows once onCreate runs.
        TermsSDKLifecycleListener early = new TermsSDKLifecycleListener();
        early.showTerms();
        early.onCreate(AppActivity.jni_getActivity(), null);
        assertEquals(Arrays.asList("termsFinishedCallback[false]"), calls("termsFinishedCallback"));
    }

    @Test
    public void termsUrlsComeFromTheSdk() throws Exception {
        TestApp.launch();
        TermsSDKLifecycleListener terms = TermsSDKLifecycleListener.getInstance();
        // The getters below return what the SDK reports after initialization.
        terms.initializeSDK();
        assertEquals("https://terms.example.com/tos", terms.getURLForTOS());
        assertEquals("https://terms.example.com/eula", terms.getURLForEULA());
        assertEquals("https://terms.example.com/privacy", terms.getURLForPrivacyPolicy());
    }

    @Test
    public void popOfferShowsAndHidesUntilTheActivityCloses() throws Exception {
        ActivityController<AppActivity> controller = TestApp.launch();
        TermsSDKLifecycleListener terms = TermsSDKLifecycleListener.getInstance();
        // Taken before showing, so the asserts check the same session that the listener shows,
        // hides and closes.
        OfferSession session = OfferSessionFactory.getSession();
        terms.showPopOffer();
        TestApp.idle();
        assertTrue(session.isUIShown());
        terms.hidePopOffer();
        TestApp.idle();
        assertFalse(session.isUIShown());
        controller.pause().stop().destroy();
        assertTrue(session.isClosed());
    }

    @Test
    public void shareStartsASendIntentWithTheTextAndFile() throws Exception {
        AppActivity activity = TestApp.launch().get();
        File picture = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "score.png");
        // Three arbitrary bytes; the share only needs the file to exist.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ShareAppLifecycleListener.getInstance().shareIntentWithPicture("score.png", "My score");
        TestApp.idle();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text, a file URI of the written path, and a true callback.
        assertEquals(Arrays.asList("shareCallback[true]"), calls("shareCallback"));
    }

    @Test
    public void shareWithAnEmptyNameAMissingFileOrADeniedPermissionFails() throws Exception {
        AppActivity activity = TestApp.launch().get();
        // An empty name and a missing file each fail with one false callback and start nothing.
        ShareAppLifecycleListener.getInstance().shareIntentWithPicture("", "My score");
        ShareAppLifecycleListener.getInstance().shareIntentWithPicture("missing.png", "My score");
        TestApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("shareCallback[false]", "shareCallback[false]"), calls("shareCallback"));

        // The storage permission asked for a share is denied.
        Natives.calls.clear();
        // Goes through AppActivity, which forwards the result to every listener; the denied result
        // yields one false callback.
        activity.onRequestPermissionsResult(82491, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertEquals(Arrays.asList("shareCallback[false]"), calls("shareCallback"));
    }

    @Test
    public void flurrySessionFollowsTheActivityAndLogsPurchases() throws Exception {
        ActivityController<AppActivity> controller = TestApp.launch();
        FlurryAppLifecycleListener flurry = FlurryAppLifecycleListener.getInstance();
        flurry.initializeFlurry();
        TestApp.idle();
        assertTrue(FlurryAgent.isSessionActive());
        flurry.logInAppPurchase("order-1");
        // Stopping the activity ends the Flurry session, and start opens it again.
        controller.pause().stop();
        TestApp.idle();
        assertFalse(FlurryAgent.isSessionActive());
        // Logged while no session is active, and the asserts show it never reaches the log.
        flurry.logInAppPurchase("order-2");
        controller.start();
        TestApp.idle();
        assertTrue(FlurryAgent.isSessionActive());
        String logged = log("FlurryAgent");
        assertTrue(logged, logged.contains("event iap_any {id=order-1}"));
        assertFalse(logged, logged.contains("order-2"));
    }

    @Test
    public void matMeasuresSessionsPurchasesAndLogins() throws Exception {
        ActivityController<AppActivity> controller = TestApp.launch();
        MATAppLifecycleListener mat = MATAppLifecycleListener.getInstance();
        mat.initializeMobileAppTracker();
        TestApp.idle();
        controller.pause().resume();
        TestApp.idle();
        // InAppData is an inner class, so it is created through the listener instance.
        InAppsLifecycleListener.InAppData data = InAppsLifecycleListener.getInstance().new InAppData();
        data.mSkuID = "gems";
        data.mPrice = 0.99;
        data.mCurrencyCode = "EUR";
        // One item of 0.99 in EUR is logged as "gems 1 x 0.99 = 0.99", that is, quantity 1 times
        // the price.
        mat.logInAppPurchase(data, "token-1");
        mat.logServerLogin("user-7", "fb-9");
        TestApp.idle();
        String logged = log("MobileAppTracker");
        // Counts whole lines equal to "session"; after initialization plus a pause and resume
        // there is exactly one.
        assertEquals(logged, 1, Collections.frequency(Arrays.asList(logged.split("\n")), "session"));
        for (String sent : new String[]{"userId user-7", "facebookUserId fb-9", "event login",
                "event purchase revenue=0.99 currency=EUR ref=token-1 items=[gems 1 x 0.99 = 0.99]"}) {
            assertTrue(logged, logged.contains(sent));
        }
    }

    @Test
    public void crashReportIsSentAndTheCallerGoesOn() {
        Exception error = new Exception("cloud save failed");
        // The exception is logged under the Crashlytics tag and the call returns normally.
        CrashlyticsUtils.logException(error);
        assertSame(error, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
    }

    @Test
    public void alarmStartsTheDownloaderWhoseLicenceIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver starts ExpansionDownloaderService for any intent that reaches it here.
        new ExpansionDownloaderReceiver().onReceive(app, new Intent("alarm"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());

        ServiceController<ExpansionDownloaderService> service =
                Robolectric.buildService(ExpansionDownloaderService.class, start).create();
        final List<Integer> states = new ArrayList<>();
        // Records each message's arg1, the download state sent to the client.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> states.add(msg.arg1)));
        // Registers the client messenger with the service through a proxy on its binder.
        DownloaderServiceMarshaller.CreateProxy(new Messenger(service.get().onBind(start))).onClientUpdated(client);
        service.startCommand(0, 1);
        TestApp.idle();
        assertEquals(Arrays.asList(IDownloaderClient.STATE_FAILED_UNLICENSED), states);
        // After refusing the licence, the service sends only the unlicensed failure state and
        // stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(log("DownloaderService").contains("licence refused"));
        // File.list returns null when the directory doesn't exist, so no expansion directory was
        // created.
        assertNull(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()).list());
    }
}
