// Stand-in for Play Games' Snapshots service interface.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Only the calls SnapshotStore serves; the Play Games interface also has others, such as
 * getSelectSnapshotIntent and getMaxDataSize.
 */
public interface Snapshots {
    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound);

    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata);

    PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change);

    void discardAndClose(GoogleApiClient client, Snapshot snapshot);

    PendingResult<Status> delete(GoogleApiClient client, SnapshotMetadata metadata);

    PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload);

    PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);

    interface OpenSnapshotResult {
        Status getStatus();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    interface LoadSnapshotsResult {
        SnapshotMetadataBuffer getSnapshots();
    }
}
