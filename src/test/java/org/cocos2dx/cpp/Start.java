/*
 * Launches the app under Robolectric, streams its log to standard output, and prints whether the
 * activity is resumed along with each listener's class name in dispatch order. The private
 * listener list is read through reflection.
 */
package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The start: launches the app under Robolectric and prints its log (mvn test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Set before launch so that startup logging is printed too.
        ShadowLog.stream = System.out;
        AppActivity activity = TestApp.launch().get();
        System.out.println("AppActivity resumed: " + activity.isResumed());
        // Found by name at run time; renaming the field makes this throw NoSuchFieldException.
        Field listeners = AppActivity.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (Object listener : (Iterable<?>) listeners.get(activity)) {
            System.out.println("  listener: " + listener.getClass().getSimpleName());
        }
    }
}
