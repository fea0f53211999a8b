// Stand-in for Play services' PendingResult: the in-memory calls finish at once, so await returns the result.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }
}
