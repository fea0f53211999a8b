// Stand-in for the expansion downloader's client helper that starts the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {

    /** Starts serviceClass unless the app's OBB directory holds a main file; says if it did. */
    public static boolean startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) {
        String[] names = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + context.getPackageName()).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.")) {
                    return false;
                }
            }
        }
        context.startService(new Intent(context, serviceClass).putExtras(intent));
        return true;
    }
}
