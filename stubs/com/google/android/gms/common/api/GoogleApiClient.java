// Stand-in for Play services' GoogleApiClient: no sign-in service here, so connect() connects plainly.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private volatile boolean mConnected;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
