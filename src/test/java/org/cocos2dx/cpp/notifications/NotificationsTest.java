/*
 * Checks how NotificationLifecycleListener schedules, cancels, saves, reschedules and posts local
 * notifications, plus remote token registration and push posting. setUp launches the app and
 * shadows the alarm and notification managers. alarmTimes maps each scheduled alarm's notification
 * key to its trigger time and asserts that each alarm targets LocalNotificationReceiver.
 * newListener clears the static instance, so getInstance builds a new listener from the saved
 * entries. scheduleLocalNotification takes a time, id, title, body, one more argument, a
 * notification id, and a flag; the tests use the flag to choose between a delay in seconds and an
 * absolute time in seconds.
 */
package org.cocos2dx.cpp.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.TestApp;
import org.cocos2dx.hellocpp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final long AT = 2000000000L; // seconds
    /**
     * Expected key for id 666 at AT: "666" joined to the millisecond time 2000000000000 reads as
     * 6662000000000000, and adding 666 gives 6662000000000666, whereas id 7 keeps key 7.
     */
    private static final long KEY_666 = 666 + Long.parseLong("666" + AT * 1000);
    private Context app;
    private NotificationLifecycleListener nl;
    private AlarmManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
        app = PuzzleCraftApplication.getAppInstance();
        nl = NotificationLifecycleListener.getInstance();
        manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(manager);
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Alarm time by the notification key its intent carries. */
    private Map<Long, Long> alarmTimes() {
        Map<Long, Long> times = new TreeMap<Long, Long>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
            // An alarm whose intent lacks the id extra would appear under key -1.
            times.put(intent.getLongExtra(NotificationLifecycleListener.INTENT_KEY_NOTIFICATION_ID, -1), alarm.triggerAtTime);
        }
        return times;
    }

    private void newListener() {
        NotificationLifecycleListener.sInstance = null;
        nl = NotificationLifecycleListener.getInstance();
    }

    @Test
    public void scheduleSetsAlarmsAtTheirTimeAndSavesThem() {
        long before = System.currentTimeMillis();
        // With the flag false the time is absolute, so 7 fires at AT * 1000 ms; with it true, 60
        // is a delay from now.
        nl.scheduleLocalNotification(AT, 7, "T", "B", null, 1, false);
        nl.scheduleLocalNotification(60, 8, "T", "B", null, 1, true);
        nl.scheduleLocalNotification(AT, 666, "T", "a", null, 1, false);
        // Two schedules for 666 at different times get distinct keys, so both alarms stay and four
        // are counted.
        nl.scheduleLocalNotification(AT + 1, 666, "T", "b", null, 1, false);
        long after = System.currentTimeMillis();

        Map<Long, Long> times = alarmTimes();
        assertEquals(4, times.size());
        assertEquals(AT * 1000, (long) times.get(7L));
        // The delay is measured when the call runs, so the trigger time is bounded by the clock
        // taken before and after scheduling.
        assertTrue(times.get(8L) >= before + 60000 && times.get(8L) <= after + 60000);
        assertEquals(AT * 1000, (long) times.get(KEY_666));
        assertEquals(AT * 1000 + 1000, (long) times.get(666 + Long.parseLong("666" + (AT * 1000 + 1000))));
        assertTrue(nl.isLocalNotificationRegistered(7) && nl.isLocalNotificationRegistered(666));
        assertFalse(nl.isLocalNotificationRegistered(9));
        assertEquals(4, NotificationLifecycleListener.getScheduledLocalNotifications(app).size());
    }

    @Test
    public void cancelRemovesAlarmsAndEntries() {
        nl.scheduleLocalNotification(60, 7, "T", "B", null, 1, true);
        nl.scheduleLocalNotification(60, 8, "T", "B", null, 1, true);
        nl.scheduleLocalNotification(AT, 666, "T", "B", null, 1, false);

        // cancelLocalNotification returns true only for a registered id; cancelling again or
        // cancelling an unknown id gives false.
        assertTrue(nl.cancelLocalNotification(7));
        assertFalse(nl.cancelLocalNotification(7));
        assertFalse(nl.cancelLocalNotification(99));
        assertFalse(nl.isLocalNotificationRegistered(7));
        assertEquals(2, alarmTimes().size());
        assertFalse(alarmTimes().containsKey(7L));

        nl.cancelAllLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // A fresh listener knows neither remaining id, so cancelAllLocalNotifications cleared the
        // saved entries as well as the alarms.
        newListener();
        assertFalse(nl.isLocalNotificationRegistered(8) || nl.isLocalNotificationRegistered(666));
    }

    @Test
    public void savedEntriesComeBackAndAreRescheduled() throws Exception {
        nl.scheduleLocalNotification(AT, 7, "T", "B", null, 1, false);
        nl.scheduleLocalNotification(AT, 666, "T", "B", null, 1, false);
        nl.scheduleLocalNotification(AT, 9, "T", "", null, 1, false);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling through AlarmManager leaves the listener's saved entries in place, so
            // only the saved data can bring the alarms back.
            manager.cancel(alarm.operation); // as a reboot does
        }

        newListener();
        // The reloaded listener knows 666 under its compound key.
        assertTrue(nl.isLocalNotificationRegistered(7) && nl.isLocalNotificationRegistered(KEY_666));
        nl.rescheduleNotifications();
        Map<Long, Long> times = alarmTimes();
        assertEquals(2, times.size());
        assertEquals(AT * 1000, (long) times.get(7L));
        assertEquals(AT * 1000, (long) times.get(KEY_666));
        // Id 9 was scheduled with an empty body and is neither rescheduled nor registered, leaving
        // two alarms and two saved entries.
        assertFalse(nl.isLocalNotificationRegistered(9));
        assertEquals(2, NotificationLifecycleListener.getScheduledLocalNotifications(app).size());

        nl.scheduleLocalNotification(60, 666, "T", "B", null, 1, true);
        Thread.sleep(5); // a delta is measured from now again
        nl.rescheduleNotifications();
        // After rescheduling, three entries are saved: the two restored ones and the delay-based
        // 666.
        assertEquals(3, NotificationLifecycleListener.getScheduledLocalNotifications(app).size());
    }

    @Test
    public void firedAlarmPostsTheNotificationOnce() {
        // After the three alarms fire, two notifications are posted. Each is tagged with its id as
        // a string and numbered with the notification id passed in. The empty title of 7 becomes
        // the app name, and 9, with an empty body, is not posted. Firing also removes the saved
        // entries.
        nl.scheduleLocalNotification(60, 7, "", "Body", null, 5, true);
        nl.scheduleLocalNotification(60, 8, "Title", "Body 8", null, 3, true);
        nl.scheduleLocalNotification(60, 9, "Title", "", null, 1, true);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        TestApp.idle();

        assertEquals(2, shown.size());
        Bundle n7 = shown.getNotification("7", 5).extras;
        assertEquals(app.getString(R.string.app_name), n7.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n7.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Title", shown.getNotification("8", 3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, NotificationLifecycleListener.getScheduledLocalNotifications(app).size());
        assertFalse(nl.isLocalNotificationRegistered(7) || nl.isLocalNotificationRegistered(9));
    }

    @Test
    public void remoteRegistrationGetsATokenUntilItIsRefreshed() throws Exception {
        // Registration finishes after the call returns, so it is awaited; the token must equal
        // what InstanceID returns for the GPG_APP_ID sender with the GCM scope.
        nl.registerForRemoteNotification();
        assertTrue(TestApp.await(() -> nl.isRemoteNotificationRegistered()));
        String token = nl.getGCMID();
        assertEquals(token, com.google.android.gms.iid.InstanceID.getInstance(app).getToken(
                app.getString(R.string.GPG_APP_ID), com.google.android.gms.gcm.GoogleCloudMessaging.INSTANCE_ID_SCOPE, null));

        // A token refresh drops the registration.
        Robolectric.setupService(GCMInstanceService.class).onTokenRefresh();
        assertTrue(TestApp.await(() -> !nl.isRemoteNotificationRegistered()));
    }

    private void push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        Robolectric.setupService(GCMReceiverService.class).onMessageReceived("sender", data);
    }

    @Test
    public void pushMessagePostsItsStringUnderItsTag() {
        // The push's loc-key names a string resource, and the notification is posted under the
        // message's tag with that text's hashCode as its id.
        push("{\"loc-key\":\"obb_file_not_found\",\"loc-args\":[\"5\"],\"tag\":\"t\"}");
        String text = app.getString(R.string.obb_file_not_found);
        Bundle n = shown.getNotification("t", text.hashCode()).extras;
        assertEquals(text, n.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), n.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A message with no data, a truncated JSON string and an unknown string key each post
        // nothing, so the count stays at one.
        Robolectric.setupService(GCMReceiverService.class).onMessageReceived("sender", new Bundle());
        push("{\"loc-key\":");
        push("{\"loc-key\":\"no_such_string\",\"tag\":\"u\"}");
        assertEquals(1, shown.size());
    }
}
