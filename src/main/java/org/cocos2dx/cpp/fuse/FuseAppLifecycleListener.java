package org.cocos2dx.cpp.fuse;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.FuseEvent;
import com.fusepowered.util.Player;
import com.fusepowered.util.VerifiedPurchase;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;

/**
 * Bridges the Fuse SDK to the native game code.
 *
 * Activity lifecycle events are forwarded to the Fuse session. Fuse callbacks are posted through the
 * application event bus and handed to the native side (methods starting with 'jni') on the GL surface thread.
 */
public class FuseAppLifecycleListener extends AppLifecycle implements FuseSDKListener {
	private static final String TAG = "FuseWrapper";

	/**
	 * True only between sessionStartReceived and onDestroy. While false, lifecycle calls leave the
	 * Fuse session alone and registerCurrency returns false.
	 */
	boolean mSessionStarted = false;

	private FuseAppLifecycleListener() {}

    private static FuseAppLifecycleListener mInstance = null;
    /**
     * Created lazily on first call; every caller shares this one instance.
     */
    public static FuseAppLifecycleListener getInstance() {
    	if (mInstance == null) {
    		mInstance = new FuseAppLifecycleListener();
    	}
    	return mInstance;
    }

    /**
     * Read when the singleton is built, so the application instance must exist before the first
     * getInstance call.
     */
    private Bus mBus = PuzzleCraftApplication.getAppInstance().getEventBus();

    FuseSDKListener mFuseMessageCallback = null;


