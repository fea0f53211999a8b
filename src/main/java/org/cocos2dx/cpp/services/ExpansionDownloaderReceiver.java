package org.cocos2dx.cpp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the download service's alarms and starts ExpansionDownloaderService again while the
 * expansion file is still missing.
 */
public class ExpansionDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                ExpansionDownloaderService.class);
    }
}
