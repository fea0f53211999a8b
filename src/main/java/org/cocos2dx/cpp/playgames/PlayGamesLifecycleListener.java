/*
 * Keeps one GoogleApiClient for the Games API that follows the activity: it is built in onCreate,
 * connected in onStart and disconnected in onStop. Other code reads the client or asks whether the
 * user is connected. The single instance is created on the first getInstance call.
 */
package org.cocos2dx.cpp.playgames;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.cocos2dx.cpp.utils.AppLifecycle;

public class PlayGamesLifecycleListener extends AppLifecycle {

    private static PlayGamesLifecycleListener sInstance;

    private GoogleApiClient mGoogleApiClient;

    private PlayGamesLifecycleListener() {
    }

    public static PlayGamesLifecycleListener getInstance() {
        if (sInstance == null) {
            sInstance = new PlayGamesLifecycleListener();
        }
        return sInstance;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Uses the activity as the builder's context; a later onCreate replaces the earlier
        // client.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API)
                .build();
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        // The null check covers an onStart that arrives before any onCreate.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Null until onCreate has run.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * True while there is no client or it is not connected.
     */
    public boolean checkIfUserIsNotConnected() {
        // Also true while a connection is still in progress.
        return mGoogleApiClient == null || !mGoogleApiClient.isConnected();
    }
}
