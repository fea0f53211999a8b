// Stand-in for Play Games' Games entry point: its API and the snapshot service.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.snapshot.SnapshotStore;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api();
    public static final Snapshots Snapshots = new SnapshotStore();

    private Games() {
    }
}
