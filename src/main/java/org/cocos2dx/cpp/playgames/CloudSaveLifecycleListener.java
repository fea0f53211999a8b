/*
 * Keeps a game save file in sync with a Google Play Games snapshot of the same name, staging it in
 * an app-private cloud directory beside a ".nosync" backup copy. writeCloudFile and readCloudFile
 * hand their work to two single-thread executors, while the conflict, delete and move methods run
 * on the caller's thread and block on each server call. A one-permit semaphore orders them:
 * readers and conflict checks wait for it, and writes take it only when it is free, with a flag
 * marking that they hold it. Choices between two save versions are made by native resolveConflicts
 * from file paths, and native syncCloudCallback is signalled once each time readCloudFile
 * finishes.
 */
package org.cocos2dx.cpp.playgames;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;

public class CloudSaveLifecycleListener extends AppLifecycle {

	private static final String TAG = "CloudSaveAndroid";
	/**
	 * Timeout for snapshot opens and loads; commitAndClose, resolveConflict, delete and reopening
	 * by metadata wait with no limit.
	 */
	private static final long AWAIT_MAX_DELAY_IN_MILLIS = 5000;
	/**
	 * Both conflicting snapshot versions are dumped to these two files in the cloud directory so
	 * native resolveConflicts can compare them by path; they are deleted only after the server
	 * resolve succeeds.
	 */
	private static final String GOOGLE_TEMP_SAVE_FILENAME = "googlesave.temp";
	private static final String GOOGLE_TEMP_CONFLICT_SAVE_FILENAME = "googlesave_conflict.temp";
	/**
	 * Suffix of the local backup kept beside the save, e.g. a save named "a.sav" gets
	 * "a.sav.nosync"; comparing save and backup is how local changes are detected.
	 */
	private static final String CLOUD_SAVE_FILENAME_NOSYNC_SUFFIX = ".nosync";
	/**
	 * Passed to Context.getDir, which derives and creates the app-private directory from this
	 * name.
	 */
	private static final String CLOUD_SAVE_DIRECTORY_NAME = "cloud_save";

	/**
	 * Readers take this single permit and block; writers only take it when it is free, without
	 * blocking, and the write task gives it back.
	 */
	private Semaphore mSaveWriteSemaphore = new Semaphore(1);
	/** True while the permit is held for writes, so that only a write task gives it back. */
	private final AtomicBoolean mIsPermitHeldByWrites = new AtomicBoolean(false);

	/**
	 * One worker and a queue of one: while a write runs, a newer call replaces the write still
	 * waiting, so only the latest pending save is uploaded after the current one.
	 */
	private ExecutorService savesWriteExecutor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * Reads run one at a time on their own thread so readCloudFile never blocks its caller on the
	 * permit or the server.
	 */
	private ExecutorService mReadExecutor = Executors.newSingleThreadExecutor();

	private static CloudSaveLifecycleListener mInstance = null;

	/**
	 * Created lazily on first call; every caller then shares the same permit, flag and executors.
	 */
	public static CloudSaveLifecycleListener getInstance() {
		if (mInstance == null) {
			mInstance = new CloudSaveLifecycleListener();
		}
		return mInstance;
	}

	private CloudSaveLifecycleListener() {
		super();
	}