	/**
	 * SDK callbacks never call native code directly. Each native call is wrapped in an event on
	 * the bus, so the GL surface side decides when it runs.
	 */
	void RunWithGLSurfaceOrQueue(Runnable event) {
		PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithGLSurfaceView(event));
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mFuseMessageCallback = this;
	}

	@Override
	public void onPause(Activity activity) {
		if (mSessionStarted) {
			Log.v(TAG, "FuseSDK.suspendSession");
			FuseSDK.pauseSession();
		}
	}

	// The listener is registered on the event bus only while the activity is started.
	@Override
	public void onStart(Activity activity) {
		mBus.register(this);
		super.onStart(activity);
	}

	@Override
	public void onStop(Activity activity) {
		mBus.unregister(this);
		super.onStop(activity);
	}

	@Override
	public void onResume(Activity activity) {
		if (mSessionStarted) {
			Log.v(TAG, "FuseSDK.resumeSession");
			FuseSDK.resumeSession(activity);
		}
	}

	@Override
	public void onDestroy(Activity activity) {
		if (mSessionStarted) {
			Log.v(TAG, "FuseSDK.endSession");
			FuseSDK.endSession();
			// Cleared so later pause and resume calls skip the ended session, and a new
			// sessionStartReceived is needed before currency can be registered again.
			mSessionStarted = false;
		}
	}

	/** Starts the Fuse session once an activity is available.
     *
     * @param fuseApiKey API Key to identify game with dashboard
     */
	public static void startSession(final String fuseApiKey) {
		PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
			@Override
			public void run(Activity activity) {
				// If getInstance was never called there is no listener, and the start request is
				// silently dropped.
				if (null != mInstance) {
					Log.v(TAG, "FuseSDK.startSession");
					// mFuseMessageCallback stays null until onCreate has run, so the session
					// should start only after an activity was created, or the SDK gets no
					// listener.
					FuseSDK.startSession(fuseApiKey, activity, mInstance.mFuseMessageCallback, null);
				}
			}
		}));
	}

	public static boolean isAdAvailableForZoneID(String zoneID) {
 		// Runs synchronously on the caller's thread and needs no activity, unlike showAd and
 		// preloadAdForZoneID.
 		boolean result = FuseSDK.isAdAvailableForZoneID(zoneID);
		Log.v(TAG, "FuseSDK.isAdAvailableForZoneID: " + zoneID + " result:" + result);
		return result;
	}

	/** Shows an ad for the given zone once an activity is available.
	 *
	 * @param zoneID zone ID provided by dashboard that specifies what type of ad to show
	 */
	public static void showAd(final String zoneID) {
		// Logged at request time; the ad itself is shown only once an activity event is handled.
		Log.v(TAG, "FuseSDK.showAd: " + zoneID);
		PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
			@Override
			public void run(Activity activity) {
				FuseSDK.showAdForZoneID(zoneID, null);
			}
		}));
	}

	/** Preloads an ad for the given zone once an activity is available.
	 *
	 * @param zoneID zone ID provided by dashboard that specifies what type of ad to preload
	 */
	public static void preloadAdForZoneID(final String zoneID) {
		PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
			@Override
			public void run(Activity activity) {
				// Logged when the preload runs, not when it is requested.
				Log.v(TAG, "FuseSDK.preloadAdForZoneID: " + zoneID);
				FuseSDK.preloadAdForZoneID(zoneID);
			}
		}));
	}

	/* Query whether the internet connection is established.
	 * Return:
	 * - True means there is internet connection at the moment.
	 * - False means there is no internet connection.
	 */
	public static boolean hasInternetConnection() {
		boolean isConnected = FuseSDK.connected();
		Log.v(TAG, "FuseSDK.hasInternetConnection " + isConnected);
		return isConnected;
	}

	/* Query configuration string for specified key. */
	public static String getConfigValue(String key)
	{
		Log.v(TAG, "FuseSDK.getConfigValue key:" + key);
		String value = FuseSDK.getGameConfigurationValue(key);
		Log.v(TAG, "FuseSDK.getConfigValue value:" + value);
		return value;
	}

	/* Logs every key and value of the game configuration. */
	public static void printConfigValues()
	{
		Log.v(TAG, "FuseSDK.printConfigValues");
		// Each entry is logged on its own line; an empty configuration logs only the header line.
		HashMap<String, String> config = FuseSDK.getGameConfiguration();
        Iterator<Map.Entry<String, String>> iterator = config.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
			Log.v(TAG, "  Key:" + pair.getKey() + " Value:" + pair.getValue());
		}
	}

	public static String getFuseboxxLibraryVersion()
	{
		Log.v(TAG, "FuseSDK.getFuseboxxLibraryVersion");
		String version = FuseSDK.libraryVersion();
		Log.v(TAG, "FuseSDK.getFuseboxxLibraryVersion " + version);
		return version;
	}

	/* Grant in-game currency to user.
	 *
	 * @param currencyIndex   The index of the currency.
	 * @param amount The number of currency units to grant to the user.
	 * Returns false if the session has not started yet, otherwise the result reported by the SDK.
	 */
    public static boolean registerCurrency(int currencyIndex, int amount) {
		// getInstance may create the singleton here, in which case the flag is false and nothing
		// is registered.
		if (!getInstance().mSessionStarted) {
			Log.v(TAG, "registerCurrency session not initialized!");
			return false;
		}
		Log.v(TAG, "FuseSDK.registerCurrency index:" + currencyIndex + " amount:" + amount);
		boolean ret = FuseSDK.registerCurrency(currencyIndex, amount);
		Log.v(TAG, "FuseSDK.registerCurrency result:" + ret);
		return ret;
    }

	public static void registerEvent(String event, String param, String value, HashMap<String, Number> extraInfo) {
		Log.v(TAG, "FuseSDK.registerEvent");
		FuseEvent fuseEvent = FuseAPI.registerEvent(event, param, value, extraInfo);
		Log.v(TAG, "FuseSDK.registerEvent result:" + fuseEvent);
	}

	public static boolean registerCustomFuseboxxEvent(int key, int amount) {
    	Log.v(TAG, "FuseSDK.registerCustomFuseboxxEvent eventNumber:" + key + " value:" + amount);
		boolean ret = FuseSDK.registerCustomEvent(key, amount);
		Log.v(TAG, "FuseSDK.registerCustomFuseboxxEvent result:" + ret);
		return ret;
	}

	public static boolean registerCustomFuseboxxEvent(int key, String value) {
		Log.v(TAG, "FuseSDK.registerCustomFuseboxxEvent eventNumber:" + key + " value:" + value);
		boolean ret = FuseSDK.registerCustomEvent(key, value);
		Log.v(TAG, "FuseSDK.registerCustomFuseboxxEvent result:" + ret);
		return ret;
	}

	/* Track in-game level progression.
	 * @param level Pass your in-game level number.
	 */
    public static void registerLevel(int level) {
    	Log.v(TAG, "FuseSDK.getFuseboxxLibraryVersion " + level);
    	FuseSDK.registerLevel(level);
    }

	/**
	 * Registers an in-app purchase with the Fuse SDK.
	 * @param state
	 * @param token
	 * @param productId
	 * @param orderId
	 * @param purchaseTime
	 * @param developerPayload
	 */
	public static void registerInAppPurchase(int state, String token, String productId, String orderId, long purchaseTime, String developerPayload) {
		Log.v(TAG, "FuseSDK.registerInAppPurchase");
		// The state is passed as its decimal string, for example 1 becomes "1".
		VerifiedPurchase vp = new VerifiedPurchase(Integer.toString(state), token, productId,  orderId,  purchaseTime, developerPayload);
		FuseSDK.registerInAppPurchase(vp);
	}

	/** Reports the result of a purchase verification to the native side. */
	@Override
	public void purchaseVerification(final int verified, final String transactionID, final String originalTransactionID) {
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "purchaseVerification");
				jniPurchaseVerification(verified, transactionID, originalTransactionID);
			}
		});
	}

	public native void jniPurchaseVerification(int verified, String transactionID, String originalTransactionID);

	/** Callback that lets your app know whether an ad is available or not.
	 * @param available   Indicates whether ads are available.
	 * @param error   Error code reported by the SDK.
	 */
	@Override
	public void adAvailabilityResponse(final boolean available, final int error) {
		// The "1" log marks the SDK callback and the "2" log marks delivery to native code; a gap
		// between them shows the event is still waiting.
		Log.v(TAG, "adAvailabilityResponse1");
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "adAvailabilityResponse2");
				jniAdAvailabilityResponse(available, error);
			}
		});
	}

	public native void jniAdAvailabilityResponse(boolean available, int error);

	/** Notifies that an ad triggered by showAd has closed. */
	@Override
	public void adWillClose() {
		Log.v(TAG, "adWillClose1");
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "adWillClose2");
				jniAdWillClose();
			}
		});
	}

	public native void jniAdWillClose();

	@Override
	public void adFailedToDisplay() {
		Log.v(TAG, "adFailedToDisplay1");
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "adFailedToDisplay2");
				jniAdFailedToDisplay();
			}
		});
	}

	public native void jniAdFailedToDisplay();

	/**
	 * Required by FuseSDKListener and left empty; no native notification is sent when an ad shows.
	 */
	@Override
	public void adDidShow(int type, int error) {
	}

	/** Passes the reward details of a completed rewarded ad to the native side. */
	@Override
	public void rewardedAdCompleteWithObject(final RewardedInfo rewardedInfo) {
		Log.v(TAG, "rewardedAdCompleteWithObject1");
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "rewardedAdCompleteWithObject2");
				// The fields are read when the runnable runs, not when the SDK calls back, so
				// rewardedInfo must still be non-null at that point.
				jniRewardedAdCompleteWithObject(rewardedInfo.preRollMessage, rewardedInfo.rewardMessage, rewardedInfo.rewardItem, rewardedInfo.rewardAmount, rewardedInfo.rewardItemId);
			}
		});
	}

	public native void jniRewardedAdCompleteWithObject(String preRollMessage, String rewardMessage, String rewardItem, int rewardAmount, int rewardItemId);

	/**
	 * Offer callbacks are accepted but not forwarded to native code.
	 */
	@Override
	public void IAPOfferAcceptedWithObject(final IAPOfferInfo iapOfferInfo) {
	}

	@Override
	public void virtualGoodsOfferAcceptedWithObject(final VGOfferInfo vgOfferInfo) {
	}

	@Override
	public void timeUpdated(Date serverTime) {
	}

	public native void jniSessionStartReceived();
	/** Marks the session as started and notifies the native side. */
	@Override
	public void sessionStartReceived() {
		// Set before the native notification is queued, so the flag is already true when the
		// native side hears of the session. This is the only place it becomes true; it gates
		// pause, resume, end and registerCurrency.
		mInstance.mSessionStarted = true;
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "sessionStartReceived");
				jniSessionStartReceived();
			}
		});
	}

	@Override
	public void sessionLoginError(FuseError error) {
		// The started flag stays false after a login error, so session-gated calls remain no-ops.
		Log.v(TAG, "FuseSDK.sessionLoginError " + error.toString());
	}

	public native void jniGameConfigurationReceived();
	/** Notifies the native side that the game configuration has been received. */
	@Override
	public void gameConfigurationReceived() {
		RunWithGLSurfaceOrQueue(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "gameConfigurationReceived");
				jniGameConfigurationReceived();
			}
		});
	}

	// ========================================================================
	// Unused callbacks
	// ========================================================================
	@Override
	public void didRecieveGCMRegistrationToken(String token) {}

	@Override
	public void friendAdded(String result, FuseError error) {}

	@Override
	public void friendRemoved(String result, FuseError error) {}

	@Override
	public void friendAccepted(String result, FuseError error) {}

	@Override
	public void friendRejected(String result, FuseError error) {}

	@Override
	public void friendsMigrated(String result, FuseError error) {}

	@Override
	public void friendsListUpdated(ArrayList<Player> friendList) {}

	@Override
	public void friendsListError(FuseError error) {}

	@Override
	public void accountLoginError(String result, FuseError error) {}

	@Override
	public void accountLoginComplete(int length, String result) {}

	@Override
	public void notificationAction(String result) {}

	@Override
	public void notificationWillClose() {}

}
