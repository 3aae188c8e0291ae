/*
 * Manages subscriptions to per-instrument deal data on top of SubscriptionManagerImpl, which
 * drives doSubscribeAsync and doUnsubscribeAsync and holds a Deals object per InstrumentCode.
 * Subscribing sends a request whose deals date comes from TimeProviderAspect, then stores a
 * DealsImpl built from the response. Pushed deals are appended through addDealData. Old deals are
 * cleared either on request for every key, or only for ExchangeMarket.CXA keys when that market
 * reports a disconnect over the EventBus.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageFactory;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.ExchangeMarketConnectionChangedEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.orders.XRefLookup;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCDealDataSubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCDealDataUnsubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPXYData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.softee.management.annotation.MBean;

@Singleton
@MBean
class DealDataSubscriptionManager
        extends
        SubscriptionManagerImpl<InstrumentCode, Deals> {

    /**
     * Describes the new Date() construction handed to TimeProviderAspect. The static block sets it
     * before it is used.
     */
    private static JoinPoint.StaticPart constructorJoinPoint;

    static {
        initStaticParts();
    }

    private static final Logger LOGGER = Logger
            .getLogger(DealDataSubscriptionManager.class.getName());

    private final ClientSession clientSession;
    private final MessageFactory messageFactory;
    private final XRefLookup xRefLookup;

    @Inject
    DealDataSubscriptionManager(ClientSession clientSession,
            MessageFactory messageFactory, EventBus eventBus,
            DelayedUnsubscribeManager delayedUnsubscribeManager,
            XRefLookup xRefLookup) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;
        this.messageFactory = messageFactory;
        this.xRefLookup = xRefLookup;

        // Registration is what lets the @Subscribe method below receive connection-change events.
        eventBus.register(this);
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
        // Returns TEN_SECONDS for every key, whatever its market.
        return UnsubscribeDelay.TEN_SECONDS;
    }

    /**
     * getData is looked up again for each pushed deal. When it returns null for this code, the
     * deals are dropped.
     */
    void addDealData(InstrumentCode instrumentCode, List<MDPDealData> pushDeals) {
        for (MDPDealData pushDeal : pushDeals) {
            DealsImpl data = (DealsImpl) getData(instrumentCode);
            if (data != null) {
                data.addDealData(pushDeal);
            }
        }
    }

    /**
     * Calls removeDealData on every stored DealsImpl, across all markets.
     */
    void cleanOutOldDeals() {
        for (Map.Entry<InstrumentCode, Deals> entry : dataIterator()) {
            ((DealsImpl) entry.getValue()).removeDealData();

        }
    }

    @Override
    protected void doSubscribeAsync(final InstrumentCode key) {

        TCMessage.Builder messageBuilder = createDealDataSubscribeRequest(key);
        clientSession.sendRequest(messageBuilder.build(),
                new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage response) {

                        // A DealsImpl is created and passed to subscribed even when the response
                        // failed. In that case the entry holds a DealsImpl with no baseline data,
                        // and only a log line records the failure.
                        DealsImpl dealDataActual = new DealsImpl(
                                key.getExchangeMarket(), xRefLookup);
                        // On success, both the baseline deals and the price-history points come
                        // from the same subscribe response.
                        if (response.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                            List<MDPDealData> dealDataList = response
                                    .getDealDataSubscribeResponse()
                                    .getDealDataList();
                            List<MDPXYData> dealPricePointsList = response
                                    .getDealDataSubscribeResponse()
                                    .getDealPriceHistoryList();
                            dealDataActual.setBaselineDealData(dealDataList,
                                    dealPricePointsList);
                        } else {
                            LOGGER.info(String.format("Failed: %s",
                                    response.getResponseStatusMessage()));
                        }

                        subscribed(key, dealDataActual);
                    }
                });
    }

    /**
     * The plain new Date() that the closure performs. Both parameters are unused.
     */
    static final Date createNewDate(
            DealDataSubscriptionManager dealDataSubscriptionManager,
            JoinPoint joinPoint) {

        return new Date();
    }

    private TCMessage.Builder createDealDataSubscribeRequest(final InstrumentCode key) {
        TCMessage.Builder builder = messageFactory.dealDataSubscribeRequest();

        com.dionglobal.trademax.client.protocol.TCDealDataSubscribeRequest.Builder subscribeRequest = TCDealDataSubscribeRequest
                .newBuilder();
        subscribeRequest.setInstrumentCode(InstrumentCode.toPush(key));
        // new Date() is routed through the TimeProviderAspect
        JoinPoint joinPoint = Factory.makeJP(
                DealDataSubscriptionManager.constructorJoinPoint, this, null);
        // The closure's run builds new Date(), and the Date that TimeProviderAspect returns is
        // encoded as the deals date of the request.
        subscribeRequest.setDealsDate(DataTypeUtils
                .encodeDate((Date) TimeProviderAspect.aspectOf()
                        .serverTimeOffsetDate(
                                new DealDataSubscriptionManager$NewDateClosure(
                                        new Object[] { this, joinPoint })
                                        .linkClosureAndJoinPoint(4096))));

        builder.setDealDataSubscribeRequest(subscribeRequest);
        return builder;
    }

    @Override
    protected void doUnsubscribeAsync(final InstrumentCode key) {

        TCMessage.Builder messageBuilder = createDealDataUnsubscribeRequest(key);

        clientSession.sendRequest(messageBuilder.build(),
                new RequestResponseHandler() {
                    @Override
                    public void handleResponse(TCMessage response) {
                        // Unlike subscribe, a failed unsubscribe only logs, so unsubscribed is not
                        // called and the base class is not told about the key.
                        if (response.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS) {
                            // let the subscription handler know that the
                            // unsubscribe succeeded
                            unsubscribed(key);

                        } else {
                            LOGGER.info(String.format("Failed: %s",
                                    response.getResponseStatusMessage()));
                        }
                    }
                });
    }

    private TCMessage.Builder createDealDataUnsubscribeRequest(
            final InstrumentCode instrumentCode) {
        TCMessage.Builder builder = messageFactory.dealDataUnsubscribeRequest();

        TCDealDataUnsubscribeRequest.Builder unsubscriberequest = TCDealDataUnsubscribeRequest
                .newBuilder();
        // The unsubscribe request carries only the instrument code and no date.
        unsubscriberequest.setInstrumentCode(InstrumentCode
                .toPush(instrumentCode));
        builder.setDealDataUnsubscribeRequest(unsubscriberequest);
        return builder;
    }

    @Subscribe
    public void onExchangeMarketDisconnected(
            ExchangeMarketConnectionChangedEvent event) {
        // Only a CXA disconnect clears data, and only for CXA keys. Connects and other markets are
        // ignored.
        if ((event.getExchangeMarket() == ExchangeMarket.CXA)
                && !event.isConnectionStatus()) {
            LOGGER.info("ChiX disconnected - cleaning chix deals");

            for (Map.Entry<InstrumentCode, Deals> entry : dataIterator()) {
                InstrumentCode instrumentCode = entry.getKey();
                if (instrumentCode.getExchangeMarket() == ExchangeMarket.CXA) {
                    ((DealsImpl) entry.getValue()).removeDealData();
                }
            }

        }
    }

    /**
     * Builds the join point that describes the java.util.Date constructor call. The literal
     * arguments are passed to Factory as given.
     */
    private static void initStaticParts() {
        Factory factory = new Factory("DealDataSubscriptionManager.java",
                DealDataSubscriptionManager.class);
        constructorJoinPoint = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                96);
    }
}
