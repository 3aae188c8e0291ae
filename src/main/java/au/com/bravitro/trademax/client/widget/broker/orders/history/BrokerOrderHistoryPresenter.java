/*
 * Shows an order's audit history in a dialog, opened from either a broker order or a contract
 * note. Each start overload opens the dialog, reads the lookup number from the given proxy and,
 * when it is present, fires a back-office request whose success callback fills the view's table. A
 * missing number leaves the table empty. The view's close action comes back here to dismiss the
 * dialog.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.history;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderHistoryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.stage.Stage;

public class BrokerOrderHistoryPresenter extends AbstractDialogFXPresenter<BrokerOrderHistoryView> {
    /**
     * This is a provider rather than a held instance, so a back-office context is obtained as each
     * request is built.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    @Inject
    public BrokerOrderHistoryPresenter(BrokerOrderHistoryView view, SceneFactory sceneFactory,
            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    }

    /**
     * The inherited start runs first. The rows are set only later, when the response callback
     * arrives.
     */
    public void start(Node parent, BrokerOrderProxy brokerOrder) {
        start(parent);

        Integer orderNumber = brokerOrder.orderNoProperty().getValue();

        // A null order number cannot be looked up. The table gets an unmodifiable empty list,
        // which replaces any rows left from an earlier use of the view.
        if (orderNumber != null) {
            brokerBackOfficeContextProvider.get().findOrderHistoryByOrderNumber(orderNumber)
                    .fire(new AbstractReceiver<List<BrokerOrderHistoryProxy>>() {
                        @Override
                        public void onSuccess(List<BrokerOrderHistoryProxy> response) {
                            // Copies the response into a new observable list for the table. Only
                            // success is handled here.
                            getView().ordersHistoryTableView
                                    .setItems(FXCollections.observableArrayList(response));
                        }
                    });
        } else {
            getView().ordersHistoryTableView.setItems(FXCollections.emptyObservableList());
        }
    }

    /**
     * Same flow as the order overload, keyed by the contract note number instead.
     */
    public void start(Node parent, BrokerCnoteProxy brokerCnote) {
        start(parent);

        Integer contractNoteNumber = brokerCnote.cnoteNumberProperty().getValue();

        if (contractNoteNumber != null) {
            brokerBackOfficeContextProvider.get()
                    .findOrderHistoryByCNoteNumber(contractNoteNumber)
                    .fire(new AbstractReceiver<List<BrokerOrderHistoryProxy>>() {
                        @Override
                        public void onSuccess(List<BrokerOrderHistoryProxy> response) {
                            getView().ordersHistoryTableView
                                    .setItems(FXCollections.observableArrayList(response));
                        }
                    });
        } else {
            getView().ordersHistoryTableView.setItems(FXCollections.emptyObservableList());
        }

    }

    /**
     * Reached from the view's close handler.
     */
    public void onClose() {
        dismiss();
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Order History");
    }

}
