package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;
import android.os.storage.StorageManager;

import org.cocos2dx.cpp.utils.AndroidBus;

/**
 * The application: holds the event bus that joins the listeners to AppActivity, and the path of
 * the main expansion file once it is known.
 */
public class PuzzleCraftApplication extends Application {

    private static PuzzleCraftApplication sInstance;

    private AndroidBus mEventBus;
    private String mMainObbFileRawPath;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mEventBus = new AndroidBus();
    }

    public static PuzzleCraftApplication getAppInstance() {
        return sInstance;
    }

    public AndroidBus getEventBus() {
        return mEventBus;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public StorageManager getStorageManager() {
        return (StorageManager) getSystemService(Context.STORAGE_SERVICE);
    }

    public void setMainObbFileRawPath(String mainObbFileRawPath) {
        mMainObbFileRawPath = mainObbFileRawPath;
    }
}
