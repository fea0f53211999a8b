/*
 * Shows a scheduled local notification when its alarm broadcast arrives. The intent's notification
 * ID is looked up in the schedule saved in preferences. A found entry with a body is posted as a
 * system notification that opens AppActivity and is then removed from the schedule.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.notifications.models.LocalNotificationModel;
import org.cocos2dx.hellocpp.R;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// -1 stands for a missing extra; broadcasts without an ID are ignored.
		long notificationID = intent.getLongExtra(NotificationLifecycleListener.INTENT_KEY_NOTIFICATION_ID, -1);
		if (notificationID != -1) {
			
			// This reads the JSON saved in preferences rather than the singleton's map;
			// scheduleLocalNotification writes that JSON on every call.
			LongSparseArray<LocalNotificationModel> localNotifications = NotificationLifecycleListener.getScheduledLocalNotifications(context);
			LocalNotificationModel localNotification = localNotifications.get(notificationID);
			
			if (localNotification != null) {
				
				if (TextUtils.isEmpty(localNotification.getBody())) {
					// nothing to show => remove notification
					NotificationLifecycleListener.getInstance().removeNotification(localNotification.getId(), localNotification.getTimestamp());
					return;
				}
				
				Uri defaultNotificationSound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				Intent gameIntent = new Intent(context, AppActivity.class);
				gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent onClickPendingIntent = PendingIntent.getActivity(
						context, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				
				
				String title;
				
				// With no title the app's label is used, as for push notifications.
				if (TextUtils.isEmpty(localNotification.getTitle())) {
					title = PuzzleCraftApplication.getAppInstance().getAppContext().getResources().getString(PuzzleCraftApplication.getAppInstance().getAppContext().getApplicationInfo().labelRes);
				} else {
					title = localNotification.getTitle();
				}
				
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
						context)
						.setSmallIcon(R.drawable.notification_icon_small)
						.setLargeIcon(
								BitmapFactory.decodeResource(PuzzleCraftApplication.getAppInstance()
										.getResources(), R.drawable.ic_launcher))
						.setContentTitle(
								title)
						.setContentText(localNotification.getBody()).setAutoCancel(true)
						.setSound(defaultNotificationSound)
						.setColor(PuzzleCraftApplication.getAppInstance().getResources().getColor(R.color.notification_accent_color))
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
						.setContentIntent(onClickPendingIntent);


				NotificationCompat.BigTextStyle notificationBigStyle = new NotificationCompat.BigTextStyle(
						notificationBuilder).bigText(localNotification.getBody());

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The model ID as tag and the badge number as ID identify the notification; a
				// later one with the same pair replaces it.
				notificationManager.notify(Long.toString(localNotification.getId()), localNotification.getBadgeNumber(),
						notificationBigStyle.build());
				
				// The intent's value is already the stored key, derived for ID 666, so
				// removeNotification uses it unchanged.
				NotificationLifecycleListener.getInstance().removeNotification(notificationID, localNotification.getTimestamp());
			}
		}
	}
}
