/*
 * Drives a fixed-size progress dialog for a running batch. start resets the view and fills its
 * table with one row per request. The caller then calls setCurrentRequest before each request and
 * markRequestSuccess or markRequestFailure after it; these advance the bar and update that
 * request's row. cancelRequests cancels the batch through the context's handle, and only once.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.batch.BatchRequest;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.stage.Stage;

public class BatchRequestProgressPresenter extends AbstractDialogFXPresenter<BatchRequestProgressView> {

    /**
     * These two counts drive the bar and the label; start sets the request count and resets the
     * completed count to zero.
     */
    private int requestSize;
    private int completedRequests;
    private ObservableList<BatchRequestItem> requestList;
    private BatchExecutionContext batchExecutionContext;

    @Inject
    public BatchRequestProgressPresenter(final BatchRequestProgressView view,
                                         final SceneFactory sceneFactory) {
        super(view, sceneFactory);
    }

    private void tickProgress() {
        // Increments before dividing: with 4 requests, the third completion gives 0.75. The cap of
        // 1.0 keeps the bar full if more completions than requests are reported. An empty batch
        // divides by zero and gives infinity, which the cap also turns into 1.0.
        getView().setProgress(Math.min(++completedRequests / (double) requestSize, 1.0));
    }

    private void markRequestItem(final BatchRequest<?, ?> batchRequest, final BatchRequestItem.Status status) {
        // Updates only the first row whose request equals the given one; a request that is not in
        // the batch changes nothing.
        requestList.stream()
                .filter(batchRequestItem -> batchRequestItem.getBatchRequest().equals(batchRequest))
                .findFirst()
                .ifPresent(batchRequestItem -> batchRequestItem.statusProperty().setValue(status));
    }

    public void start(final BatchExecutionContext batchExecutionContext, final Node parent) {
        super.start(parent);
        this.batchExecutionContext = batchExecutionContext;
        requestSize = batchExecutionContext.getRequests().size();
        completedRequests = 0;
        getView().reset();
        requestList = FXCollections.observableList(batchExecutionContext.getRequests()
                .stream()
                .map(BatchRequestItem::new)
                .collect(Collectors.toList()));
        getView().getRequestTableView().setItems(requestList);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Progress");
        stage.setResizable(false);
        stage.setHeight(150.0);
        stage.setWidth(500.0);
    }

    public void resizeStage(double width, double height) {
        getDialogStage().setWidth(width);
        getDialogStage().setHeight(height);
    }

    public void setCurrentRequest(final BatchRequest<?, ?> batchRequest) {
        // Numbers the current request as the one after those already completed: once 2 of 5 are
        // complete it reads "3 of 5:" followed by the description.
        getView().setCurrentRequestLabel(String.format("%d of %d: %s", completedRequests + 1, requestSize, batchRequest.getDescription()));
        markRequestItem(batchRequest, BatchRequestItem.Status.IN_PROGRESS);
    }

    public void markRequestSuccess(final BatchRequest<?, ?> batchRequest) {
        tickProgress();
        markRequestItem(batchRequest, BatchRequestItem.Status.SUCCESS);
    }

    public void markRequestFailure(final BatchRequest<?, ?> batchRequest) {
        tickProgress();
        markRequestItem(batchRequest, BatchRequestItem.Status.FAILURE);
    }

    public void cancelRequests() {
        // There is nothing to cancel before start has run, and a handle that is already cancelled
        // is not cancelled again.
        if (batchExecutionContext == null) {
            return;
        }

        if (batchExecutionContext.getRequestHandle().isCancelled()) {
            return ;
        }

        batchExecutionContext.getRequestHandle().cancel();
    }

    public void close() {
        dismiss();
    }

}
