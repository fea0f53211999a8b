// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests, then its callbacks.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final GraphRequest[] mRequests;
    private final List<Callback> mCallbacks = new ArrayList<>();

    public GraphRequestBatch(GraphRequest... requests) {
        mRequests = requests;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /** The graph is answered from memory at once, so no timeout can pass. */
    public void setTimeout(int timeoutInMilliseconds) {
    }

    /** Answers every request on this thread, calling each request's callback, then the batch's. */
    public List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : mRequests) {
            try {
                responses.add(request.execute());
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        for (Callback callback : mCallbacks) {
            callback.onBatchCompleted(this);
        }
        return responses;
    }
}
