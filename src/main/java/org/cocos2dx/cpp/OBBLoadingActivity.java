/*
 * Hands control from a launch screen to the game's AppActivity, with optional handling for a
 * downloaded expansion (OBB) file. onCreate starts the game at once with no OBB, so no OBB path is
 * recorded. The remaining methods form an APK-expansion downloader client. When a download
 * completes, it picks the newest matching main file in the app's OBB directory and mounts it
 * through StorageManager. It then stores the file path in the application object and launches the
 * game. Failures reveal a restart button and a status message.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.hellocpp.R;

public class OBBLoadingActivity extends Activity implements IDownloaderClient {

    final private static String TAG = "OBBLoadingActivity";
    private IStub mDownloaderClientStub;
    private TextView mDownloaderStatus;
    private ProgressBar mDownloaderProgress;
    private IDownloaderService mRemoteService;
    private Button mRestartButton;
    private String mVersionCode;

    /**
     * No layout or downloader stub is set up here, so the status view, progress bar and restart
     * button stay null and startGameActivity(null) leaves the stored OBB path untouched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start the game right away, without looking up an obb file
        startGameActivity(null);
    }

    /**
     * An already-mounted file goes straight to the game. Otherwise the mount is queued and the
     * game starts only from the listener's MOUNTED case. Unmounting only logs, and any other state
     * shows the restart button and an error text.
     */
    private void mountObb(final File mainObbFile) {
        final StorageManager storage = PuzzleCraftApplication.getAppInstance().getStorageManager();

        if (storage.isObbMounted(mainObbFile.getAbsolutePath())) {
            setMainObbRawPath(mainObbFile.getAbsoluteFile());
            startGameActivity(mainObbFile);
        } else {
            // The returned flag says whether the request was queued, not whether the mount
            // succeeded; the result arrives later through the listener.
            boolean success = storage.mountObb(mainObbFile.getAbsolutePath(), null, new OnObbStateChangeListener() {
                @Override
                public void onObbStateChange(String path, int state) {
                    Log.d(TAG, "obb path: " + path);
                    switch (state) {
                        case MOUNTED:
                            Log.d(TAG, "obb mounted");
                            startGameActivity(mainObbFile);
                            Log.v(TAG, "obb directory: " + PuzzleCraftApplication.getAppInstance().getStorageManager().getMountedObbPath(mainObbFile.getAbsolutePath()));
                            break;
                        case UNMOUNTED:
                            Log.d(TAG, "obb unmounted");
                            break;
                        default:
                            mRestartButton.setVisibility(View.VISIBLE);
                            setStatusText(R.string.obb_file_error_while_mounting);
                            Log.d(TAG, "default state: " + state);
                    }
                }
            });
            Log.d(TAG, "mount obb is queued: " + success);
        }
    }

    /**
     * Creates the OBB directory when missing and returns null when it is empty. Otherwise it
     * returns the most recently modified file whose name contains "main" and mVersionCode but not
     * "tmp", or null when none matches.
     */
    private File getObbFile() {

        // lookup for obb
        File obbPath = getObbDirectory();
        Log.d(TAG, "obbpath: " + obbPath.getAbsolutePath());

        if (!obbPath.exists()) {
            if (!obbPath.mkdirs()) {
                Log.e(TAG, "obb directory not created");
            }
        }

        if (obbPath.list().length > 0) {

            File[] allObbFiles = obbPath.listFiles();

            // Extra files are only reported to crash logging; selection still goes on and picks
            // one of them.
            if (allObbFiles.length > 1) {
                CrashlyticsUtils.logException(new Exception("more than one obb file detected"));
            }

            //sort list to have newest file on the top
            Arrays.sort(allObbFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Reversed ordering puts newer files first: for lhs modified at 200 and rhs at
                    // 100, 200 < 100 is false and they differ, so it returns -1 and lhs sorts
                    // ahead.
                    return lhs.lastModified() < rhs.lastModified() ? 1 : (lhs.lastModified() == rhs.lastModified() ? 0 : -1);
                }
            });

            File mainObbFile = null;
            // find right file
            for (File obbFile : allObbFiles) {
                if (obbFile.getName().contains("main") &&
                        !obbFile.getName().contains("tmp") &&
                        obbFile.getName().contains(mVersionCode)) {
                    mainObbFile = obbFile;
                    break;
                }
            }

            return mainObbFile;
        }
        return null;
    }

    /**
     * Builds the path as the external storage root plus /Android/obb/ plus this app's package
     * name.
     */
    private File getObbDirectory() {
        return new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName());
    }

    /**
     * connect and disconnect are skipped whenever no downloader stub is set, so resume and stop
     * then do nothing beyond the superclass.
     */
    @Override
    protected void onResume() {
        // Bind to the downloader service client.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Disconnect the service client.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * The absolute path is kept on the application instance so other code can read where the main
     * OBB lives.
     */
    private void setMainObbRawPath(File mainObbFile) {
        PuzzleCraftApplication.getAppInstance().setMainObbFileRawPath(mainObbFile.getAbsolutePath());
    }

    /**
     * A null file skips recording a path. finish() removes this activity, so going back from the
     * game does not return here.
     */
    private void startGameActivity(File mainObbFile) {

        if (mainObbFile != null) {
            setMainObbRawPath(mainObbFile);
        }

        Log.d(TAG, "staring game activity");
        Intent gameIntent = new Intent(this, AppActivity.class);
        startActivity(gameIntent);
        finish();
    }

    /**
     * With a status view, the text change is posted through runOnUiThread. Without one, the same
     * string resource is shown as a long toast.
     */
    private void setStatusText(final int idTextToSet) {
        if (mDownloaderStatus != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDownloaderStatus.setText(idTextToSet);
                }
            });
        } else {
            Toast.makeText(this, idTextToSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the service messenger in a proxy and sends this client's messenger back, so the
     * service can deliver state and progress updates here.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Completion triggers the file lookup and mount. The listed failure states reveal the restart
     * button. Every state, including completion, then sets the status text mapped from that state.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // download completed
        if (newState == STATE_COMPLETED) {
            File obbFile = getObbFile();
            if (obbFile == null) {
                setStatusText(R.string.obb_file_not_found);
            } else {
                mountObb(obbFile);
            }
        } else if (newState == STATE_FAILED || newState == STATE_FAILED_CANCELED || newState == STATE_FAILED_FETCHING_URL
                || newState == STATE_FAILED_SDCARD_FULL || newState == STATE_FAILED_UNLICENSED) {
            mRestartButton.setVisibility(View.VISIBLE);
        }
        setStatusText(Helpers.getDownloaderStringResourceIDFromState(newState));
    }

    /**
     * The long totals are cast to int for the ProgressBar, and the update is applied on the UI
     * thread.
     */
    @Override
    public void onDownloadProgress(final DownloadProgressInfo progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloaderProgress.setMax((int) progress.mOverallTotal);
                mDownloaderProgress.setProgress((int) progress.mOverallProgress);
            }
        });
    }

    /**
     * Restarts by finishing and relaunching this activity with its original intent.
     */
    public void onRestartClicked(View view) {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
