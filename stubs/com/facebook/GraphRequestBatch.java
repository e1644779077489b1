/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {
    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    public boolean add(GraphRequest request) { return requests.add(request); }

    public void addCallback(Callback callback) { callbacks.add(callback); }

    /** Each request completes with an empty answer, then the batch callbacks run. */
    public void executeAsync() {
        for (GraphRequest request : requests) request.complete();
        for (Callback callback : callbacks) callback.onBatchCompleted(this);
    }
}
