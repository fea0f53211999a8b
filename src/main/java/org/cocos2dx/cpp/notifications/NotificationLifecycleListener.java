/*
 * Keeps the app's schedule of local notifications and its push registration token. Scheduled
 * entries sit in a LongSparseArray keyed by notification ID and are written as JSON to default
 * shared preferences after each change; LocalNotificationReceiver reads that saved copy when an
 * alarm fires. Every scheduling call sets an AlarmManager broadcast alarm whose request code comes
 * from a running counter and is recorded on the model, so cancelling can rebuild the same
 * PendingIntent. The single instance listens on the event bus between an activity's onStart and
 * onStop and saves the schedule in onDestroy. Token fetches run on one background thread.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.notifications.models.LocalNotificationModel;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.hellocpp.R;

public class NotificationLifecycleListener extends AppLifecycle {
	
	
	/**
	 * Format version of the saved schedule; saved JSON found with no version stored (read as 0) is
	 * discarded once, then 1 is written.
	 */
	private static final int CURRENT_VERSION = 1;
	private static final String KEY_CURRENT_VERSION = "current_version";
	private static final String TAG = "Notifications";
    public static NotificationLifecycleListener sInstance;
    
    private static final String KEY_SCHEDULED_LOCAL_NOTIFICATIONS = "scheduled_notifications";
    public static final String INTENT_KEY_NOTIFICATION_ID = "notificationID";
    
    /**
     * The TypeToken keeps the generic type, so Gson routes this exact type to the registered
     * SparseArrayTypeAdapter when reading and writing.
     */
    private static final Type LOCAL_NOTIFICATION_TYPE = new TypeToken<LongSparseArray<LocalNotificationModel>>(){}.getType();
    
    private static Gson sGson = new GsonBuilder().registerTypeAdapter(LOCAL_NOTIFICATION_TYPE, new SparseArrayTypeAdapter<LocalNotificationModel>(LocalNotificationModel.class)).create();


    /**
     * Request code for the next alarm's PendingIntent, bumped per alarm; it is not saved and
     * starts at 0 for each new instance.
     */
    private int mCurrentNotificationCount = 0;
    private Bus mBus;
    /**
     * Written on the executor thread and read by callers on other threads, hence volatile; null
     * means no token yet or one cleared by a refresh.
     */
    private volatile String mGcmID;
    private Executor mGCMExecutor;
    private LongSparseArray<LocalNotificationModel> mScheduledNotifications;

    private NotificationLifecycleListener() {
        mGCMExecutor = Executors.newSingleThreadExecutor();
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
        // The saved schedule is loaded once here; later changes go to this map and are written
        // back.
        mScheduledNotifications = getScheduledLocalNotifications(PuzzleCraftApplication.getAppInstance().getAppContext());
    }

	public static NotificationLifecycleListener getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationLifecycleListener();
        }
        return sInstance;
    }

    @Override
    public void onStart(Activity activity) {
    	super.onStart(activity);
        // Registering on start lets token refresh events reach onTokenRefreshEvent only while an
        // activity is started; onStop undoes it.
        mBus.register(this);
    }


	@Override
	public void onStop(Activity activity) {
		super.onStop(activity);
		mBus.unregister(this);
	}
	

	@Override
	public void onDestroy(Activity activity) {
        saveLocalNotifications();
		super.onDestroy(activity);
	}

    @Subscribe
	public void onTokenRefreshEvent(GCMInstanceService.OnTokenRefreshedEvent onTokenRefreshedEvent) {
		// Dropping the token makes isRemoteNotificationRegistered false until
		// registerForRemoteNotification fetches a new one.
		mGcmID = null;
	}
    
    public static LongSparseArray<LocalNotificationModel> getScheduledLocalNotifications(Context context) {
        String scheduledLocalNotificationJSON = getDefaultSharedPreferences(context).getString(KEY_SCHEDULED_LOCAL_NOTIFICATIONS, null);

        // With no version stored yet, any saved JSON is deleted with a synchronous commit and an
        // empty schedule is returned; the version is then stored as 1, so later reads keep their
        // data.
        int currentVersion = getDefaultSharedPreferences(PuzzleCraftApplication.getAppInstance().getAppContext()).getInt(KEY_CURRENT_VERSION, 0);
        if (currentVersion == 0 && !TextUtils.isEmpty(scheduledLocalNotificationJSON)) {
            scheduledLocalNotificationJSON = null;
            getDefaultSharedPreferences(PuzzleCraftApplication.getAppInstance().getAppContext()).edit().remove(KEY_SCHEDULED_LOCAL_NOTIFICATIONS).commit();
        }

        if (currentVersion != CURRENT_VERSION) {
            getDefaultSharedPreferences(PuzzleCraftApplication.getAppInstance().getAppContext()).edit().putInt(KEY_CURRENT_VERSION, CURRENT_VERSION).apply();
        }
        
        return TextUtils.isEmpty(scheduledLocalNotificationJSON) ? new LongSparseArray<LocalNotificationModel>() : sGson.<LongSparseArray<LocalNotificationModel>>fromJson(scheduledLocalNotificationJSON, LOCAL_NOTIFICATION_TYPE);
    }
    
	private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public void saveLocalNotifications() {
        String localNotificationJSON = sGson.toJson(mScheduledNotifications, LOCAL_NOTIFICATION_TYPE);
        getDefaultSharedPreferences(PuzzleCraftApplication.getAppInstance().getAppContext()).edit().putString(KEY_SCHEDULED_LOCAL_NOTIFICATIONS, localNotificationJSON).apply();
    }

    public void removeNotification(long notificationID, long timeStamp) {
    	
    	// ID 666 is replaced by the key derived from its alarm time, timeStamp (seconds) in
    	// milliseconds; other IDs are used as given.
    	if (notificationID == 666) {
    		notificationID = getKeyForNotificationWithSameID(timeStamp * 1000, notificationID);
    	}
    	
        // Removing an absent key changes nothing, but the schedule is saved either way.
        mScheduledNotifications.remove(notificationID);
        saveLocalNotifications();
    }

    /**
     * Alarm IDs are cleared and every saved entry is scheduled again, under the key its new alarm
     * time gives. A delta entry is measured from now again.
     */
    public void rescheduleNotifications() {
    	
    	List<LocalNotificationModel> notificationsToRemove = new ArrayList<LocalNotificationModel>();
    	// Walked on a copy, so entries put again under new keys are not walked again.
    	LongSparseArray<LocalNotificationModel> scheduledNotifications = mScheduledNotifications.clone();
    	
        for (int i = 0; i < scheduledNotifications.size(); i++) {
            LocalNotificationModel localNotificationModel = scheduledNotifications.get(scheduledNotifications.keyAt(i));

            localNotificationModel.clearAlarmIDs();
            Log.d(TAG, "rescheduleNotifications: id: " + localNotificationModel.getId() + " title: " + localNotificationModel.getTitle() +
                    " message: " + localNotificationModel.getBody() + " timestamp: " + localNotificationModel.getTimestamp());
            
            // Empty bodies are not rescheduled; they are removed after the loop through
            // removeNotification, which also derives the key for ID 666.
            if (TextUtils.isEmpty(localNotificationModel.getBody())) {
            	notificationsToRemove.add(localNotificationModel);
            } else {
            	// The old key goes first, so scheduleLocalNotification finds no entry under the ID
            	// and builds a new model from these fields with one new alarm ID.
            	mScheduledNotifications.remove(scheduledNotifications.keyAt(i));
            	scheduleLocalNotification(localNotificationModel.getTimestamp(), localNotificationModel.getId(),
                        localNotificationModel.getTitle(), localNotificationModel.getBody(),
                        localNotificationModel.getSoundName(), localNotificationModel.getBadgeNumber(),
                        localNotificationModel.isDelta());
            }
        }

        for (LocalNotificationModel model : notificationsToRemove) {
        	removeNotification(model.getId(), model.getTimestamp());
        }
    }

    public void registerForRemoteNotification() {
        // getToken blocks on network I/O, so it runs on the single background executor, where
        // calls queue and run one at a time.
        mGCMExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InstanceID instanceID = InstanceID.getInstance(PuzzleCraftApplication.getAppInstance());
                String gcmToken = null;
                try {
                    gcmToken = instanceID.getToken(
                            PuzzleCraftApplication.getAppInstance().getResources().getString(R.string.GPG_APP_ID),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    CrashlyticsUtils.logException(e);
                }

                // A failed or empty fetch leaves the previous token in place.
                if (!TextUtils.isEmpty(gcmToken)) {
                    mGcmID = gcmToken;
                }
            }
        });
    }

    public boolean isRemoteNotificationRegistered() {
        return !TextUtils.isEmpty(mGcmID);
    }

    /**
     * timestamp is in seconds: a wall-clock time if isDelta is false, else an offset from now; 60
     * with isDelta gives an alarm at now plus 60000 ms.
     */
    public void scheduleLocalNotification(long timestamp, long notificationID, String notificationTitle,
                                          String notificationBody, String soundName, int badgeNumber, boolean isDelta) {
        AlarmManager alarmManager = (AlarmManager) PuzzleCraftApplication.getAppInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
        	// An entry already under this ID is reused as it is: only the new alarm ID is
        	// appended, and the passed title, body and time are not stored on it.
        	LocalNotificationModel localNotificationModel = mScheduledNotifications.get(notificationID);
        	
        	if (localNotificationModel  == null) {
        		localNotificationModel = new LocalNotificationModel(notificationID, timestamp, notificationTitle,
                        notificationBody, soundName, badgeNumber, isDelta);
        	}
        	
        	// The counter's current value is recorded here and then used as the request code below
        	// before it is incremented, so cancelling can rebuild this alarm's PendingIntent.
        	localNotificationModel.addNotificationID(mCurrentNotificationCount);
        	
        	long calculatedTimeStamp = timestamp * 1000;
        	if (isDelta) {
        		calculatedTimeStamp = calculatedTimeStamp + System.currentTimeMillis();
        	}
        	
        	// For ID 666 the key comes from the alarm time, so several such notifications at
        	// different times are kept side by side; the lookup above used the raw 666 and so
        	// finds none of them.
        	if (notificationID == 666) {
        		notificationID = getKeyForNotificationWithSameID(calculatedTimeStamp, notificationID);
        	}
        	
            mScheduledNotifications.put(notificationID, localNotificationModel);
            
            Intent intent = new Intent(PuzzleCraftApplication.getAppInstance().getAppContext(), LocalNotificationReceiver.class);
            // The receiver gets this stored key, not the raw ID.
            intent.putExtra(INTENT_KEY_NOTIFICATION_ID, notificationID);
            // RTC fires at the wall-clock time without waking the device; a sleeping device gets
            // it when it next wakes.
            alarmManager.set(AlarmManager.RTC, calculatedTimeStamp,
			        PendingIntent.getBroadcast(PuzzleCraftApplication.getAppInstance().getAppContext(), mCurrentNotificationCount++, 
			    		intent,
			        PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Saved even when no AlarmManager is available, in which case nothing changed.
        saveLocalNotifications();
    }
    
    /**
     * Puts the digits 666 before the millisecond time and adds the ID: time 1000 gives 6661000 +
     * 666 = 6661666. Different times give different keys; if the joined digits exceed long range,
     * parseLong throws NumberFormatException.
     */
    private long getKeyForNotificationWithSameID(long timeStamp, long notificationID) {
    	/*
    	 *  if the notification id equals 666,
    	 *  create a new notification id dynamically based on timeStamp
    	 */
    	return notificationID + Long.parseLong("666" + Long.toString(timeStamp));
    }

    public boolean isLocalNotificationRegistered(long localNotificationID) {
    	
    	// Entries for ID 666 are stored under time-derived keys, so they are found by scanning the
    	// models' own IDs; other IDs are looked up by key.
    	if (localNotificationID == 666) {
    		for (int i = 0; i < mScheduledNotifications.size(); i++) {
                LocalNotificationModel localNotificationModel = mScheduledNotifications.get(mScheduledNotifications.keyAt(i));
                if (localNotificationModel.getId() == localNotificationID) {
                	return true;
                }
    		}
    	}
    	
    	return !(mScheduledNotifications == null 
    			|| (mScheduledNotifications.get(localNotificationID) == null));
    }

    public boolean cancelLocalNotification(long localNotificationID) {
        
        // The key is looked up as given, so a raw 666 matches none of the time-derived entries and
        // returns false.
        LocalNotificationModel localNotificationModel = mScheduledNotifications.get(localNotificationID);
        if (localNotificationModel == null) {
            return false;
        } else {

            AlarmManager alarmManager = (AlarmManager) PuzzleCraftApplication.getAppInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);

            // Every alarm set for this entry is cancelled, one per recorded request code.
            for (Integer alarmID : localNotificationModel.getAlarmIDs()) {
                cancelNotification(alarmID, alarmManager);
            }

            mScheduledNotifications.remove(localNotificationID);

            saveLocalNotifications();
            
            return true;
        }
    }

    public void cancelAllLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) PuzzleCraftApplication.getAppInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
        // Alarms of every entry are cancelled before the map is cleared and the empty schedule
        // saved.
        for (int i = 0; i < mScheduledNotifications.size(); i++) {
            LocalNotificationModel localNotificationModel = mScheduledNotifications.get(mScheduledNotifications.keyAt(i));
            if (localNotificationModel != null) {
                for (Integer alarmID : localNotificationModel.getAlarmIDs()) {
                   cancelNotification(alarmID, alarmManager);
                }
            }
        }

        mScheduledNotifications.clear();

        saveLocalNotifications();
    }

    /**
     * The rebuilt PendingIntent has the same request code and target as the scheduled one;
     * PendingIntent matching ignores extras, so it matches the alarm and AlarmManager.cancel
     * removes it.
     */
    private void cancelNotification(int alarmID, AlarmManager alarmManager) {
    	
    	alarmManager.cancel(PendingIntent.getBroadcast(PuzzleCraftApplication.getAppInstance().getAppContext(), alarmID, 
				new Intent(PuzzleCraftApplication.getAppInstance().getAppContext(), LocalNotificationReceiver.class),
  				PendingIntent.FLAG_UPDATE_CURRENT));
    }

	/**
	 * Null until a fetch succeeds, and again after a token refresh event.
	 */
	public String getGCMID() {
		return mGcmID;
	}
}
