/*
 * Robolectric tests for CloudSaveLifecycleListener that check three things: the save file in the
 * listener's cloud directory, its ".nosync" backup beside it, and the snapshot held by
 * SnapshotStore. The tests reset and seed SnapshotStore directly. setUp clears the store, launches
 * the activity and builds all three paths from the listener's cloud directory, so each test starts
 * from an empty store with the activity running. Uploads and reads finish in the background, so
 * those tests poll with TestApp.await. The conflict tests steer the game's answer through
 * Natives.conflictChoice and Natives.duringConflictChoice.
 */
package org.cocos2dx.cpp.playgames;

import com.google.android.gms.games.snapshot.SnapshotStore;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    private static final String NAME = "save.dat";

    private ActivityController<AppActivity> controller;
    private CloudSaveLifecycleListener cloud;
    private File local;
    private File backup;
    private File other;

    @Before
    public void setUp() throws Exception {
        // Cleared first, so snapshots committed by an earlier test are gone before the activity
        // starts the listener.
        SnapshotStore.reset();
        controller = TestApp.launch();
        // Every path below, and the lookups in saved() and otherDevice(), use NAME, so the save
        // name given to the native side has to match it.
        Natives.saveFilename = NAME;
        cloud = CloudSaveLifecycleListener.getInstance();
        // getCloudDirectory() gives "" once the activity is stopped (see the last test), so these
        // paths must be built while it runs.
        local = new File(cloud.getCloudDirectory(), NAME);
        // The tests compare this backup with the local file to tell a local change from an
        // untouched save.
        backup = new File(cloud.getCloudDirectory(), NAME + ".nosync");
        other = new File(RuntimeEnvironment.getApplication().getFilesDir(), NAME);
    }

    private static File write(File file, String text) throws IOException {
        Files.write(text.getBytes(UTF_8), file);
        return file;
    }

    private static String read(File file) throws IOException {
        return Files.asCharSource(file, UTF_8).read();
    }

    /**
     * Null when the store holds no snapshot for NAME, which the deleteCloud test relies on;
     * otherwise the snapshot's bytes as UTF-8 text.
     */
    private static String saved() {
        byte[] data = SnapshotStore.saved(NAME);
        return data == null ? null : new String(data, UTF_8);
    }

    /**
     * Commits as another device would; the conflict tests make two commits in a row to give the
     * snapshot a conflict.
     */
    private static void otherDevice(String text) {
        SnapshotStore.commitFromOtherDevice(NAME, text.getBytes(UTF_8));
    }

    @Test
    public void moveFileToCloudCopiesSeedsBackupOnceAndCreatesSnapshot() throws Exception {
        cloud.moveFileToCloud(write(other, "one").getPath(), false);
        assertEquals("one", read(local));
        assertEquals("one", read(backup));
        assertEquals("one", saved());

        // With overwrite false, an existing cloud save wins, so "two" reaches neither the local
        // file nor the snapshot.
        cloud.moveFileToCloud(write(other, "two").getPath(), false);
        assertEquals("one", read(local));
        assertEquals("one", saved());
        // other still holds "two" from the write above. Overwrite true replaces the save and the
        // snapshot, but the backup keeps the first "one" because it is seeded only once.
        cloud.moveFileToCloud(other.getPath(), true);
        assertEquals("two", read(local));
        assertEquals("one", read(backup));
        assertEquals("two", saved());
    }

    @Test
    public void writeCloudFileRefreshesBackupAndOverwritesSnapshot() throws Exception {
        otherDevice("old");
        cloud.writeCloudFile(write(local, "new").getPath());
        // The upload finishes in the background, so the test polls until the snapshot reads "new"
        // in place of the remote "old".
        assertTrue(TestApp.await(() -> "new".equals(saved())));
        assertEquals("new", read(backup));
    }

    @Test
    public void readCloudFileWritesTheSnapshotLocallyAfterPendingWritesAndCallsBack() throws Exception {
        otherDevice("old");
        cloud.writeCloudFile(write(local, "new").getPath());
        // This is written after the upload was queued. readCloudFile must wait for that write,
        // fetch "new", overwrite this "stale" text, then call syncCloudCallback with no arguments.
        write(local, "stale");
        cloud.readCloudFile();
        assertTrue(TestApp.await(() -> Natives.calls.contains("syncCloudCallback[]")));
        assertEquals("new", read(local));
    }

    @Test
    public void isFileInCloudOnceASnapshotExists() {
        assertFalse(cloud.isFileInCloud(NAME));
        otherDevice("cloud");
        assertTrue(cloud.isFileInCloud(NAME));
    }

    @Test
    public void isFileInConflictForASnapshotConflictOrALocalChangeTheGameKeeps() throws Exception {
        write(backup, "mine");
        write(local, "mine");
        assertFalse(cloud.isFileInConflict(NAME));
        otherDevice("mine");
        otherDevice("theirs");
        assertTrue(cloud.isFileInConflict(NAME));

        SnapshotStore.reset();
        // With the store cleared, only the local file differs from the backup, and that alone
        // counts as a conflict.
        write(local, "changed");
        assertTrue(cloud.isFileInConflict(NAME));
        // With choice 1 the game drops its local change: the save is put back to the backup's
        // "mine" and the conflict clears.
        Natives.conflictChoice = 1;
        assertFalse(cloud.isFileInConflict(NAME));
        assertEquals("mine", read(local));
    }

    @Test
    public void resolveGPGFileConflictKeepsTheNativeChoiceEachWay() throws Exception {
        for (int choice = 0; choice < 2; choice++) {
            String winner = choice == 0 ? "mine" : "theirs";
            SnapshotStore.reset();
            otherDevice("mine");
            otherDevice("theirs");
            // For either choice, the save and the snapshot end up equal to the backup written
            // here. A second resolve then finds nothing left and returns false.
            write(backup, winner);
            Natives.conflictChoice = choice;
            assertTrue(cloud.resolveGPGFileConflict());
            assertEquals(winner, read(local));
            assertEquals(winner, saved());
            assertFalse(cloud.isFileInConflict(NAME));
            assertFalse(cloud.resolveGPGFileConflict());
        }
    }

    /**
     * Reads the listener's private write semaphore by reflection. The tests expect exactly one
     * free permit after each flow, so a permit that is lost or released twice shows up here.
     */
    private int permits() throws Exception {
        Field field = CloudSaveLifecycleListener.class.getDeclaredField("mSaveWriteSemaphore");
        field.setAccessible(true);
        return ((Semaphore) field.get(cloud)).availablePermits();
    }

    @Test
    public void workDuringTheGamesConflictChoiceLeavesTheSinglePermit() throws Exception {
        write(backup, "mine");
        write(local, "changed");
        // Runs while the game is asked for its choice. writeCloudFile must still get through, and
        // the loop gives it up to 500 × 10 ms = 5 s to reach the snapshot before the asserts below
        // check it.
        Natives.duringConflictChoice = () -> {
            cloud.writeCloudFile(local.getPath());
            for (int i = 0; i < 500 && !"changed".equals(saved()); i++) {
                Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
            }
        };
        assertTrue(cloud.isFileInConflict(NAME));
        assertEquals("changed", saved());
        assertEquals(1, permits());

        // The snapshot goes while the game chooses, so the remote resolve fails.
        otherDevice("theirs");
        // The permit count must still be back to one after this failing resolve path.
        Natives.duringConflictChoice = SnapshotStore::reset;
        assertFalse(cloud.resolveGPGFileConflict());
        assertEquals(1, permits());
    }

    @Test
    public void moveFileFromCloudMovesTheSaveOrCreatesAnEmptyTarget() throws Exception {
        write(local, "saved");
        cloud.moveFileFromCloud(other.getPath(), false);
        assertEquals("saved", read(other));
        assertFalse(local.exists());

        other.delete();
        // No save is left in the cloud after the move above, yet the target is still created,
        // empty.
        cloud.moveFileFromCloud(other.getPath(), false);
        assertEquals("", read(other));
    }

    @Test
    public void deleteCloudDeletesSnapshotSaveAndBackup() throws Exception {
        otherDevice("cloud");
        write(local, "saved");
        write(backup, "saved");
        cloud.deleteCloud();
        assertNull(saved());
        assertFalse(local.exists());
        assertFalse(backup.exists());
    }

    @Test
    public void notConnectedReturnsAtOnceButReadStillCallsBack() throws Exception {
        otherDevice("cloud");
        // Stopping the activity leaves the listener unconnected. Each call below returns without
        // touching the files or the store, yet readCloudFile still answers through
        // syncCloudCallback.
        controller.pause().stop();
        assertEquals("", cloud.getCloudDirectory());
        cloud.moveFileToCloud(write(other, "one").getPath(), true);
        assertFalse(local.exists());
        assertFalse(cloud.isFileInCloud(NAME));
        assertFalse(cloud.resolveGPGFileConflict());
        cloud.deleteCloud();
        assertEquals("cloud", saved());
        cloud.readCloudFile();
        assertTrue(TestApp.await(() -> Natives.calls.contains("syncCloudCallback[]")));
    }
}
