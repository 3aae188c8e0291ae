/*
 * Holds the requests of one batch run together with the handle that can cancel it.
 * BatchRequestProgressPresenter builds its table rows from the set and cancels through the handle.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.batch.BatchRequest;
import au.com.bravitro.trademax.client.context.RequestHandle;

import java.util.Set;

public class BatchExecutionContext {
    private final Set<BatchRequest<?, ?>> requests;
    private final RequestHandle requestHandle;

    public BatchExecutionContext(final Set<BatchRequest<?, ?>> requests,
                                 final RequestHandle requestHandle) {
        this.requests = requests;
        this.requestHandle = requestHandle;
    }

    public Set<BatchRequest<?, ?>> getRequests() {
        return requests;
    }

    public RequestHandle getRequestHandle() {
        return requestHandle;
    }

}
