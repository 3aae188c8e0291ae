/*
 * Runs a dialog that cancels a batch of orders at once. start stores the order list, shows it in
 * the view, limits compliance setup to the taken-by search, and fetches the current user
 * asynchronously to prefill taken-by. cancelOrders reads the shared cancel details from the view
 * once, builds one cancel request per order and sends them together to a batch processor. If any
 * request reports errors, an errors dialog opens, and when it is dismissed the list shrinks to the
 * orders still needing attention; otherwise the dialog closes. The orders field is the state
 * shared by start, cancelOrders and onErrorDismiss.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

import au.com.bravitro.trademax.client.batch.BatchProcessor;
import au.com.bravitro.trademax.client.batch.BatchRequest;
import au.com.bravitro.trademax.client.batch.BatchRequestResult;
import au.com.bravitro.trademax.client.batch.BatchResult;
import au.com.bravitro.trademax.client.batch.BatchType;
import au.com.bravitro.trademax.client.batch.CancelOrderBatchRequest;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.service.SecurityContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.batch.BatchRequestErrorsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CancelOrdersPadPresenter extends AbstractDialogFXPresenter<CancelOrdersPadView>
{
    private final ComplianceHelper complianceHelper;

    private final Provider<SecurityContext> securityContextProvider;

    private final Provider<BatchProcessor> batchOrderProcessorProvider;

    private final AdviceHelper adviceHelper;

    private final PresenterFactory presenterFactory;

    /**
     * Orders the dialog works on: null until start(List, Node) runs, and narrowed after a batch
     * that reports errors.
     */
    private List<Order> orders;

    @Inject
    public CancelOrdersPadPresenter(CancelOrdersPadView view, Provider<OrderPadContext> orderPadContextProvider, Provider<SecurityContext> securityContextProvider, Provider<BatchProcessor> batchOrderProcessorProvider, PresenterFactory presenterFactory, SceneFactory sceneFactory)
    {
        super(view, sceneFactory);
        // ComplianceHelper gets the view and the order pad context; start later limits it to the
        // taken-by search.
        this.complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        this.securityContextProvider = securityContextProvider;
        this.batchOrderProcessorProvider = batchOrderProcessorProvider;
        this.adviceHelper = new AdviceHelper(null, false);
        this.presenterFactory = presenterFactory;
    }

    @Override
    protected void viewDidShow()
    {
        this.getView().initFocus();
    }

    /**
     * The list must be stored before setItems and before cancelOrders; the one-argument start
     * leaves it unset, so cancelOrders then returns without sending anything.
     */
    public void start(List<Order> orders, Node parent)
    {
        super.start(parent);

        this.orders = orders;

        this.configureData();
        
        this.getView().setItems(orders);

        this.complianceHelper.configureTakenBySearchOnly();
    }

    private void configureData()
    {
        // The lookup is asynchronous, so taken-by may be filled after the dialog appears, and a
        // user picked before the reply arrives is overwritten by it.
        this.securityContextProvider.get().getCurrentUser().fire(new AbstractReceiver<UserProxy>()
            {
                @Override
                public void onSuccess(UserProxy takenBy)
                {
                    getView().setTakenBy(takenBy);
                }
            });
    }

    @Override
    public void start(Node parent)
    {
        super.start(parent);
    }

    @Override
    public void onStop()
    {
        // The view releases its suggest boxes before the base class finishes stopping.
        this.getView().destroy();
        super.onStop();
    }

    protected Modality getDialogStageModality()
    {
        // NONE leaves other windows usable while this dialog is open.
        return Modality.NONE;
    }

    @Override
    protected void configureDialogStage(Stage stage)
    {
        // The dialog has a fixed size of 1000 by 560 and cannot be resized.
        stage.setTitle("Cancel Orders");
        stage.setResizable(false);
        stage.setHeight(560);
        stage.setWidth(1000);
    }

    protected boolean isPseudoSingleton()
    {
        return true;
    }

    public void close()
    {
        this.dismiss();
    }

    /**
     * Sends one cancel per order, all sharing the same taken-by, placer, time, instruction,
     * method, blank advice and empty settlement details.
     */
    public void cancelOrders()
    {
        // A null or empty list returns before anything is read from the view or sent.
        if (this.orders == null) return;

        if (this.orders.isEmpty()) return;

    	CancelOrdersPadView view = this.getView();

        UserProxy takenBy = view.getTakenBy();
        // A null taken-by is allowed and sends a null id.
        EntityId<UserProxy> takenById = takenBy != null ? takenBy.entityId() : null;

        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        // One advice object and one settlement object are built here, and the same instances go
        // into every request.
        AdviceBeanProxy advice = this.adviceHelper.createBlankOrderAdvice();
        OrderSettlementDetailsProxy orderRegistrationDetails = this.getOrderRegistrationDetails();

        // Requests go into a HashSet, so requests that compare equal are sent only once.
        Set<BatchRequest<?, ?>> requests = new HashSet<>(orders.size());

        for (Order order : this.orders)
        {
            requests.add(new CancelOrderBatchRequest(order, takenBy, takenById, placer, placedTimestamp, opInstruction, orderMethod, advice, orderRegistrationDetails));
        }

        BatchProcessor batchProcessor = this.batchOrderProcessorProvider.get();

        // The view node is passed to the processor with the request set; the receiver runs when
        // the batch reply arrives.
        batchProcessor.execute(requests, this.getView().asNode()).fire(new AbstractReceiver<BatchResult>()
            {
                @Override
                public void onSuccess(BatchResult result)
                {

                    // Here a request with no result counts as no error, unlike the filter in
                    // onErrorDismiss, which keeps such orders.
                    boolean hasErrors = result.getRequests().stream().anyMatch(new Predicate<BatchRequest<?, ?>>()
                        {
                            @Override
                            public boolean test(BatchRequest<?, ?> batchRequest)
                            {
                                BatchRequestResult<?> tradingResult = batchRequest.getResult();
                                if (tradingResult == null) return false;
                                return tradingResult.hasErrors();
                            }
                        });

                    if (hasErrors)
                    {
                        final BatchRequestErrorsPresenter errorsPresenter = presenterFactory.getBatchRequestErrorsPresenter();

                        // Platform.runLater puts the errors dialog on the JavaFX application
                        // thread; the callback receives the dismissed batch result.
                        Platform.runLater(() ->{
                            errorsPresenter.start(result, dismissedResult-> onErrorDismiss(dismissedResult),  getView().asNode());

                        });
                        // Returning keeps this dialog open so the remaining orders can be retried.
                        return;
                    }

                    // Only a batch with no reported errors closes the dialog.
                    Platform.runLater(CancelOrdersPadPresenter.this::close);
                }
            });
    }

    // Keeps only the orders whose cancellation failed or returned no result
    private void onErrorDismiss(BatchResult result) {
        // Example: with five orders, where two cancels fail and one returns no result, three
        // orders remain.
        List<Order> erroredOrders = result.getRequests().stream()
                .filter(item-> item.getType() == BatchType.ORDER_CANCEL)
                .filter(item-> item.getResult() == null || item.getResult().hasErrors())
                .map(item-> ((CancelOrderBatchRequest)item).getOrder())
                .collect(Collectors.toList());

        // Filtering the existing list, rather than taking erroredOrders directly, keeps the
        // original row order; contains matches orders by equals.
        this.orders = orders.stream().filter(order -> erroredOrders.contains(order)).collect(Collectors.toList());

        // The view then shows only those rows, and the next cancelOrders call sends only them.
        this.getView().setItems(this.orders);

    }

    /**
     * Builds a new settlement proxy on each call, with all six address lines and the post code set
     * to null; it is attached to every cancel request.
     */
    private OrderSettlementDetailsProxy getOrderRegistrationDetails()
    {
        OrderSettlementDetailsProxy orderRegistrationDetails = EntityProxy.createProxy(OrderSettlementDetailsProxy.class);
        orderRegistrationDetails.registrationAddress1Property().setValue(null);
        orderRegistrationDetails.registrationAddress2Property().setValue(null);
        orderRegistrationDetails.registrationAddress3Property().setValue(null);
        orderRegistrationDetails.registrationAddress4Property().setValue(null);
        orderRegistrationDetails.registrationAddress5Property().setValue(null);
        orderRegistrationDetails.registrationAddress6Property().setValue(null);
        orderRegistrationDetails.registrationPostCodeProperty().setValue(null);
        return orderRegistrationDetails;
    }
}
