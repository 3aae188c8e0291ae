/*
 * Keeps one depth snapshot per instrument code and applies pushed changes to it. doSubscribeAsync
 * sends a subscribe request, and its response handler builds a DepthDataImpl and hands it to
 * subscribed. That DepthDataImpl holds either aggregated price levels or individual order lines,
 * along with the instrument's equilibrium price. A failed response still registers an empty depth
 * marked invalid. updateDepthData routes each pushed TCDepthData by change type onto the stored
 * object, and ignores codes that have no stored data. clearAggregatedDepth and the disconnection
 * handler empty stored depths in place, while doUnsubscribeAsync disposes the stored data once the
 * server confirms and then calls unsubscribed.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageFactory;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.ExchangeMarketConnectionChangedEvent;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.EquilibriumPrice;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.orders.XRefLookup;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCDepthData;
import com.dionglobal.trademax.client.protocol.TCDepthDataSubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCDepthDataSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCDepthDataUnsubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPDepthAggregatedSet;
import com.dionglobal.trademax.mdp.protocol.MDPDepthData;
import com.dionglobal.trademax.mdp.protocol.MDPDepthSet;
import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.MDPResetVolumesAndPrices;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.softee.management.annotation.MBean;

/* package */@Singleton
@MBean
class DepthDataSubscriptionManager extends SubscriptionManagerImpl<InstrumentCode, DepthData> {
    private static final Logger logger = Logger.getLogger(DepthDataSubscriptionManager.class.getName());

    private final ClientSession clientSession;
    private final MessageFactory messageFactory;
    /**
     * Supplies the equilibrium price that each new depth snapshot is built with, looked up by
     * market, currency and instrument id.
     */
    private final EquilibriumPriceManager equilibriumPriceManager;
    /**
     * Passed into every DepthDataImpl created here, including the empty one built when a subscribe
     * fails.
     */
    private final XRefLookup xRefLookup;

    /**
     * Registers with the event bus as it is built, so onExchangeMarketDisconnected receives
     * connection-change events for the life of this singleton.
     */
    @Inject
    /* package */ DepthDataSubscriptionManager(ClientSession clientSession,
                                               MessageFactory messageFactory,
                                               EquilibriumPriceManager equilibriumPriceManager,
                                               EventBus eventBus,
                                               DelayedUnsubscribeManager delayedUnsubscribeManager,
                                               XRefLookup xRefLookup) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;
        this.messageFactory = messageFactory;
        this.equilibriumPriceManager = equilibriumPriceManager;
        this.xRefLookup = xRefLookup;