	/**
	 * The file's bytes are read now, on the caller's thread, so later edits are not in this
	 * upload, while the backup copy inside the task is taken from the file as it is when the task
	 * runs.
	 */
	public void writeCloudFile(String filePath) {
		if(checkIfGPGIsNotConnected()) {
			return;
		}
		final File cloudFile = new File(filePath);
		final File cloudBackupFile = new File(addSeparatorToFileIfNeeded(cloudFile.getParent()) + getNoSyncFileName());
		if(!cloudFile.exists()) {
			CrashlyticsUtils.logException(new Exception("cloud save don't exists"));
			return;
		}
		final byte[] googleFileData;
		try {
			googleFileData = Files.toByteArray(cloudFile);
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsUtils.logException(e);
			return;
		}
		// If a reader holds the permit the task is still queued and runs without it; the flag
		// stays false, so nothing here releases the reader's permit.
		takeWritePermitIfFree();
		savesWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Snapshots.OpenSnapshotResult openSnapshotResult;
				Log.d(TAG, "Starting to write cloud save");
				try {
					// The backup is refreshed before uploading, independent of the upload's
					// outcome; a failed copy is only logged and the upload goes on.
					Files.copy(cloudFile, cloudBackupFile);
				} catch (IOException e) {
					e.printStackTrace();
					CrashlyticsUtils.logException(e);
				}
				// A permit freed since the call is taken now; one a reader holds is left to it
				takeWritePermitIfFree();
				// Opened with create set, so a first write makes the snapshot; a conflict status
				// still writes into and commits the opened version.
				openSnapshotResult = getSnapshotForFilename(cloudFile.getName(), true);
				if (openSnapshotResult != null && openSnapshotResult.getStatus() != null) {
					if (openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
						Snapshot snapshot = openSnapshotResult.getSnapshot();
						snapshot.getSnapshotContents().writeBytes(googleFileData);
						Games.Snapshots.commitAndClose(
								PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), snapshot,
								SnapshotMetadataChange.EMPTY_CHANGE).await();
					} else {
						// Any other status drops the opened snapshot without writing.
						discardAndCloseSnapshot(openSnapshotResult);
					}
					// The permit is returned on every branch, whether or not the snapshot opened;
					// otherwise readers would block forever.
					releaseWritePermit();
				} else {
					// Nothing was opened: the permit goes back first, and discardAndCloseSnapshot
					// ignores the missing result.
					releaseWritePermit();
					discardAndCloseSnapshot(openSnapshotResult);
				}
			}
		});
	}

	/**
	 * Without a connection only the callback fires; otherwise the snapshot is downloaded on the
	 * read thread.
	 */
	public void readCloudFile() {
		if (checkIfGPGIsNotConnected()) {
			syncCloudCallbackWrapper();
		} else {
			mReadExecutor.execute(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "preparing to synchronize cloud data");
					// Waits until no conflict check, other reader or permitted write holds the
					// permit, so the local save is not replaced while one of them uses it.
					acquireWriteSemaphore();

					Log.d(TAG, "synchronizing cloud data");
					String cloudFilepath = addSeparatorToFileIfNeeded(getCloudDirectory());
					cloudFilepath += getSaveFilename();
					final File currentCloudFile = new File(cloudFilepath);
					// Opened without create, so a read never makes a snapshot on the server.
					Snapshots.OpenSnapshotResult snapshotResult = getSnapshotForFilename(getSaveFilename(), false);
					// Each of the three outcomes below releases the permit once and fires the
					// callback once, after any file change.
					if (snapshotResult != null && snapshotResult.getStatus() != null) {
						if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
							Snapshot snapshot = snapshotResult.getSnapshot();
							if (snapshot != null) {
								try {
									// Server bytes replace the local save outright; the .nosync
									// backup is left as is, so a differing download later shows up
									// in isFileInConflict's comparison.
									byte[] googleSaveContent = snapshot.getSnapshotContents().readFully();
									Files.write(googleSaveContent, currentCloudFile);
								} catch (IOException e) {
									e.printStackTrace();
									CrashlyticsUtils.logException(e);
								}
							}
						}
						discardAndCloseSnapshot(snapshotResult);
						mSaveWriteSemaphore.release();
						syncCloudCallbackWrapper();
					} else {
						// When nothing could be opened, an empty save is created if none exists,
						// so later reads of the path find a file.
						if(currentCloudFile.exists()) {
							mSaveWriteSemaphore.release();
							syncCloudCallbackWrapper();
						} else {
							try {
								currentCloudFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								CrashlyticsUtils.logException(e);
							}
							mSaveWriteSemaphore.release();
							syncCloudCallbackWrapper();
						}
					}
				}
			});


		}
	}

/**
 * Reconciles the save with its backup. Equal files return false at once. When both exist, native
 * resolveConflicts picks from {backup, save}: a nonzero index copies the save over the backup and
 * returns false; 0 copies the backup over the save and returns true only if that copy succeeds. A
 * missing file returns true with no copy, and an IOException from the comparison just falls
 * through to that check.
 */
