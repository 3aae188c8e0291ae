/*
 * Drives the Tailor Made Combination viewer dialog. start subscribes to the requested instrument
 * and defers the base start until that instrument arrives. displayInstrument then opens a
 * subscription for the combination plus one per leg, collects the rows and hands them to the view.
 * The handles of those subscriptions are tracked both in subscriptionHandleRefs and inside the
 * rows, and onStop releases them through whichever holds them. The quote actions need the
 * instrument that setInstrument stores from the first callback.
 */
package au.com.bravitro.trademax.client.widget.tmc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceDataLazy;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.trading.ClientTradingService;

import com.dionglobal.trademax.common.ref.Reference;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

public class TMCViewerPresenter extends AbstractDialogFXPresenter<TMCViewerView> {

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    private final InstrumentId instrumentId;
    private final ClientTradingService clientTradingService;
    private Instrument instrument;
    /**
     * Handle of the subscription opened in start, kept apart from the ones subscribeToAll opens.
     */
    private SubscriptionHandle subscriptionHandle;
    /**
     * Rows received by displayInstrument. It stays null until every subscription has reported, and
     * onStop uses that to choose how to release the handles.
     */
    private List<InstrumentLegWithInstrument> legsWithInstrument;
    /**
     * One Reference per subscription opened by subscribeToAll, filled as each subscribe call
     * returns; the rows share these same objects.
     */
    private final List<Reference<SubscriptionHandle>> subscriptionHandleRefs = new ArrayList<>();

    @Inject
    public TMCViewerPresenter(TMCViewerView view, SceneFactory sceneFactory, InstrumentSubscriptionManager instrumentSubscriptionManager,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
            ClientTradingService clientTradingService, @Assisted InstrumentId instrumentId) {
        super(view, sceneFactory);
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        this.instrumentId = instrumentId;
        this.clientTradingService = clientTradingService;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        super.configureDialogStage(stage);
        stage.setTitle("Tailor Made Combination Viewer");
    }

    @Override
    public void start(final Node parent) {

        subscriptionHandle = instrumentSubscriptionManager.subscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
            @Override
            public void subscribed(final InstrumentId instrumentId, final Instrument instrument) {
                // Deferring the base start to this callback means nothing is shown until the
                // instrument is known.
                TMCViewerPresenter.super.start(parent);
                displayInstrument(instrument);
                // quoteTMC reads this field, so it depends on this callback having run.
                TMCViewerPresenter.this.setInstrument(instrument);
            }
        });
    }

    public void close() {
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the field makes a repeated onStop skip this release.
        if (subscriptionHandle != null) {
            subscriptionHandle.unsubscribe();
            subscriptionHandle = null;
        }
        if (legsWithInstrument != null) {
            // Each row holds one of the References in subscriptionHandleRefs, so disposing the
            // rows also releases the combination and leg subscriptions.
            for (InstrumentLegWithInstrument instrumentLegWithInstrument : legsWithInstrument) {
                instrumentLegWithInstrument.dispose();
            }
            legsWithInstrument = null;
        } else {
            // No rows were handed over yet, so release the combination and leg subscriptions directly.
            for (Reference<SubscriptionHandle> handleRef : subscriptionHandleRefs) {
                handleRef.get().unsubscribe();
            }
        }
        // Clearing drops the References so a later onStop does not release them again.
        subscriptionHandleRefs.clear();
    }

    public void quoteTMC() {
        // Requests one quote covering all legs of the combination on the buy side.
        clientTradingService.quoteRequest(instrument.getLegs(), Side.BUY);
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public void quoteLeg(InstrumentLeg instrumentLeg) {
        // Requests a quote for a single leg, identified by its instrument id and its security and
        // exchange code.
        clientTradingService.quoteRequest(instrumentLeg.getInstrumentId(), instrumentLeg.getSecurityAndExchangeCode(), null, 0L);
    }

    private void displayInstrument(Instrument instrument) {
        subscribeToAll(instrument, new AbstractReceiver<List<InstrumentLegWithInstrument>>() {
            @Override
            public void onSuccess(List<InstrumentLegWithInstrument> response) {
                // Stored before the view is updated, so onStop disposes these rows rather than
                // releasing the References directly.
                legsWithInstrument = response;
                // the leg tables skip the first entry, the combination itself
                getView().setLegs(response.subList(1, response.size()));
                getView().setPriceData(response);
            }
        });
    }

    /**
     * Opens one subscription for the combination and one for each leg, and adds a row to result as
     * each callback fires. The combination row has a null leg and is always kept first. Leg rows are
     * added in arrival order, not leg order. The receiver is called from whichever callback brings
     * the count to legs plus one; for example, 3 legs need 4 rows.
     */
    private void subscribeToAll(Instrument instrument, final Receiver<List<InstrumentLegWithInstrument>> receiver) {
        final List<InstrumentLeg> instrumentLegs = instrument.getLegs();
        final List<InstrumentLegWithInstrument> result = new ArrayList<>(instrument.getLegs().size());
        final Reference<SubscriptionHandle> baseSubscriptionHandleRef = new Reference<>();
        // The row takes the Reference, not the handle, because the handle is only set once
        // subscribe returns, and that may be after this callback has run.
        baseSubscriptionHandleRef.set(instrumentSubscriptionManager.subscribe(instrument.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
            @Override
            public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                // Price data is created per row from the instrument's id, the market mapped from
                // its exchange, and "AUD".
                InstrumentPriceDataLazy priceData = new InstrumentPriceDataLazy(instrumentPriceDataSubscriptionManager, instrumentId, convertToExchangeMarket(instrument.getExchange()), "AUD");
                // Inserting at index 0 keeps the combination first whether it arrives before or
                // after the legs; for example, legs A and B followed by the combination give
                // [combination, A, B].
                result.add(0, new InstrumentLegWithInstrument(baseSubscriptionHandleRef, null, instrument, priceData));
                // every leg plus the combination itself has arrived
                if (result.size() == (instrumentLegs.size() + 1)) {
                    receiver.onSuccess(result);
                }
            }
        }));
        subscriptionHandleRefs.add(baseSubscriptionHandleRef);
        for (final InstrumentLeg instrumentLeg : instrumentLegs) {
            final Reference<SubscriptionHandle> subscriptionHandleRef = new Reference<>();
            subscriptionHandleRef.set(instrumentSubscriptionManager.subscribe(instrumentLeg.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(final InstrumentId instrumentId, final Instrument instrument) {
                    InstrumentPriceDataLazy priceData = new InstrumentPriceDataLazy(instrumentPriceDataSubscriptionManager, instrumentId, convertToExchangeMarket(instrument.getExchange()), "AUD");
                    result.add(new InstrumentLegWithInstrument(subscriptionHandleRef, instrumentLeg, instrument, priceData));
                    // every leg plus the combination itself has arrived
                    if (result.size() == (instrumentLegs.size() + 1)) {
                        receiver.onSuccess(result);
                    }
                }
            }));
            // Recorded so onStop can release this subscription if the rows were never handed over.
            subscriptionHandleRefs.add(subscriptionHandleRef);
        }
    }

    /**
     * Maps Exchange.CHIA to ExchangeMarket.CXA and every other value, null included, to
     * ExchangeMarket.ASX.
     */
    private ExchangeMarket convertToExchangeMarket(Exchange exchange){
        ExchangeMarket exchangeMarket;
        if(exchange == Exchange.CHIA){
            exchangeMarket = ExchangeMarket.CXA;
        }
        else{
            exchangeMarket = ExchangeMarket.ASX;
        }
        return exchangeMarket;
    }

}
