/*
 * Turns a push message into a system notification. The message extra holds JSON that is parsed
 * into an Alert. Its loc key names a string resource, whose text gets the loc args filled in and
 * is shown under the app label with a tap action that opens AppActivity. Messages that are empty,
 * fail to parse, lack a loc key, name no string resource or yield empty text produce no
 * notification.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Formatter;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.notifications.models.Alert;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.hellocpp.R;

public class GCMReceiverService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		String jsonData = data.getString("message");

		if (TextUtils.isEmpty(jsonData)) {
			return;
		}

		Alert jsonModel = null;
		try {
			jsonModel = new Gson()
					.fromJson(jsonData, Alert.class);
		} catch (final JsonSyntaxException exc) {
			exc.printStackTrace();
			CrashlyticsUtils.logException(exc);
		}

		// A parse failure leaves jsonModel null, so the message is dropped here.
		if (jsonModel != null && jsonModel.getLocKey() != null) {
			
			int resID = 0;
			try {
				resID = PuzzleCraftApplication.getAppInstance().getResources()
						.getIdentifier(jsonModel.getLocKey(), "string",
								getPackageName());
			} catch (NullPointerException exc) {
				exc.printStackTrace();
				CrashlyticsUtils.logException(exc);
			}
			
			// getIdentifier returns 0 when no string has that name, and 0 also remains if the
			// lookup threw, so both cases are logged and dropped.
			if (resID == 0) {
				CrashlyticsUtils.logException(new Exception("could not found res with id: "  + jsonModel.getLocKey()));
				return;
			}
			
			
			List<String> args = jsonModel.getLocArgs();
			String message = PuzzleCraftApplication.getAppInstance().getString(resID);
			
			if (TextUtils.isEmpty(message)) {
				return;
			}
			
			// if there are format arguments replace them with placeholders from
			// java
			if (args != null && args.size() > 0) {
				// %@ placeholders become %s so Formatter accepts them, and the args fill them in
				// order: "%@ lives left" with args ["3"] gives "3 lives left".
				message = message.replaceAll("%@", "%s");

				StringBuilder stringBuilder = new StringBuilder();
				Formatter formatter = new Formatter(stringBuilder);
				formatter.format(message, args.toArray());

				message = stringBuilder.toString();
			}

			Uri defaultNotificationSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// CLEAR_TOP with SINGLE_TOP brings a running AppActivity to the front instead of
			// stacking a new one; request code 0 with FLAG_UPDATE_CURRENT means every such
			// notification shares one PendingIntent.
			Intent intent = new Intent(this, AppActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent onClickPendingIntent = PendingIntent.getActivity(
					this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.notification_icon_small)
					.setLargeIcon(
							BitmapFactory.decodeResource(PuzzleCraftApplication.getAppInstance()
									.getResources(), R.drawable.ic_launcher))
					.setContentTitle(
							PuzzleCraftApplication
									.getAppInstance()
									.getString(
											PuzzleCraftApplication
													.getAppInstance()
													.getApplicationInfo().labelRes))
					.setContentText(message).setAutoCancel(true)
					.setSound(defaultNotificationSound)
					.setColor(PuzzleCraftApplication.getAppInstance().getResources().getColor(R.color.notification_accent_color))
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
					.setContentIntent(onClickPendingIntent);


			// Big text style lets the full message show when the notification is expanded.
			NotificationCompat.BigTextStyle notificationBigStyle = new NotificationCompat.BigTextStyle(
					notificationBuilder).bigText(message);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The tag plus the hash of the text identify the notification, so a later push with
			// the same tag and text replaces it rather than adding another.
			notificationManager.notify(jsonModel.getTag(), message.hashCode(),
					notificationBigStyle.build());
		}
	}
}
