// Stand-in for Play Games' SnapshotContents: an opened snapshot's bytes.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data.clone();
    }

    public synchronized byte[] readFully() {
        return mData.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
