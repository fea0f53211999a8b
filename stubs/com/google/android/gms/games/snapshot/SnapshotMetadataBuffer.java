// Stand-in for Play Games' SnapshotMetadataBuffer: the list that load answers.
package com.google.android.gms.games.snapshot;

import java.util.List;

public final class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> mItems;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public SnapshotMetadata get(int i) {
        return mItems.get(i);
    }
}
