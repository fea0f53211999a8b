package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the listeners that AppActivity drives: each gets the activity's lifecycle calls, its
 * activity results and its permission results. Subclasses override what they need.
 */
public abstract class AppLifecycle {

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