private boolean resolveLocalConflict() {

	File cloudFile = new File(addSeparatorToFileIfNeeded(getCloudDirectory()) + getSaveFilename());
	File cloudBackupFile = new File(addSeparatorToFileIfNeeded(cloudFile.getParent()) + getNoSyncFileName());
	try {
		if (Files.equal(cloudFile, cloudBackupFile)) {
			Log.d(TAG, "files are equal no local resolve needed");
			return false;
		}
	} catch (IOException e) {
		e.printStackTrace();
		CrashlyticsUtils.logException(e);
	}
	if (cloudFile.exists() && cloudBackupFile.exists()) {
		if (resolveConflicts(new Object[]{cloudBackupFile.getAbsolutePath(), cloudFile.getAbsolutePath()}) != 0) {
			Log.d(TAG, "local backup is better resolution no need to resolve");
			copyFiles(cloudBackupFile, cloudFile);
			return false;
		} else {
			Log.d(TAG, "cloud save is better resolution resolving!");
			if (!copyFiles(cloudFile, cloudBackupFile)) {
				return false;
			}
		}
	}
	return true;
}

/**
 * The target comes first: copyFiles(a, b) copies b onto a. Returns false instead of throwing when
 * the copy fails.
 */
private boolean copyFiles(File toFile, File fromFile) {
	try {
		Files.copy(fromFile, toFile);
		return true;
	} catch (IOException e) {
		e.printStackTrace();
		CrashlyticsUtils.logException(e);
		return false;
	}
}

/**
 * Settles one server conflict. Both versions go to the temp files and resolveConflicts picks one:
 * 0 keeps the opened snapshot, any other value the conflicting one. The chosen bytes overwrite the
 * local save before the server resolve. Returns the metadata of the snapshot the resolve yields,
 * for reopening; null on any file error or failed resolve, which ends the caller's loop. A
 * STATUS_OK result returns its own metadata, and any other status gives null.
 */
