// Stand-in for the Facebook SDK's GraphResponse: what one graph request got back.
package com.facebook;

public class GraphResponse {

    private final FacebookException mError;

    GraphResponse(FacebookException error) {
        mError = error;
    }

    /** What went wrong, or null when the request was answered. */
    public FacebookException getError() {
        return mError;
    }
}
