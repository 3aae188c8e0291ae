/*
 * Runs a set of batch requests one at a time on one background thread and reports progress through
 * a presenter. execute returns a Request; firing it maps each batch request to a concrete Request,
 * queues a RequestRunner for each, then queues a final task that hands the whole set to the
 * receiver and closes the presenter. Each runner blocks its thread until its request calls
 * onComplete, which keeps the next runner from starting early. Presenter updates are posted to the
 * JavaFX thread with Platform.runLater. Because the processor is a singleton with one executor,
 * batches fired by different callers share that thread and queue behind each other.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.batch.BatchExecutionContext;
import au.com.bravitro.trademax.client.widget.batch.BatchRequestProgressPresenter;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;

@Singleton
public class SequentialBatchProcessor implements BatchProcessor {

    private static final Logger logger = Logger.getLogger(SequentialBatchProcessor.class.getName());

    /**
     * Executes one request on the executor thread and records its outcome on the batch request and
     * on the presenter.
     */
    static class RequestRunner<T> implements Runnable {

        final BatchRequest<?, T> batchRequest;
        private final Request<T> request;
        final BatchRequestProgressPresenter presenter;

        public RequestRunner(BatchRequest<?, T> batchRequest, Request<T> request, BatchRequestProgressPresenter presenter) {
            this.batchRequest = batchRequest;
            this.request = request;
            this.presenter = presenter;
        }

        @Override
        public void run() {
            // Released by onComplete; without it run would return as soon as fire returned, and
            // the single thread would start the next request while an asynchronous one is still
            // pending.
            CountDownLatch latch = new CountDownLatch(1);
            RequestHandle requestHandle = request.fire(new Receiver<T>() {
                @Override
                public void onFire() {
                    Platform.runLater(() -> presenter.setCurrentRequest(batchRequest));
                }

                @Override
                public void onSuccess(T response) {

                    // The result is stored before hasErrors is read, since getResult returns what
                    // setResult built from this response.
                    batchRequest.setResult(response);

                    // A response with errors is shown as a failure even though it arrived through
                    // onSuccess.
                    if (batchRequest.getResult().hasErrors()) {
                        Platform.runLater(() -> presenter.markRequestFailure(batchRequest));
                    } else {
                        Platform.runLater(() -> presenter.markRequestSuccess(batchRequest));
                    }
                }

                @Override
                public void onFailure(InvocationFailure failure) {
                    Platform.runLater(() -> presenter.markRequestFailure(batchRequest));
                }

                @Override
                public void onComplete() {
                    latch.countDown();
                }
            });

            try {
                // Waits until onComplete is called; a request that never calls it keeps this
                // thread, and every later task, waiting.
                latch.await();
            } catch (InterruptedException ex) {
                logger.log(Level.WARNING, "Background thread executing batch request item interrupted.", ex);

                // A null handle or one already cancelled leaves nothing to cancel, so the runner
                // just ends.
                if (requestHandle == null || requestHandle.isCancelled()) {
                    return;
                }

                logger.info(String.format("Attempting to cancel request (%s)", batchRequest.getDescription()));

                requestHandle.cancel();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RequestRunner<?> that = (RequestRunner<?>) o;
            // Equality covers all three fields, matching hashCode below.
            return Objects.equals(batchRequest, that.batchRequest) && Objects.equals(request, that.request) && Objects.equals(presenter, that.presenter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(batchRequest, request, presenter);
        }
    }

    private final ExecutorService executorService;
    /**
     * Holds the futures of the latest batch only. It is cleared on each fire; each handle cancels
     * only the futures of its own batch.
     */
    private final Set<Future<?>> executingTasks = new HashSet<>();
    private final PresenterFactory presenterFactory;

    private final RequestFactory requestFactory;

    @Inject
    public SequentialBatchProcessor(PresenterFactory presenterFactory, RequestFactory requestFactory) {
        // One worker thread gives the sequential order: tasks run in submit order, one at a time.
        this.executorService = Executors.newSingleThreadScheduledExecutor();
        this.presenterFactory = presenterFactory;
        this.requestFactory = requestFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Request<BatchResult> execute(Set<BatchRequest<?, ?>> batchRequests, Node parent) {
        return new Request<BatchResult>() {

            // Set by fire(receiver) or to; the final task calls it directly, so one of these must
            // run before the queued requests finish.
            private Receiver<BatchResult> receiver;

            @Override
            public RequestHandle fire() {
                BatchRequestProgressPresenter presenter = presenterFactory.getBatchRequestProgressPresenter();

                // TODO concurrent access
                executingTasks.clear();
                Set<Future<?>> batchTasks = new HashSet<>();

                RequestHandle requestHandle;
                // Counts only queued requests while the total is the full set size, so with three
                // requests where the second has no mapping the log shows 1 of 3, then 2 of 3.
                int count = 0;
                for (BatchRequest batchRequest : batchRequests) {

                    Request request = requestFactory.getRequest(batchRequest);

                    // Types the factory does not map come back null and are skipped here, but they
                    // stay in the set and are still part of the final result.
                    if (request == null) {
                        logger.severe(String.format("Unknown request type (%s). Ignoring this request", batchRequest.getType()));
                        continue;
                    }

                    logger.info(String.format("Queuing %s request (%d of %d): %s",
                            batchRequest.getType(),
                            ++count,
                            batchRequests.size(),
                            batchRequest.getDescription()));

                    // Raw RequestRunner because the set's element types are wildcards; the task is
                    // tracked both in the shared set and in this batch's own set.
                    Future<?> task = executorService.submit(new RequestRunner(batchRequest, request, presenter));
                    executingTasks.add(task);
                    batchTasks.add(task);
                }

                // Runs after all queued requests on the single-threaded executor
                executorService.submit(() -> {
                    // The result is a lambda over the same set, so each batch request's own stored
                    // result is read through it.
                    BatchResult result = () -> batchRequests;
                    receiver.onSuccess(result);
                    receiver.onComplete();
                    Platform.runLater(() -> presenter.close());
                });

                // cancel uses cancel(false), so a running request is not interrupted and only
                // queued ones are stopped. The final task is not in batchTasks, so it still runs
                // and reports success after a cancel.
                requestHandle = new RequestHandle() {
                    @Override
                    public void cancel() {
                        for (var executingTask : batchTasks) {
                            if (executingTask.isCancelled()) {
                                continue;
                            }
                            executingTask.cancel(false);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        // True only when every task is cancelled; an empty batch gives 0 == 0 and
                        // counts as cancelled. A finished task cannot be cancelled, so with three
                        // tasks where the last had completed the count is 2 of 3 and this returns
                        // false.
                        if (batchTasks.stream().filter(Future::isCancelled).count() == batchTasks.size()) {
                            return true;
                        }

                        return false;
                    }
                };

                // Started after all tasks are queued; runner updates go through runLater, so when
                // fire runs on the JavaFX thread they are applied only after start returns.
                presenter.start(new BatchExecutionContext(batchRequests, requestHandle), parent);

                return requestHandle;
            }

            @Override
            public RequestHandle fire(Receiver<BatchResult> receiver) {
                this.receiver = receiver;
                // Stores the receiver before fire queues the final task that uses it.
                return fire();
            }

            @Override
            public void to(Receiver<BatchResult> receiver) {
                this.receiver = receiver;
            }
        };
    }
}
