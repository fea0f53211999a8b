/*
 * Turns an instance ID token refresh into an OnTokenRefreshedEvent posted on the application's
 * event bus for subscribers.
 */
package org.cocos2dx.cpp.notifications;

import com.google.android.gms.iid.InstanceIDListenerService;

import org.cocos2dx.cpp.PuzzleCraftApplication;

public class GCMInstanceService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		PuzzleCraftApplication.getAppInstance().getEventBus()
				.post(new OnTokenRefreshedEvent());
	}

	public class OnTokenRefreshedEvent {
	}
}
