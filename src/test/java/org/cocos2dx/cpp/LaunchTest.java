/*
 * Launches AppActivity under Robolectric and checks that it is resumed, that jni_getActivity
 * returns it, and that four listeners have their jni instances set. It then posts both event kinds
 * from a background thread and waits until both have run. Last, it destroys the activity and shows
 * that a later event no longer runs.
 */
package org.cocos2dx.cpp;

import android.app.Activity;

import org.cocos2dx.cpp.facebook.FacebookAppLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.AndroidBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsTheGameWhichRunsTheListenersWork() throws Exception {
        ActivityController<AppActivity> controller = TestApp.launch();
        final AppActivity activity = controller.get();
        assertTrue(activity.isResumed());
        assertSame(activity, AppActivity.jni_getActivity());
        assertNotNull(FacebookAppLifecycleListener.getJniInstance());
        assertNotNull(TermsSDKLifecycleListener.getJniInstance());
        assertNotNull(FlurryAppLifecycleListener.getJniInstance());
        assertNotNull(MATAppLifecycleListener.getJniInstance());

        final AndroidBus bus = PuzzleCraftApplication.getAppInstance().getEventBus();
        final AtomicReference<Activity> ranWith = new AtomicReference<Activity>();
        // AtomicReference makes the values written on the threads that run the work visible to the
        // test thread.
        final AtomicReference<Boolean> ranOnGL = new AtomicReference<Boolean>(false);
        // Posting off the main thread takes AndroidBus's Handler path instead of direct delivery.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                bus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                    @Override
                    public void run(Activity runWith) {
                        ranWith.set(runWith);
                    }
                }));
                bus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
                    @Override
                    public void run() {
                        ranOnGL.set(true);
                    }
                }));
            }
        });
        background.start();
        // join waits only for the posting, not for the work, so the await below is still needed.
        background.join();
        // The GL runnable runs on the engine's GL thread, so both results are awaited instead of
        // read at once.
        assertTrue(TestApp.await(() -> ranWith.get() == activity && ranOnGL.get()));

        // Once destroyed, the activity no longer takes the bus's work.
        controller.pause().stop().destroy();
        // Cleared so that only the post below can set it.
        ranWith.set(null);
        // With no subscriber registered, Otto wraps the event in a DeadEvent and no action runs.
        bus.post(new AppActivity.EventRunWithActivity(runWith -> ranWith.set(runWith)));
        TestApp.idle();
        // Still null, which shows that onDestroy unregistered the activity.
        assertNull(ranWith.get());
        assertFalse(activity.isResumed());
    }
}
