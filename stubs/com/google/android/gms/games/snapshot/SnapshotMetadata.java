// Stand-in for Play Games' SnapshotMetadata: names a snapshot.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String mTitle;

    SnapshotMetadata(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