private SnapshotMetadata resolveGPGConflict(Snapshots.OpenSnapshotResult result) {
	SnapshotMetadata snapshotMetadata = null;

	if(result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
		Snapshot currentSnapshot = result.getSnapshot();
		Snapshot conflictSnapshot = result.getConflictingSnapshot();
		String cloudSaveDirectory = getCloudDirectory();
		if(!cloudSaveDirectory.endsWith(File.separator)) {
			cloudSaveDirectory += File.separator;
		}
		File currentSnapshotFile = new File(cloudSaveDirectory + GOOGLE_TEMP_SAVE_FILENAME);
		File currentConflictSnapshotFile = new File(cloudSaveDirectory + GOOGLE_TEMP_CONFLICT_SAVE_FILENAME);
		File currentCloudFile = new File(cloudSaveDirectory + getSaveFilename());
		try {
			Files.write(currentSnapshot.getSnapshotContents().readFully(), currentSnapshotFile);
			Files.write(conflictSnapshot.getSnapshotContents().readFully(), currentConflictSnapshotFile);
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsUtils.logException(e);
			return null;
		}
		Snapshot resolvedSnapshot = null;
		long chosenSnapshotIndex = resolveConflicts(new Object[]{currentSnapshotFile.getAbsolutePath(), currentConflictSnapshotFile.getAbsolutePath()});
		if(chosenSnapshotIndex == 0) {
			resolvedSnapshot = currentSnapshot;
		} else {
			resolvedSnapshot = conflictSnapshot;
		}
		try {
			Files.write(resolvedSnapshot.getSnapshotContents().readFully(), currentCloudFile);
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsUtils.logException(e);
			return null;
		}
		String conflictId = result.getConflictId();
		Snapshots.OpenSnapshotResult openSnapshotResult = Games.Snapshots.resolveConflict(
				PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), conflictId, resolvedSnapshot)
				.await();
		// A failed resolve gives no snapshot, and the conflict stays unresolved.
		if (openSnapshotResult.getSnapshot() == null) {
			return null;
		}
		snapshotMetadata = openSnapshotResult.getSnapshot().getMetadata();
		Log.d(TAG, "Resolved conflict with ID: "+conflictId);
		// Temp files are removed only on success; on failed paths they stay and are overwritten by
		// the next conflict.
		currentSnapshotFile.delete();
		currentConflictSnapshotFile.delete();

	} else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
		snapshotMetadata = result.getSnapshot().getMetadata();
	}
	return snapshotMetadata;
}

	/**
	 * Posts an AppActivity.EventRunWithGLSurfaceView on the app's event bus carrying a runnable
	 * for native syncCloudCallback, so the native call is made by whoever handles that event
	 * rather than on the read thread.
	 */
	private void syncCloudCallbackWrapper() {
		PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
			@Override
			public void run() {
				syncCloudCallback();
			}
		}));
	}

	/**
	 * Deletes the server snapshot when it opens cleanly or in conflict, then removes the local
	 * save and its backup whether or not the server delete ran. Does nothing while disconnected,
	 * blocks the caller and takes no permit.
	 */
	public void deleteCloud() {
		if(checkIfGPGIsNotConnected()) {
			return;
		}
		String cloudSaveName = getSaveFilename();
		String cloudSavePath = getCloudDirectory();
		if(!cloudSavePath.endsWith(File.separator)) {
			cloudSavePath += File.separator;
		}
		cloudSavePath += cloudSaveName;
		File cloudSaveFile = new File(cloudSavePath);
		File cloudBackupFile = new File(addSeparatorToFileIfNeeded(cloudSaveFile.getParent()) + getNoSyncFileName());
		Snapshots.OpenSnapshotResult snapshotResult = getSnapshotForFilename(cloudSaveName, false);
		if(snapshotResult != null) {
			if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
				Snapshot snapshot = snapshotResult.getSnapshot();
				Games.Snapshots.delete(PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), snapshot.getMetadata()).await();
			}
		}
		cloudSaveFile.delete();
		cloudBackupFile.delete();
	}

	/**
	 * Holds the permit throughout on the caller's thread, so readers wait, while a write started
	 * meanwhile runs without it. Server resolves repeat while reopening keeps reporting a
	 * conflict, since one resolve can surface another. Local reconciliation follows even after a
	 * failed resolve. Returns true when any server resolve succeeded or resolveLocalConflict
	 * returned true; an empty save name returns false before the permit is taken.
	 */
	public boolean resolveGPGFileConflict() {
		if(checkIfGPGIsNotConnected()) {
			return false;
		}
		boolean isGPGConflictResolved = false;
		boolean isLocalConflictResolved = false;
		String cloudSaveFileName = getSaveFilename();
		if(TextUtils.isEmpty(cloudSaveFileName)) {
			return false;
		}
		acquireWriteSemaphore();

		Snapshots.OpenSnapshotResult snapshotResult = getSnapshotForFilename(cloudSaveFileName, false);
		SnapshotMetadata resolvedSnapshotMetadata;
		while (snapshotResult != null && snapshotResult.getStatus() != null && snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			Log.d(TAG, "conflict detected trying to resolve");
			resolvedSnapshotMetadata = resolveGPGConflict(snapshotResult);
			if (resolvedSnapshotMetadata != null) {
				Log.d(TAG, "loading resolved snapshot to check if there are any conflicts");
				isGPGConflictResolved = true;
				// Reopened by the resolved metadata with no timeout; a further conflict status
				// keeps the loop going.
				snapshotResult = Games.Snapshots.open(PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), resolvedSnapshotMetadata).await();
			} else {
				break;
			}
		}
		Log.d(TAG, "starting to resolving local conflicts");
		isLocalConflictResolved = resolveLocalConflict();
		// The snapshot opened last is discarded, also the one reopened after a resolve.
		discardAndCloseSnapshot(snapshotResult);
		Log.d(TAG, "was GPG conflict resolved: "+isGPGConflictResolved);
		Log.d(TAG, "was local conflict resolved: "+isLocalConflictResolved);
		mSaveWriteSemaphore.release();
		return isGPGConflictResolved || isLocalConflictResolved;
	}

	/**
	 * Takes the permit even while disconnected, then checks the server first: a conflict status
	 * returns true at once. Otherwise the save is compared with its backup; when they differ,
	 * resolveConflicts picks from {save, backup}, and index 1 copies the backup over the save and
	 * reports no conflict, while any other index reports a conflict. Any IOException leaves the
	 * answer false.
	 */
	public boolean isFileInConflict(String filename) {
		acquireWriteSemaphore();
		if (!checkIfGPGIsNotConnected()) {
			Snapshots.OpenSnapshotResult result = getSnapshotForFilename(filename, false);
			if (result != null) {
				boolean isInConflict = result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT;
				discardAndCloseSnapshot(result);
				if (isInConflict) {
					Log.d(TAG, "cloud conflict detected");
					mSaveWriteSemaphore.release();
					return true;
				} else {
					Log.d(TAG, "GPG conflict not detected ATM");
				}
			}
		}

		File localCloudBackupFile = new File(addSeparatorToFileIfNeeded(getCloudDirectory()) + getNoSyncFileName());
		File currentLocalCloudFile = new File(addSeparatorToFileIfNeeded(getCloudDirectory()) + getSaveFilename());
		boolean filesAreNotEqual = false;
		try {
			filesAreNotEqual = !Files.equal(localCloudBackupFile, currentLocalCloudFile);
			if(filesAreNotEqual) {
				int chosenIndex = resolveConflicts(new Object[] { currentLocalCloudFile.getAbsolutePath(),localCloudBackupFile.getAbsolutePath() });
				if (chosenIndex == 1) {
					Log.d(TAG, "local version is unchanged no conflict detected");
					filesAreNotEqual = false;
					Files.copy(localCloudBackupFile, currentLocalCloudFile);
				} else {
					Log.d(TAG, "local version is outdated files are in conflict");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "is local conflict "+filesAreNotEqual);
		mSaveWriteSemaphore.release();
		return filesAreNotEqual;
	}

	/**
	 * Copies a local file into the cloud directory under its own name, makes the backup from it if
	 * none exists, then uploads the cloud copy. With overwrite false and a cloud copy already
	 * present, the existing copy is kept and that is what gets uploaded. Only STATUS_OK proceeds;
	 * a conflict is discarded without writing. Runs synchronously and takes no permit.
	 */
	public void moveFileToCloud(String filePath, boolean overwrite) {
		if(checkIfGPGIsNotConnected()) {
			return;
		}
		File fileToSave = new File(filePath);
		if(!fileToSave.exists()) {
			return;
		}
		String cloudDirectory = getCloudDirectory();
		StringBuilder builder = new StringBuilder(cloudDirectory);
		if(!cloudDirectory.endsWith(File.separator)) {
			builder.append(File.separator);
		}
		builder.append(fileToSave.getName());
		File cloudFile = new File(builder.toString());
		File localBackupFile = new File(addSeparatorToFileIfNeeded(cloudFile.getParent()) + getNoSyncFileName());
		// An existing cloud file is kept unless overwriting was requested
		if( (!cloudFile.exists() || overwrite) && !copyFiles(cloudFile, fileToSave)) {
			return;
		}
		if(!localBackupFile.exists()) {
			try {
				Files.copy(fileToSave, localBackupFile);
			} catch (IOException e) {
				e.printStackTrace();
				CrashlyticsUtils.logException(e);
			}
		}
		Snapshots.OpenSnapshotResult result = getSnapshotForFilename(fileToSave.getName(), true);
		if(result == null || result.getStatus() == null) {
			return;
		} else if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK){
			discardAndCloseSnapshot(result);
			return;
		}

		Snapshot snapshot = result.getSnapshot();
		byte[] fileData;
		try {
			fileData = Files.toByteArray(cloudFile);
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsUtils.logException(e);
			return;
		}
		snapshot.getSnapshotContents().writeBytes(fileData);
		Games.Snapshots.commitAndClose(
				PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), snapshot,
				SnapshotMetadataChange.EMPTY_CHANGE).await();
	}

	/**
	 * Moves the staged save out to toPath, deleting the cloud copy only after a successful copy;
	 * with no cloud copy, an empty file is made at toPath if it is missing.
	 */
	public void moveFileFromCloud(String toPath, boolean overwrite) {
		String cloudFileName = getCloudDirectory();
		if(!cloudFileName.endsWith(File.separator)) {
			cloudFileName += File.separator;
		}
		cloudFileName += getSaveFilename();
		File cloudFile = new File(cloudFileName);
		File toFile = new File(toPath);
		if(cloudFile.exists()) {
			boolean isCopySuccessful = copyFiles(toFile, cloudFile);
			if(isCopySuccessful) {
				cloudFile.delete();
			}
		} else {
			if(!toFile.exists()) {
				try {
					toFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					CrashlyticsUtils.logException(e);
				}
			}
		}
	}

	/**
	 * forceReload set to true asks the server rather than the local cache, waiting at most the
	 * timeout.
	 */
	private Snapshots.LoadSnapshotsResult getLoadSnapshotsResultWithoutCache() {
		return Games.Snapshots.load(PlayGamesLifecycleListener.getInstance().getGoogleApiClient(),
				true).await(AWAIT_MAX_DELAY_IN_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Opens the first snapshot whose title equals filename and stops searching; returns null when
	 * none matches.
	 */
	private Snapshots.OpenSnapshotResult getSnapshotResultFromLoadData(SnapshotMetadataBuffer data, String filename) {
		Snapshots.OpenSnapshotResult googleData = null;
		for (int i = 0; i < data.getCount(); i++) {
			SnapshotMetadata currentSnapshot = data.get(i);
			String currentSnapshotName = currentSnapshot.getTitle();
			if (TextUtils.equals(currentSnapshotName, filename)) {
				googleData = Games.Snapshots.open(
						PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), currentSnapshot)
						.await(AWAIT_MAX_DELAY_IN_MILLIS, TimeUnit.MILLISECONDS);
				break;
			}
		}
		return googleData;
	}

	/**
	 * A snapshot counts as present when it opens cleanly or in conflict; the probe never creates
	 * one and discards whatever it opened.
	 */
	public boolean isFileInCloud(String filename) {
		boolean isFileInCloud = false;
		if(checkIfGPGIsNotConnected()) {
			return false;
		} else {
			Snapshots.OpenSnapshotResult result = getSnapshotForFilename(filename, false);
			if(result != null && result.getStatus() != null) {
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
					isFileInCloud = true;
				}
				discardAndCloseSnapshot(result);
			}
		}
		return isFileInCloud;
	}

	private String getNoSyncFileName() {
		return getSaveFilename() + CLOUD_SAVE_FILENAME_NOSYNC_SUFFIX;
	}

	/**
	 * Returns "" while disconnected; callers that go on building paths then get a separator
	 * followed by the file name.
	 */
	public String getCloudDirectory() {
		String cloudSaveDirectoryPath = "";
		if(checkIfGPGIsNotConnected()) {
			return cloudSaveDirectoryPath;
		}
		File cloudDirectory = PuzzleCraftApplication.getAppInstance().getDir(CLOUD_SAVE_DIRECTORY_NAME, Context.MODE_PRIVATE);
		// getDir normally creates the directory; mkdirs is a second attempt, and on failure the
		// empty path is returned after logging.
		if(cloudDirectory.exists() || cloudDirectory.mkdirs()) {
			cloudSaveDirectoryPath = cloudDirectory.getAbsolutePath();
		} else {
			CrashlyticsUtils.logException(new Exception("could not create cloud directory " + cloudDirectory.getAbsolutePath()));
		}
		return cloudSaveDirectoryPath;
	}

	/**
	 * Null while disconnected, otherwise the open result after at most the timeout; callers must
	 * discard or commit any snapshot it opened.
	 */
	private Snapshots.OpenSnapshotResult getSnapshotForFilename(String filename, boolean createIfNotExist) {
		if(checkIfGPGIsNotConnected()) {
			return null;
		}
		return Games.Snapshots.open(
				PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), filename, createIfNotExist).await(
				AWAIT_MAX_DELAY_IN_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Does nothing without a result or snapshot, so callers can pass failed opens straight in.
	 */
	private void discardAndCloseSnapshot(Snapshots.OpenSnapshotResult snapshotResult) {
		if(snapshotResult != null && snapshotResult.getSnapshot() != null) {
			Games.Snapshots.discardAndClose(PlayGamesLifecycleListener.getInstance().getGoogleApiClient(), snapshotResult.getSnapshot());
		}
	}

	/**
	 * Implemented in native code; resolveConflicts gets file paths, and callers treat 0 as the
	 * first path and, depending on the method, 1 or any nonzero value as the second.
	 */
	public native void syncCloudCallback();
	public native String getSaveFilename();
	public native int resolveConflicts(Object[] snapshotPaths);

	private boolean checkIfGPGIsNotConnected() {
		return PlayGamesLifecycleListener.getInstance().checkIfUserIsNotConnected();
	}

	/**
	 * Appends File.separator unless present, e.g. "dir" becomes "dir/" where the separator is "/".
	 */
	private String addSeparatorToFileIfNeeded(String filename) {
		if(!filename.endsWith(File.separator)) {
			filename += File.separator;
		}
		return filename;
	}

	/**
	 * Non-blocking: the flag is set only when the permit was free, and a call while writes already
	 * hold it leaves the flag true and takes nothing.
	 */
	private void takeWritePermitIfFree() {
		if (mSaveWriteSemaphore.tryAcquire()) {
			mIsPermitHeldByWrites.set(true);
		}
	}

	/**
	 * Gives back the permit held for writes, also one taken for a write that was discarded.
	 */
	private void releaseWritePermit() {
		if (mIsPermitHeldByWrites.getAndSet(false)) {
			mSaveWriteSemaphore.release();
		}
	}

	/**
	 * Blocks until the permit is free; an interruption prints the stack trace and returns.
	 */
	private void acquireWriteSemaphore() {
		try {
			mSaveWriteSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
