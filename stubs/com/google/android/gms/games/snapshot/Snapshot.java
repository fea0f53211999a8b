// Stand-in for Play Games' Snapshot: one opened version of a saved game.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    Snapshot(String title, byte[] data) {
        mMetadata = new SnapshotMetadata(title);
        mContents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
