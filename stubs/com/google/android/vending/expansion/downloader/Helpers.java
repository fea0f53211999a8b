// Stand-in for the expansion downloader's helpers.
package com.google.android.vending.expansion.downloader;

public class Helpers {

    /** Framework texts stand in for the downloader's own: done, failed, or anything else. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        if (state == IDownloaderClient.STATE_COMPLETED) {
            return android.R.string.ok;
        }
        return state >= IDownloaderClient.STATE_FAILED_UNLICENSED ? android.R.string.cancel : android.R.string.untitled;
    }
}