        eventBus.register(this);
    }

    /**
     * Every instrument code gets the same TEN_SECONDS delay, whatever its market or instrument.
     */
    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
        return UnsubscribeDelay.TEN_SECONDS;
    }

    /**
     * Applies one pushed depth change to the data already stored for its instrument code. The code
     * is converted from its push form so it matches the keys used on subscribe. Messages for codes
     * with no stored data, such as codes not yet subscribed or already released, are dropped, as
     * are change types not listed here.
     */
    void updateDepthData(final TCDepthData depthDataMessage) {
        final InstrumentCode instrumentCode = InstrumentCode.fromPush(depthDataMessage.getInstrumentCode());

        switch (depthDataMessage.getChangeType()) {
            case ADD: {
                DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null) {
                    data.addOrderLine(depthDataMessage.getDepthAdd());
                }
                break;
            }
            case UPDATE: {
                DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null) {
                    data.updateDepthData(depthDataMessage.getDepthUpdate());
                }
                break;
            }
            // A full replace: both sides are converted to OrderLine with the instrument's market,
            // and then the stored lines on both sides are swapped in one call.
            case SET: {
                final MDPDepthSet depthSet = depthDataMessage.getDepthSet();
                final DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null) {
                    final List<OrderLine> buyOrders = asOrderLines(instrumentCode.getExchangeMarket(), depthSet.getBuyOrderLineList());
                    final List<OrderLine> sellOrders = asOrderLines(instrumentCode.getExchangeMarket(), depthSet.getSellOrderLineList());
                    data.setOrderLines(buyOrders, sellOrders);
                }
                break;
            }
            // Aggregated levels are applied only when the stored depth came from an aggregated
            // source, so a depth built from individual order lines keeps its lines.
            case SET_AGGREGATED: {
                DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null && data.isSourceAggregated()) {
                    final MDPDepthAggregatedSet depthAggregatedSet = depthDataMessage.getDepthAggregatedSet();
                    data.setDepth(depthAggregatedSet.getAggregatedBuyDepthList(),
                            depthAggregatedSet.getAggregatedSellDepthList());
                }
                break;
            }
            case UPDATE_DETAIL: {
                DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null) {
                    data.updateDepthDataDetail(depthDataMessage.getDepthUpdateDetail());
                }
                break;
            }
            case REMOVE: {
                DepthDataImpl data = (DepthDataImpl) getData(instrumentCode);
                if (data != null) {
                    data.removeOrderLine(depthDataMessage.getDepthRemove());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empties the aggregated depth of every stored entry on one market, or on every market when
     * the reset message is null. Only entries whose source is aggregated are touched, and
     * order-line depths are left alone. For example, a reset for one market clears the aggregated
     * depths keyed to that market and skips those keyed to any other.
     */
    void clearAggregatedDepth(MDPResetVolumesAndPrices resetVolumesAndPrices) {
        ExchangeMarket exchangeMarketToClear = null;
        if (resetVolumesAndPrices != null) {
            exchangeMarketToClear = ExchangeMarket.fromPush(resetVolumesAndPrices.getExchangeMarket());
        }
        // Changes the stored objects in place rather than replacing map entries, so anyone holding
        // these DepthData references sees the emptied depth.
        for (Map.Entry<InstrumentCode, DepthData> entry : super.dataIterator()) {
            InstrumentCode instrumentCode = entry.getKey();
            // A null key counts as having no market, so it matches only when every market is being
            // cleared.
            ExchangeMarket exchangeMarket = instrumentCode != null ? instrumentCode.getExchangeMarket() : null;
            if ((exchangeMarketToClear == null || exchangeMarket == exchangeMarketToClear)
                    && entry.getValue().isSourceAggregated()) {
                ((DepthDataImpl)entry.getValue()).setDepth(Collections.emptyList(),
                                              Collections.emptyList());
            }
        }
    }

    /**
     * Builds the envelope from the message factory and nests a subscribe body that carries the
     * push form of the code. The builder is returned unbuilt, and the caller calls build when
     * sending.
     */
    private TCMessage.Builder createSubscribeMessage(final InstrumentCode instrumentCode) {
        final TCMessage.Builder request = this.messageFactory.depthDataSubscribeRequest();
        final TCDepthDataSubscribeRequest.Builder subscribeRequest = TCDepthDataSubscribeRequest.newBuilder();
        subscribeRequest.setInstrumentCode(InstrumentCode.toPush(instrumentCode));
        request.setDepthDataSubscribeRequest(subscribeRequest);
        return request;
    }

    /**
     * Mirrors createSubscribeMessage, but for the unsubscribe request.
     */
    private TCMessage.Builder createUnsubscribeMessage(final InstrumentCode instrumentCode) {
        final TCMessage.Builder request = this.messageFactory.depthDataUnsubscribeRequest();
        final TCDepthDataUnsubscribeRequest.Builder unsubscribeRequest = TCDepthDataUnsubscribeRequest.newBuilder();
        unsubscribeRequest.setInstrumentCode(InstrumentCode.toPush(instrumentCode));
        request.setDepthDataUnsubscribeRequest(unsubscribeRequest);
        return request;
    }

    /**
     * Reacts only to a disconnection of the CXA market, and ignores connections and events for any
     * other market. Every stored depth keyed to CXA has its order lines set to empty in place.
     * Unlike clearAggregatedDepth, this clears entries whether or not their source is aggregated.
     */
    @Subscribe
    public void onExchangeMarketDisconnected(ExchangeMarketConnectionChangedEvent e) {
        if (e.getExchangeMarket() == ExchangeMarket.CXA && !e.isConnectionStatus()) {
            logger.info("ChiX disconnected - cleaning chix depth");
            for (Map.Entry<InstrumentCode, DepthData> entry : super.dataIterator()) {
                if (entry.getKey().getExchangeMarket() == ExchangeMarket.CXA) {
                    ((DepthDataImpl) entry.getValue()).setOrderLines(Collections.emptyList(), Collections.emptyList());
                }
            }
        }
    }

    /**
     * Sends the subscribe request and finishes the subscription inside the response handler. On
     * success the server's snapshot becomes the stored data. On failure the stored data is an
     * empty depth with no equilibrium price and its validity flag false, so subscribers still
     * receive a DepthData either way.
     */
    @Override
    protected void doSubscribeAsync(final InstrumentCode key) {
        final TCMessage.Builder request = createSubscribeMessage(key);
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            public void handleResponse(final TCMessage message) {
                final TCDepthDataSubscribeResponse response = message.getDepthDataSubscribeResponse();
                if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                    final MDPDepthData depthDataMessage = response.getDepthData();
                    DepthDataImpl depthData = initAndSetDepthData(depthDataMessage, key.getExchangeMarket(),
                            key.getCurrencyCode(), key.getInstrumentId());
                    subscribed(key, depthData);
                } else {
                    logger.info(String.format("Failed: %s", message.getResponseStatusMessage()));

                    final DepthDataImpl emptyDepth = new DepthDataImpl(key.getExchangeMarket(), null, false, xRefLookup);
                    emptyDepth.setDepth(Collections.emptyList(), Collections.emptyList());

                    subscribed(key, emptyDepth);
                }
            }

        });
    }

    /**
     * Builds a DepthDataImpl from the subscribe snapshot. The equilibrium price is looked up
     * first, which creates its market and currency group if absent. The validity flag comes
     * straight from the message, and the aggregated flag decides which lists fill the depth:
     * aggregated snapshots set price levels directly, while the others convert each side's order
     * lines with the market first.
     */
    private DepthDataImpl initAndSetDepthData(final MDPDepthData depthDataMessage, ExchangeMarket exchangeMarket,
                                              String currencyCode, InstrumentId instrumentId) {
        final EquilibriumPrice equilibriumPrice = equilibriumPriceManager.getEquilibriumPrice(exchangeMarket, currencyCode, instrumentId);
        DepthDataImpl depthData = new DepthDataImpl(exchangeMarket, equilibriumPrice, depthDataMessage.getValid(), xRefLookup);
        if (depthDataMessage.getAggregated()) {
            depthData.setDepth(depthDataMessage.getAggregatedBuyDepthList(),
                               depthDataMessage.getAggregatedSellDepthList());
        }
        else {
            depthData.setOrderLines(asOrderLines(exchangeMarket, depthDataMessage.getBuyDepthList()),
                                    asOrderLines(exchangeMarket, depthDataMessage.getSellDepthList()));
        }
        return depthData;
    }

    /**
     * Sends the unsubscribe request. On success the stored data is disposed before unsubscribed is
     * called; on failure the result is only logged. unsubscribed runs in both cases, so the key is
     * released locally even when the server refuses.
     */
    @Override
    protected void doUnsubscribeAsync(final InstrumentCode key) {
        TCMessage.Builder request = createUnsubscribeMessage(key);
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            public void handleResponse(final TCMessage message) {
                if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                    DepthData depthData = getData(key);
                    depthData.dispose();
                } else {
                    logger.info(String.format("Failed: %s", message.getResponseStatusMessage()));
                }
                unsubscribed(key);
            }
        });
    }

    /**
     * Converts protocol order lines to OrderLine in their original order, tagging each with the
     * given market. An empty input gives an empty list, and the list is sized up front to the
     * input's length.
     */
    private List<OrderLine> asOrderLines(ExchangeMarket exchangeMarket, List<MDPOrderLine> mdpOrderLines) {
        List<OrderLine> result = new ArrayList<OrderLine>(mdpOrderLines.size());
        for (MDPOrderLine mdpOrderLine : mdpOrderLines) {
            result.add(OrderLine.createFromPush(exchangeMarket, mdpOrderLine));
        }
        return result;
    }

}
