/*
 * Base for dialog presenters that act on an existing order and need that order's instrument before
 * they can show. start finds an instrument id from the order's legs, subscribes to that instrument
 * and only then calls the subclass's doStart, passing null straight away when there is no id. The
 * subscription handle is kept in a field and released by onStop, so each start should be paired
 * with a stop.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.telemetry.Span;

import javafx.collections.ObservableList;
import javafx.scene.Node;

public abstract class AbstractAmendingOrderPadPresenter<V extends FXView> extends AbstractDialogFXPresenter<V> {

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private SubscriptionHandle instrumentSubscriptionHandle;

    protected AbstractAmendingOrderPadPresenter(V view, SceneFactory sceneFactory, InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(view, sceneFactory);
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    @Span
    public final void start(Order order, Node parent) {
        InstrumentId instrumentId = getInstrumentIdForLegs(order);
        if (instrumentId == null) {
            doStart(order, parent, null);
        } else {
            // The handle is stored so onStop can unsubscribe; doStart is called from the
            // subscribed callback rather than from this method.
            instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                    doStart(order, parent, instrument);
                }
            });
        }
    }

    /**
     * Instrument is null when the order gives no instrument id.
     */
    protected abstract void doStart(Order order, Node parent, Instrument instrument);

    @Override
    public void onStop() {
        super.onStop();
        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    /**
     * Zero legs gives null, so start skips the subscription; one leg gives that leg's instrument
     * id; two or more legs fall back to the order's own instrument id.
     */
    protected InstrumentId getInstrumentIdForLegs(Order order) {
        ObservableList<OrderLeg> orderLegs = order.legsProperty();
        if (orderLegs.size() == 0) {
            return null;
        } else if (orderLegs.size() == 1) {
            return orderLegs.iterator().next().getInstrumentId();
        } else {
            return order.getInstrumentId();
        }
    }

}
