/*
 * Shows the booking details of one broker order in a dialog. Guice builds the presenter and
 * supplies the order through assisted injection. start attaches the view and then fires a
 * back-office request, and the reply fills the view's bookings table. Closing runs from the view's
 * onClose, through this presenter, to dismiss.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.booking;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderBookingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class BrokerOrderBookingPresenter extends AbstractDialogFXPresenter<BrokerOrderBookingView> {

    @Inject
    public BrokerOrderBookingPresenter(BrokerOrderBookingView view,
                                       SceneFactory sceneFactory,
                                       Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                       PresenterFactory presenterFactory,
                                       @Assisted @Nullable BrokerOrderProxy brokerOrder) {
        super(view, sceneFactory);

        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.presenterFactory = presenterFactory;
        this.brokerOrder = brokerOrder;
    }

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final PresenterFactory presenterFactory;
    private final BrokerOrderProxy brokerOrder;

    @Override
    public void start(final Node parent) {
        // The superclass start runs before the request is fired, so the parent is handed over
        // before any reply can reach the view.
        super.start(parent);

        // A context is taken from the provider on each start. The order is passed as given, with
        // no null check here, even though the constructor accepts a null order.
        brokerBackOfficeContextProvider.get().findOrderBookingDetails(brokerOrder).fire(new AbstractReceiver<List<BrokerOrderBookingProxy>>() {
            @Override
            public void onSuccess(final List<BrokerOrderBookingProxy> response) {
                // Clearing before addAll makes the table hold exactly the latest reply, so calling
                // start again does not duplicate rows, and an empty reply leaves the table empty.
                // Only onSuccess is overridden, so nothing here touches the table on any other
                // outcome.
                getView().ordersBookingTableView.getItems().clear();
                getView().ordersBookingTableView.getItems().addAll(response);
            }
        });
    }

    public void onClose() {
        dismiss();
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle("Booking Details");
    }

}
