// Stand-in for the expansion downloader's service; its licence server always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * When started it asks the licence server which expansion files to fetch. The stand-in server
 * refuses every request, so nothing is downloaded: the refusal is logged and the unlicensed state
 * goes to the connected client (and to one that connects later, while the service lives).
 */
public abstract class DownloaderService extends Service {

    /** To the service: replyTo is the client's messenger. */
    public static final int MSG_CLIENT_UPDATED = 1;
    /** To the client: arg1 is the download state. */
    public static final int MSG_STATE_CHANGED = 2;

    private static final String TAG = "DownloaderService";

    private int mState;
    private Messenger mClient;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CLIENT_UPDATED) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "licence check for " + getPackageName());
        // The licence server stand-in refuses: no file list, so no download and no retry alarm.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        Log.e(TAG, "licence refused for " + getPackageName() + ": no expansion file downloaded");
        sendState();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void sendState() {
        if (mClient != null && mState != 0) {
            try {
                mClient.send(Message.obtain(null, MSG_STATE_CHANGED, mState, 0));
            } catch (RemoteException e) {
                Log.w(TAG, "client gone", e);
            }
        }
    }
}
