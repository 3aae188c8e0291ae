/*
 * Hosts the amend-order dialog, showing one tab for each sub-controller and saving whichever order
 * detail a tab submits. Construction wires seven sub-controllers with the shared contexts and the
 * order, and adds their views as tabs in list order. start then asks each sub-controller to load
 * its data. A tab's save calls onSave, which sends that tab's order detail to the back office. On
 * success the dialog closes and a notification is shown; otherwise the returned error code and
 * message are shown.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.notifications.NotificationManager;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.charge.AmendChargesController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.contract.AmendContractController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.holdings.AmendHoldingsController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.misc.AmendMiscellaneousController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.options.AmendOptionsController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.payment.AmendPaymentController;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.settlement.AmendSettlementController;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class BrokerAmendOrderPresenter
        extends AbstractDialogFXPresenter<BrokerAmendOrderView> {

    private final Provider<BrokerBackOfficeContext> backOfficeContextProvider;
    private final NotificationManager notificationManager;
    /**
     * Holds the tabs in display order; Arrays.asList makes this list fixed-size.
     */
    private final List<? extends AmendOrderSubController<?>> subControllers;

    @Inject
    public BrokerAmendOrderPresenter(final BrokerAmendOrderView view,
            final SceneFactory scenes, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> backOfficeContextProvider,
            final NotificationManager notificationManager,
            final AmendChargesController amendChargesController,
            final AmendContractController amendContractController,
            final AmendHoldingsController amendHoldingsController,
            final AmendOptionsController amendOptionsController,
            final AmendMiscellaneousController amendMiscellaneousController,
            final AmendSettlementController amendSettlementController,
            final AmendPaymentController amendPaymentController,
            @Assisted @Nullable AWSOrderDetailProxy orderDetail) {
        super(view, scenes);
        this.backOfficeContextProvider = backOfficeContextProvider;
        this.notificationManager = notificationManager;
        // The list order sets the tab order and differs from the parameter order; for example,
        // Contract is fourth here but second among the parameters.
        subControllers = Arrays.asList(amendChargesController, amendHoldingsController, amendMiscellaneousController, 
                amendContractController, amendOptionsController, amendSettlementController, amendPaymentController);
        for(AmendOrderSubController<?> subController : subControllers){
            subController.setParentPresenter(this);
            subController.setBrokerContext(brokerContext);
            subController.setBrokerBackOfficeContextProvider(backOfficeContextProvider);
            // Each tab gets its own makeClone result, called once per tab, and onSave later sends
            // only the object held by the tab that saved. The order detail may be null, as the
            // @Nullable parameter allows.
            subController.setOrderDetail(EntityProxy.makeClone(orderDetail));
            // Tabs are added during construction, but their data is loaded only later, in start.
            view.addTab(subController.getTitle(), subController.getView().asNode());
        }
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Data loading for each tab begins only after the superclass start has run.
        for(AmendOrderSubController<?> subController : subControllers){
            subController.prepareViewData();
        }
    }
    
    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle("Amend Order");
    }

    /**
     * Also called after a successful save to close the dialog.
     */
    public void onCancel() {
          dismiss();  
    }

    public void onSave(AWSOrderDetailProxy orderDetail) {
        // Takes a fresh context from the provider for each save; the outcome arrives later in the
        // receiver, and the dialog stays open until then.
        backOfficeContextProvider.get().saveOrder(orderDetail).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                // A call that completes but reports failure keeps the dialog open, so the user can
                // correct the values and save again.
                if (response.successProperty().get()) {
                    onCancel();
                    notificationManager.showOrderNotification("Order amended.", null, null);
                } else {
                    final String message = response.messageProperty().get();
                    // A null message becomes empty text; for example, status code 12 with no
                    // message shows "Error code is 12. " with nothing after it.
                    new MessageBox().showMessage(getView().asNode(),
                            "Error",
                            String.format("Error code is %s. %s ",
                            response.statusCodeProperty().get(),
                            message != null ? message : ""));
                }
            }
        });
    }

}
