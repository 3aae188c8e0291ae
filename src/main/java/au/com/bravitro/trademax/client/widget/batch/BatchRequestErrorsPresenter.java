/*
 * Presents a non-modal dialog that lists the failed requests of a batch. start records the result
 * and a dismiss callback, wraps each request in a BatchRequestItem and passes only the FAILURE
 * items to the view. Double-clicking a row hands a trading result to TradingResultHelper. close
 * dismisses the dialog and then reports back through the callback.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.batch.BatchResult;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

public class BatchRequestErrorsPresenter extends AbstractDialogFXPresenter<BatchRequestErrorsView> {

    /**
     * Receives the batch result the dialog was showing once the user closes the dialog.
     */
    @FunctionalInterface
    public interface DismissCallback {
        void onDismiss(BatchResult result);
    }

    private DismissCallback dismissCallback;
    private BatchResult batchResult;
    private TradingResultHelper tradingResultHelper;

    @Inject
    public BatchRequestErrorsPresenter(final BatchRequestErrorsView view,
                                       final SceneFactory sceneFactory,
                                       final TradingResultHelper tradingResultHelper) {
        super(view, sceneFactory);
        this.tradingResultHelper = tradingResultHelper;
    }

    public void start(final BatchResult batchResult, final DismissCallback dismissCallback, final Node parent) {
        super.start(parent);
        this.dismissCallback = dismissCallback;
        this.batchResult = batchResult;
        // Each item works out its status from its request's result when it is created, so only
        // requests whose result reports errors pass the filter. A batch with no errors gives an
        // empty list.
        List<BatchRequestItem> errors = batchResult.getRequests().stream()
                .map(BatchRequestItem::new)
                .filter(item -> item.getStatus() == BatchRequestItem.Status.FAILURE)
                .collect(Collectors.toList());
        getView().setItems(errors);
    }

    protected Modality getDialogStageModality() {
        // Modality.NONE leaves other windows usable while the dialog is open.
        return Modality.NONE;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Errors");
        stage.setMinHeight(300.0);
        stage.setMinWidth(650.0);
    }

    protected boolean isPseudoSingleton() { return true; }

    public void onRequestItemDoubleClicked(final BatchRequestItem batchRequestItem) {
        // Only trading results are handled, so a double-click on a failure with any other result
        // type does nothing. Rows supplied by start carry a non-null result, because FAILURE
        // status is only given when a result exists.
        if (batchRequestItem.getBatchRequest().getResult().getResult() instanceof TradingResultProxy) {
            TradingResultProxy tradingResult = (TradingResultProxy) batchRequestItem.getBatchRequest().getResult().getResult();
            tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), tradingResult, null, null, TradingResultHelper.Mode.ADVISER);
        }
    }

    public void close() {
        dismiss();

        // Both fields are set only by start, so closing a dialog that was never started skips the
        // callback.
        if (dismissCallback != null && batchResult != null) {
            dismissCallback.onDismiss(batchResult);
        }
    }

}
