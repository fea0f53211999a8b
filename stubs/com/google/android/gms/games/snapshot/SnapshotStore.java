// Stand-in for the Play Games snapshot server: every snapshot kept in memory for the process.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SnapshotStore implements Snapshots {
    private static final Map<String, byte[]> sSaved = new LinkedHashMap<String, byte[]>();
    // The other version of a snapshot in conflict; its conflict ID is the snapshot's name.
    private static final Map<String, byte[]> sConflicts = new HashMap<String, byte[]>();

    public static synchronized void reset() {
        sSaved.clear();
        sConflicts.clear();
    }

    /** A commit made on another device: it conflicts with a snapshot of that name, or creates it. */
    public static synchronized void commitFromOtherDevice(String name, byte[] data) {
        (sSaved.containsKey(name) ? sConflicts : sSaved).put(name, data.clone());
    }

    /** The committed bytes of a snapshot, null when there is none. */
    public static synchronized byte[] saved(String name) {
        byte[] data = sSaved.get(name);
        return data == null ? null : data.clone();
    }

    private static void check(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    private static PendingResult<OpenSnapshotResult> result(final String name, int code) {
        final Status status = new Status(code);
        final Snapshot snapshot = sSaved.containsKey(name) ? new Snapshot(name, sSaved.get(name)) : null;
        final Snapshot conflicting = sConflicts.containsKey(name) ? new Snapshot(name, sConflicts.get(name)) : null;
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            public Status getStatus() { return status; }
            public Snapshot getSnapshot() { return snapshot; }
            public Snapshot getConflictingSnapshot() { return conflicting; }
            public String getConflictId() { return conflicting == null ? null : name; }
        });
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        check(client);
        synchronized (SnapshotStore.class) {
            if (createIfNotFound && !sSaved.containsKey(name)) {
                sSaved.put(name, new byte[0]);
            }
            return result(name, !sSaved.containsKey(name) ? GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND
                    : sConflicts.containsKey(name) ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK);
        }
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return open(client, metadata.getTitle(), false);
    }

    /**
     * The metadata change is ignored and nothing is closed, so the same Snapshot can be committed
     * again.
     */
    public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        check(client);
        synchronized (SnapshotStore.class) {
            sSaved.put(snapshot.getMetadata().getTitle(), snapshot.getSnapshotContents().readFully());
        }
        return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
    }

    /**
     * Only checks the connection: nothing is held open here, and any unsaved changes to the copy
     * are simply dropped.
     */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        check(client);
    }

    public PendingResult<Status> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        check(client);
        synchronized (SnapshotStore.class) {
            sConflicts.remove(metadata.getTitle());
            boolean found = sSaved.remove(metadata.getTitle()) != null;
            return new PendingResult<Status>(new Status(found ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
        }
    }

    /**
     * forceReload is ignored: the list always comes from memory, in the insertion order of sSaved.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        check(client);
        final List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
        synchronized (SnapshotStore.class) {
            for (String name : sSaved.keySet()) {
                list.add(new SnapshotMetadata(name));
            }
        }
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult() {
            public SnapshotMetadataBuffer getSnapshots() { return new SnapshotMetadataBuffer(list); }
        });
    }

    /** Keeps the given version and ends the conflict. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        check(client);
        synchronized (SnapshotStore.class) {
            String name = snapshot.getMetadata().getTitle();
            // A mismatched ID or no pending conflict gives STATUS_SNAPSHOT_CONFLICT_MISSING and
            // leaves sSaved unchanged.
            if (!name.equals(conflictId) || sConflicts.remove(name) == null) {
                return result(name, GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING);
            }
            sSaved.put(name, snapshot.getSnapshotContents().readFully());
            return result(name, GamesStatusCodes.STATUS_OK);
        }
    }
}
