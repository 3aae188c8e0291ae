package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageFactory;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.DowJonesTicketStateEvent;
import au.com.bravitro.trademax.client.events.ExchangeMarketConnectionChangedEvent;
import au.com.bravitro.trademax.client.events.MarketRecoveryCompleteEvent;
import au.com.bravitro.trademax.client.events.MarketRecoveryEvent;
import au.com.bravitro.trademax.client.marketdata.data.CXAInstrumentStatusType;
import au.com.bravitro.trademax.client.marketdata.data.CXAMarketStatusType;
import au.com.bravitro.trademax.client.marketdata.data.CorporateAction;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.DealHistory;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.EquilibriumPrice;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapBaselineData;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapResponse;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapUpdateData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentHierarchyKey;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentStatus;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.MarketMoverData;
import au.com.bravitro.trademax.client.marketdata.data.MarketMoverGroup;
import au.com.bravitro.trademax.client.marketdata.data.MarketMovers;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.marketdata.data.TickPriceChartDataItem;
import au.com.bravitro.trademax.client.marketdata.data.TradeReportType;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;
import au.com.bravitro.trademax.client.marketdata.data.djnews.ArticleKey;
import au.com.bravitro.trademax.client.marketdata.listeners.DealDataXRefConsumer;
import au.com.bravitro.trademax.client.marketdata.subscriptions.PriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.SimpleInstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.support.MarketTradingStateBinding;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSetAndStockCode;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.XRefLookup;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.listener.ObservableListWeakWrapper;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import com.dionglobal.trademax.client.protocol.TCChartData;
import com.dionglobal.trademax.client.protocol.TCCorporateActions;
import com.dionglobal.trademax.client.protocol.TCDealData;
import com.dionglobal.trademax.client.protocol.TCDealHistoryRequest;
import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataRequest;
import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayRequest;
import com.dionglobal.trademax.client.protocol.TCDepthReplayResponse;
import com.dionglobal.trademax.client.protocol.TCDepthSnapshotRequest;
import com.dionglobal.trademax.client.protocol.TCDowJonesData;
import com.dionglobal.trademax.client.protocol.TCDowJonesSearchRequest;
import com.dionglobal.trademax.client.protocol.TCDowJonesSubscribeResponse;
import com.dionglobal.trademax.client.protocol.TCEquilibriumPrices;
import com.dionglobal.trademax.client.protocol.TCExchangeMarketConnectionStatus;
import com.dionglobal.trademax.client.protocol.TCExchangeMarketsConnectionStatus;
import com.dionglobal.trademax.client.protocol.TCHeatMapBaseData;
import com.dionglobal.trademax.client.protocol.TCHeatMapPriceData;
import com.dionglobal.trademax.client.protocol.TCInstrumentStatus;
import com.dionglobal.trademax.client.protocol.TCMarketAnnouncements;
import com.dionglobal.trademax.client.protocol.TCMarkets;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.ResponseStatus;
import com.dionglobal.trademax.client.protocol.TCTickPriceChartDataRequest;
import com.dionglobal.trademax.client.protocol.TCTradeReportTypes;
import com.dionglobal.trademax.client.protocol.TCTradingState;
import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.mdp.protocol.MDPCXAMarketStatus;
import com.dionglobal.trademax.mdp.protocol.MDPCorporateAction;
import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPDepthSnapshotData;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticleAndKey;
import com.dionglobal.trademax.mdp.protocol.MDPEquilibriumPrice;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentHierarchyKey;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentStatus;
import com.dionglobal.trademax.mdp.protocol.MDPMarket;
import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;
import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncementKey;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverData;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverGroup;
import com.dionglobal.trademax.mdp.protocol.MDPMarketMoverGroups;
import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.MDPResetVolumesAndPrices;
import com.dionglobal.trademax.mdp.protocol.MDPTradeReportType;
import com.dionglobal.trademax.mdp.protocol.MDPTradingState;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@Singleton
public class MarketData {

    private final Logger logger;
    private final ClientSession clientSession;
    private final Provider<ClientContext> clientContextProvider;
    private final OptionValuationParametersHandler optionValuationParametersHandler;
    private final MessageFactory messageFactory;
    private final EventBus eventBus;
    // recovered
    private final ObservableMap<Integer, TradingState> tradingState = WeakFXCollections.observableHashMap();
    private final ObservableMap<InstrumentHierarchyKey, InstrumentStatus> instrumentStatus = WeakFXCollections.observableHashMap();
    private final ObservableMap<Short, TradeReportType> tradeReportTypes = WeakFXCollections.observableHashMap();
    private final ObservableListWeakWrapper<MarketAnnouncement> announcements = WeakFXCollections.observableArrayList();
    private final ObservableMap<InstrumentHierarchyKey, ObservableSet<CorporateAction>> corporateActions = WeakFXCollections.observableHashMap();
    private final MarketMovers marketMovers = new MarketMovers();
    private final ObservableMap<ArticleKey, Article> dowJonesArticles = WeakFXCollections.observableHashMap();
    private final ObservableMap<String, Market> markets = WeakFXCollections.observableHashMap();
    private final Property<CXAMarketStatusType> cxaMarketStatus = new SimpleObjectProperty<>(null);
    private final Map<InstrumentId, Property<CXAInstrumentStatusType>> cxaInstrumentStatus = new HashMap<>();
    // not recovered
    final DealDataSubscriptionManager dealDataSubscriptionManager;
    private final DepthDataSubscriptionManager depthDataSubscriptionManager;
    private final PriceDataSubscriptionManager priceDataSubscriptionManager;
    private final EquilibriumPriceManager equilibriumPriceManager;
    private final AnnouncementStatusManager announcementStatusManager;
    private final FillsManager fillsManager;
    private final ASXOrdersData asxOrdersData;
    private int marketMoversSubscriptions = 0;
    private final Map<ExchangeMarket, SimpleBooleanProperty> exchangeMarketConnectionStatuses = Maps.newHashMap();
    private final XRefLookup xRefLookup;
    private final DealDataXRefConsumer dealDataXRefConsumer;

    @Inject
    public MarketData(
            final ClientSession clientSession,
            final MessageFactory messageFactory,
            final Logger logger,
            final EventBus eventBus,
            final DealDataSubscriptionManager dealDataSubscriptionManager,
            final DepthDataSubscriptionManager depthDataSubscriptionManager,
            final EquilibriumPriceManager equilibriumPriceManager,
            final AppContext appContext,
            final Provider<ClientContext> clientContextProvider,
            final PriceDataSubscriptionManager priceDataSubscriptionManager,
            final Provider<SimpleInstrumentPriceDataSubscriptionManager> simpleInstrumentPriceDataSubscriptionManagerProvider,
            final OptionValuationParametersHandler optionValuationParametersHandler,
            final FillsManager fillsManager,
            final ASXOrdersData asxOrdersData,
            final XRefLookup xRefLookup) {
        this.clientSession = clientSession;
        this.messageFactory = messageFactory;
        this.logger = logger;
        this.eventBus = eventBus;
        this.dealDataSubscriptionManager = dealDataSubscriptionManager;
        this.depthDataSubscriptionManager = depthDataSubscriptionManager;
        this.equilibriumPriceManager = equilibriumPriceManager;
        this.clientContextProvider = clientContextProvider;
        this.priceDataSubscriptionManager = priceDataSubscriptionManager;
        this.optionValuationParametersHandler = optionValuationParametersHandler;
        this.fillsManager = fillsManager;
        this.asxOrdersData = asxOrdersData;
        this.xRefLookup = xRefLookup;
        this.dealDataXRefConsumer = new DealDataXRefConsumer(xRefLookup);

        for (ExchangeMarket exchangeMarket : ExchangeMarket.values()) {
            exchangeMarketConnectionStatuses.put(exchangeMarket, new SimpleBooleanProperty(false));
        }

        this.announcementStatusManager = new AnnouncementStatusManager(simpleInstrumentPriceDataSubscriptionManagerProvider, this.announcements);

        clientSession.subscribe(TCMessage.MessageType.DEAL_DATA, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                TCDealData dealData = message.getDealData();
                InstrumentCode instrumentCode = InstrumentCode.fromPush(dealData.getInstrumentCode());
                List<MDPDealData> deals = dealData.getDealDataList();
                MarketData.this.dealDataSubscriptionManager.addDealData(instrumentCode, deals);
            }
        });
        clientSession.subscribe(TCMessage.MessageType.DEPTH_DATA, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.depthDataSubscriptionManager.updateDepthData(message.getDepthData());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.INSTRUMENT_STATUS, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.updateInstrumentStatus(message.getInstrumentStatus());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.MARKETS, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.setMarkets(message.getMarkets());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.TRADE_REPORT_TYPES, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.setTradeReportTypes(message.getTradeReportTypes());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.TRADING_STATE, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.setTradingState(message.getTradingState());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.MARKET_ANNOUNCEMENTS, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.addMarketAnnouncements(message.getMarketAnnouncements());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.EXCHANGE_MARKET_CONNECTION_STATUS_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage response) {
                MarketData.this.updateExchangeMarketConnectionStatus(response.getExchangeMarketsConnectionStatus());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.CORPORATE_ACTIONS, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.updateCorporateActions(message.getCorporateActions());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.EQUILIBRIUM_PRICES, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                final TCEquilibriumPrices.Builder asxEquilibriumPrices = TCEquilibriumPrices.newBuilder();
                final TCEquilibriumPrices.Builder cxaEquilibriumPrices = TCEquilibriumPrices.newBuilder();

                final TCEquilibriumPrices equilibriumPrices = message.getEquilibriumPrices();

                for (final MDPEquilibriumPrice mdpEquilibriumPrice : equilibriumPrices.getEquilibriumPriceList()) {
                    if (mdpEquilibriumPrice.hasExchangeMarket() && ExchangeMarket.fromPush(mdpEquilibriumPrice.getExchangeMarket()) == ExchangeMarket.CXA) {
                        cxaEquilibriumPrices.addEquilibriumPrice(mdpEquilibriumPrice);
                    } else {
                        asxEquilibriumPrices.addEquilibriumPrice(mdpEquilibriumPrice);
                    }
                }

                if (asxEquilibriumPrices.getEquilibriumPriceCount() > 0) {
                    MarketData.this.equilibriumPriceManager.updateEquilibriumPrices(ExchangeMarket.ASX, "AUD", asxEquilibriumPrices.build());
                }
                if (cxaEquilibriumPrices.getEquilibriumPriceCount() > 0) {
                    MarketData.this.equilibriumPriceManager.updateEquilibriumPrices(ExchangeMarket.CXA, "AUD", cxaEquilibriumPrices.build());
                }
            }
        });
        clientSession.subscribe(TCMessage.MessageType.MARKET_MOVERS, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.updateMarketMovers(message.getMarketMovers().getMarketMoverGroups());
            }
        });
        clientSession.subscribe(TCMessage.MessageType.RESET_VOLUMES_AND_PRICES, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MDPResetVolumesAndPrices resetVolumesAndPrices = null;
                if (message.hasResetVolumesAndPrices()) {
                    resetVolumesAndPrices = message.getResetVolumesAndPrices().getResetVolumesAndPrices();
                }
                MarketData.this.priceDataSubscriptionManager.resetVolumesAndPrices(resetVolumesAndPrices);
                MarketData.this.depthDataSubscriptionManager.clearAggregatedDepth(resetVolumesAndPrices);
            }
        });
        clientSession.subscribe(TCMessage.MessageType.DOW_JONES_DATA, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.updateDowJonesArticles(message.getDowJonesData());
            }
        });

        clientSession.subscribe(TCMessage.MessageType.CXA_MARKET_STATUS_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                MarketData.this.setCXAMarketStatus(message.getCxaMarketStatusUpdate().getCxaMarketStatus());
            }
        });

        clientSession.subscribe(TCMessage.MessageType.SERVER_HEARTBEAT, new MarketData$15(this));
        getExchangeMarketConnectionStatus(ExchangeMarket.CXA).addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean newValue) {
                appContext.setChixMarketDataEnabled(newValue);
            }
        });
    }

    public void init() {
        moveToState(InitState.RECOVERY_START);
    }

    public enum InitState {
        RECOVERY_START,
        LOADED_TRADING_STATES,
        LOADED_INSTRUMENT_STATUSES,
        LOADED_MARKETS,
        LOADED_TRADE_REPORT_TYPES,
        LOADED_ANNOUNCEMENTS,
        LOADED_CORPORATE_ACTIONS,
        LOADED_EQUILIBRIUM_PRICES,
        LOADED_DOW_JONES_ARTICLES,
        LOADED_CXA_MARKET_STATUS,
        RECOVERY_POST_PROCESS, RECOVERY_COMPLETE
    }

    private void moveToState(final InitState initState) {
        logger.info("Market Data Init: " + initState);
        eventBus.post(new MarketRecoveryEvent(initState));
        switch (initState) {
            case RECOVERY_START:
                final TCMessage.Builder tradingStatesRequest = clientSession.prepareMessage(TCMessage.MessageType.TRADING_STATE_REQUEST);
                clientSession.sendRequest(tradingStatesRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.setTradingState(response.getTradingState());
                        MarketData.this.moveToState(InitState.LOADED_TRADING_STATES);
                    }
                });
                break;

            case LOADED_TRADING_STATES:
                final TCMessage.Builder instrumentStatusRequest = clientSession.prepareMessage(TCMessage.MessageType.INSTRUMENT_STATUS_REQUEST);
                clientSession.sendRequest(instrumentStatusRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.updateInstrumentStatus(response.getInstrumentStatus());
                        MarketData.this.moveToState(InitState.LOADED_INSTRUMENT_STATUSES);
                    }
                });
                break;

            case LOADED_INSTRUMENT_STATUSES:
                final TCMessage.Builder marketsRequest = clientSession.prepareMessage(TCMessage.MessageType.MARKETS_REQUEST);
                clientSession.sendRequest(marketsRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.setMarkets(response.getMarkets());
                        MarketData.this.moveToState(InitState.LOADED_MARKETS);
                    }
                });
                break;

            case LOADED_MARKETS:
                final TCMessage.Builder tradeReportTypesRequest = clientSession.prepareMessage(TCMessage.MessageType.TRADE_REPORT_TYPES_REQUEST);
                clientSession.sendRequest(tradeReportTypesRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.setTradeReportTypes(response.getTradeReportTypes());
                        MarketData.this.moveToState(InitState.LOADED_TRADE_REPORT_TYPES);
                    }
                });
                break;

            case LOADED_TRADE_REPORT_TYPES:
                final TCMessage.Builder announcementsRequest = clientSession.prepareMessage(TCMessage.MessageType.MARKET_ANNOUNCEMENTS_REQUEST);
                clientSession.sendRequest(announcementsRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.announcements.clear();
                        MarketData.this.addMarketAnnouncements(response.getMarketAnnouncements());
                        MarketData.this.moveToState(InitState.LOADED_ANNOUNCEMENTS);
                    }
                });
                break;

            case LOADED_ANNOUNCEMENTS:
                final TCMessage.Builder corporateActionsRequest = messageFactory.corporateActionsSubscribeRequest();
                clientSession.sendRequest(corporateActionsRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                            for (MDPCorporateAction corporateAction : response.getCorporateActionsResponse().getCorporateActionList()) {
                                MarketData.this.addCorporateAction(corporateAction);
                            }
                        }
                        MarketData.this.moveToState(InitState.LOADED_CORPORATE_ACTIONS);
                    }
                });
                break;
            case LOADED_CORPORATE_ACTIONS:
                final TCMessage.Builder equilibriumPricesRequest = messageFactory.equilibriumPricesSubscribeRequest();
                clientSession.sendRequest(equilibriumPricesRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                            for (MDPEquilibriumPrice equilibriumPrice : response.getEquilibriumPricesResponse().getEquilibriumPriceList()) {

                                ExchangeMarket exchangeMarket = ExchangeMarket.ASX;
                                if (equilibriumPrice.hasExchangeMarket()) {
                                    exchangeMarket = ExchangeMarket.fromPush(equilibriumPrice.getExchangeMarket());
                                }
                                MarketData.this.equilibriumPriceManager.setEquilibriumPrice(exchangeMarket == ExchangeMarket.CXA ? ExchangeMarket.CXA : ExchangeMarket.ASX, "AUD", equilibriumPrice);
                            }
                        }
                        MarketData.this.moveToState(InitState.LOADED_EQUILIBRIUM_PRICES);
                    }
                });
                break;

            case LOADED_EQUILIBRIUM_PRICES:
                final TCMessage.Builder dowJonesSubscribeRequest = clientSession.prepareMessage(TCMessage.MessageType.DOW_JONES_SUBSCRIBE_REQUEST);
                clientSession.sendRequest(dowJonesSubscribeRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.setDowJonesArticles(response.getDowJonesSubscribeResponse());
                        MarketData.this.moveToState(InitState.LOADED_DOW_JONES_ARTICLES);
                    }
                });
                break;

            case LOADED_DOW_JONES_ARTICLES:
                final TCMessage.Builder cxaMarketStatusSubscribeRequest = clientSession.prepareMessage(TCMessage.MessageType.CXA_MARKET_STATUS_REQUEST);
                clientSession.sendRequest(cxaMarketStatusSubscribeRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.setCXAMarketStatus(response.getCxaMarketStatusReponse().getCxaMarketStatus());
                        MarketData.this.moveToState(InitState.LOADED_CXA_MARKET_STATUS);
                    }
                });
                break;

            case LOADED_CXA_MARKET_STATUS:
                final TCMessage.Builder connectionStatusRequest = clientSession.prepareMessage(TCMessage.MessageType.EXCHANGE_MARKET_CONNECTION_STATUS_SUBSCRIBE_REQUEST);
                clientSession.sendRequest(connectionStatusRequest.build(), new RequestResponseHandler() {
                    @Override
                    public void handleResponse(final TCMessage response) {
                        MarketData.this.updateExchangeMarketConnectionStatus(response.getExchangeMarketsConnectionStatus());
                        MarketData.this.moveToState(InitState.RECOVERY_POST_PROCESS);
                    }
                });
                break;

            case RECOVERY_POST_PROCESS:
                // nothing to do

                this.moveToState(InitState.RECOVERY_COMPLETE);
                break;

            case RECOVERY_COMPLETE:
                logger.info(String.format("Trading States: %d", tradingState.size()));
                logger.info(String.format("ASX Instrument Statuses: %d", instrumentStatus.size()));
                logger.info(String.format("CXA Instrument Statuses: %d", cxaInstrumentStatus.size()));
                logger.info(String.format("Markets: %d", markets.size()));
                logger.info(String.format("Trade Report Types: %d", tradeReportTypes.size()));
                logger.info(String.format("Announcements: %d", announcements.size()));
                logger.info(String.format("ASX Orders: %d", asxOrdersData.size()));
                logger.info(String.format("Corporate Actions: %d", corporateActions.size()));
                logger.info(String.format("Equilibrium Prices (ASX): %d", getEquilibriumPrices(ExchangeMarket.ASX, "AUD").size()));
                logger.info(String.format("Dow Jones Articles: %d", dowJonesArticles.size()));
                eventBus.post(new MarketRecoveryCompleteEvent());
                break;
        }
    }

    private ExchangeMarket exchangeMarketForInstrumentStatus(final MDPInstrumentStatus instrumentStatus) {
        if (!instrumentStatus.hasExchangeMarket()) {
            return ExchangeMarket.ASX;
        }
        return ExchangeMarket.fromPush(instrumentStatus.getExchangeMarket());
    }

    private void updateInstrumentStatus(final TCInstrumentStatus message) {
        switch (message.getChangeType()) {
            case SET:
                clearInstrumentSessionState();
                for (final MDPInstrumentStatus data : message.getInstrumentStatusList()) {
                    createUpdateInstrumentStatus(data);
                }
                break;
            case UPDATE:
                for (final MDPInstrumentStatus data : message.getInstrumentStatusList()) {
                    createUpdateInstrumentStatus(data);
                }
                break;
            case REMOVE:
                for (final MDPInstrumentStatus data : message.getInstrumentStatusList()) {
                    removeInstrumentStatus(data);
                }
        }
    }

    private void clearInstrumentSessionState() {
        for (final InstrumentStatus status : instrumentStatus.values()) {
            status.clear();
        }

        for (final Property cxaInstrumentStatusTypeProperty : cxaInstrumentStatus.values()) {
            cxaInstrumentStatusTypeProperty.setValue(null);
        }
    }

    private void removeInstrumentStatus(final MDPInstrumentStatus push) {
        ExchangeMarket exchangeMarket = exchangeMarketForInstrumentStatus(push);

        if (exchangeMarket == ExchangeMarket.CXA) {
            for (final MDPInstrumentHierarchyKey key : push.getInstrumentHierarchyKeyList()) {
                final InstrumentHierarchyKey instrumentHierarchyKey = InstrumentHierarchyKey.fromPush(key);
                final Property<CXAInstrumentStatusType> cxaInstrumentStatus = this.cxaInstrumentStatus.get(instrumentHierarchyKey.getInstrumentId());
                if (cxaInstrumentStatus != null) {
                    cxaInstrumentStatus.setValue(null);
                }
            }
        } else {
            for (final MDPInstrumentHierarchyKey key : push.getInstrumentHierarchyKeyList()) {
                final InstrumentHierarchyKey instrumentStatusKey = InstrumentHierarchyKey.fromPush(key);
                final InstrumentStatus instrumentSessionState = instrumentStatus.get(instrumentStatusKey);
                if (instrumentSessionState != null) {
                    instrumentSessionState.clear();
                }
            }
        }
    }

    private void createUpdateInstrumentStatus(final MDPInstrumentStatus instrumentStatus) {
        ExchangeMarket exchangeMarket = exchangeMarketForInstrumentStatus(instrumentStatus);
        if (exchangeMarket == ExchangeMarket.CXA) {
            for (final MDPInstrumentHierarchyKey key : instrumentStatus.getInstrumentHierarchyKeyList()) {
                final InstrumentHierarchyKey instrumentHierarchyKey = InstrumentHierarchyKey.fromPush(key);

                if (instrumentStatus.hasStatus() && instrumentHierarchyKey.getLevel() == InstrumentHierarchyKey.Level.INSTRUMENT) {
                    CXAInstrumentStatusType cxaInstrumentStatus = CXAInstrumentStatusType.fromPush(instrumentStatus.getStatus());
                    Property<CXAInstrumentStatusType> cxaInstrumentStatusProperty = this.cxaInstrumentStatus.get(instrumentHierarchyKey.getInstrumentId());
                    if (cxaInstrumentStatusProperty == null) {
                        this.cxaInstrumentStatus.put(instrumentHierarchyKey.getInstrumentId(), new SimpleObjectProperty<>(cxaInstrumentStatus));
                    } else {
                        cxaInstrumentStatusProperty.setValue(cxaInstrumentStatus);
                    }
                }
            }
        } else {
            for (final MDPInstrumentHierarchyKey key : instrumentStatus.getInstrumentHierarchyKeyList()) {
                final InstrumentHierarchyKey instrumentStatusKey = InstrumentHierarchyKey.fromPush(key);
                final InstrumentStatus instrumentSessionState = MarketData.this.instrumentStatus.get(instrumentStatusKey);
                if (instrumentSessionState == null) {
                    MarketData.this.instrumentStatus.put(instrumentStatusKey, new InstrumentStatus(instrumentStatus));
                } else {
                    instrumentSessionState.updateFromPush(instrumentStatus);
                }
            }
        }
    }

    private void setTradingState(final TCTradingState tradingStateMessage) {
        final List<MDPTradingState> tradingStateList = tradingStateMessage.getTradingStateList();

        tradingState.clear();
        for (final MDPTradingState tradingState : tradingStateList) {
            this.tradingState.put(tradingState.getStateNumber(), new TradingState(tradingState));
        }
    }

    private void setMarkets(final TCMarkets marketsMessage) {
        final List<MDPMarket> marketList = marketsMessage.getMarketList();
        markets.clear();
        for (final MDPMarket pushMarket : marketList) {
            final Market market = new Market(pushMarket);
            bindMarketTradingState(market);
            markets.put(market.getMarketId(), market);
        }
    }

    private void setTradeReportTypes(final TCTradeReportTypes tradeReportTypesMessage) {
        final List<MDPTradeReportType> tradeReportTypeList = tradeReportTypesMessage.getTradeReportTypeList();

        this.tradeReportTypes.clear();
        for (final MDPTradeReportType pushTradeReportType : tradeReportTypeList) {
            final TradeReportType tradeReportType = TradeReportType.createFromPush(pushTradeReportType);
            final Short tradeReportCode = tradeReportType.tradeReportCodeProperty().getValue();
            if (tradeReportCode != null) {
                this.tradeReportTypes.put(tradeReportCode, tradeReportType);
            }
        }
    }

    private void bindMarketTradingState(final Market market) {
        final InstrumentHierarchyKey marketKey = InstrumentHierarchyKey.forMarket(market.getMarketId());
        final InstrumentStatus marketStatus = ensureInstrumentStatus(marketKey);
        market.tradingStateProperty().bind(new MarketTradingStateBinding(marketStatus.stateNumberProperty(), this));
    }

    public InstrumentStatus ensureInstrumentStatus(final InstrumentHierarchyKey instrumentStatusKey) {
        InstrumentStatus instrumentStatus = this.instrumentStatus.get(instrumentStatusKey);
        if (instrumentStatus == null) {
            instrumentStatus = new InstrumentStatus();
            this.instrumentStatus.put(instrumentStatusKey, instrumentStatus);
        }
        return instrumentStatus;
    }

    public Property<CXAInstrumentStatusType> ensureCXAInstrumentStatus(final InstrumentId instrumentId) {
        Property<CXAInstrumentStatusType> instrumentStatus = cxaInstrumentStatus.get(instrumentId);
        if (instrumentStatus == null) {
            instrumentStatus = new SimpleObjectProperty<>();
            cxaInstrumentStatus.put(instrumentId, instrumentStatus);
        }
        return instrumentStatus;
    }

    public ObservableMap<String, Market> getMarkets() {
        return markets;
    }

    public ObservableMap<Short, TradeReportType> getTradeReportTypes() {
        return tradeReportTypes;
    }

    private void addMarketAnnouncements(final TCMarketAnnouncements marketAnnouncementsMessage) {
        switch (marketAnnouncementsMessage.getChangeType()) {
            case SET:
                announcements.clear();
                for (final MDPMarketAnnouncement marketAnnouncement : marketAnnouncementsMessage.getMarketAnnouncementList()) {
                    this.announcements.add(new MarketAnnouncement(marketAnnouncement));
                }
                break;
            case UPDATE:
                for (final MDPMarketAnnouncement marketAnnouncement : marketAnnouncementsMessage.getMarketAnnouncementList()) {
                    this.announcements.add(new MarketAnnouncement(marketAnnouncement));
                }
                break;
            case REMOVE:
                for (final MDPMarketAnnouncementKey mdpMarketAnnouncementKey : marketAnnouncementsMessage.getMarketAnnouncementKeyList()) {
                    final Date removeKeyDate = DataTypeUtils.decodeDate(mdpMarketAnnouncementKey.getBroadcastDate());
                    final long removeKeySequenceNumber = mdpMarketAnnouncementKey.getSequenceNumber();
                    final Iterator<MarketAnnouncement> iterator = announcements.iterator();
                    while (iterator.hasNext()) {
                        final MarketAnnouncement announcement = iterator.next();
                        if (announcement.getSequenceNumber() == removeKeySequenceNumber && announcement.getBroadcastDate().equals(removeKeyDate)) {
                            iterator.remove();
                        }
                    }
                }
                break;
        }
    }

    public TradingState getTradingState(final Integer stateNumber) {
        return tradingState.get(stateNumber);
    }

    public ObservableList<MarketAnnouncement> getAnnouncements() {
        return announcements;
    }

    public ObservableMap<InstrumentHierarchyKey, ObservableSet<CorporateAction>> getCorporateActions() {
        return corporateActions;
    }

    public ObservableMap<InstrumentId, EquilibriumPrice> getEquilibriumPrices(final ExchangeMarket exchangeMarket, final String currencyCode) {
        return equilibriumPriceManager.getEquilibriumPrices(exchangeMarket, currencyCode);
    }

    private void updateCorporateActions(final TCCorporateActions message) {
        switch (message.getChangeType()) {
            case SET:
                corporateActions.clear();
                for (final MDPCorporateAction corporateAction : message.getCorporateActionList()) {
                    this.addCorporateAction(corporateAction);
                }
                break;
            case UPDATE:
                for (final MDPCorporateAction corporateAction : message.getCorporateActionList()) {
                    this.addCorporateAction(corporateAction);
                }
                break;
            case REMOVE:
                this.removeCorporateAction(message.getCorporateActionList().get(0));
                break;
        }
    }

    private void addCorporateAction(final MDPCorporateAction corporateAction) {
        for (final MDPInstrumentHierarchyKey pushKey : corporateAction.getInstrumentHierarchyKeyList()) {
            final InstrumentHierarchyKey instrumentHierarchyKey = InstrumentHierarchyKey.fromPush(pushKey);
            ObservableSet<CorporateAction> seriesCorporateActions = this.corporateActions.get(instrumentHierarchyKey);
            if (seriesCorporateActions == null) {
                seriesCorporateActions = WeakFXCollections.observableHashSet();
                seriesCorporateActions.add(new CorporateAction(corporateAction));
                this.corporateActions.put(instrumentHierarchyKey, seriesCorporateActions);
            } else {
                seriesCorporateActions.add(new CorporateAction(corporateAction));
            }
        }
    }

    private void removeCorporateAction(final MDPCorporateAction corporateAction) {
        for (final MDPInstrumentHierarchyKey pushKey : corporateAction.getInstrumentHierarchyKeyList()) {
            final InstrumentHierarchyKey instrumentHierarchyKey = InstrumentHierarchyKey.fromPush(pushKey);
            final ObservableSet<CorporateAction> seriesCorporateActions = this.corporateActions.get(instrumentHierarchyKey);
            if (seriesCorporateActions != null) {
                seriesCorporateActions.remove(new CorporateAction(corporateAction));
            }
        }
    }

    public MarketDataSubscription<MarketMovers> subscribeMarketMovers() {
        if (marketMoversSubscriptions++ == 0) {
            final TCMessage.Builder marketMoversRequest = messageFactory.marketMoversSubscribeRequest();
            clientSession.sendRequest(marketMoversRequest.build(), new RequestResponseHandler() {
                @Override
                public void handleResponse(final TCMessage response) {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        MarketData.this.updateMarketMovers(response.getMarketMoversSubscribeResponse().getMarketMoverGroups());
                    }
                }
            });
        }
        return new MarketDataSubscription<MarketMovers>(marketMovers) {
            @Override
            public void unsubscribe() {
                MarketData.this.unsubscribeMarketMovers();
            }
        };
    }

    private void unsubscribeMarketMovers() {
        if (--marketMoversSubscriptions == 0) {
            final TCMessage.Builder marketMoversRequest = messageFactory.marketMoversUnsubscribeRequest();
            clientSession.sendRequest(marketMoversRequest.build(), new RequestResponseHandler() {
                @Override
                public void handleResponse(final TCMessage response) {
                    MarketData.this.marketMovers.reset();
                }
            });
        }
    }

    private void updateMarketMovers(final MDPMarketMoverGroups marketMoverGroups) {
        marketMovers.updateSnapshotTsp(marketMoverGroups.getSnapshotTsp());
        marketMovers.updateGroups(asMarketMoverGroups(marketMoverGroups.getGroupsList()));
    }

    private List<MarketMoverGroup> asMarketMoverGroups(final List<MDPMarketMoverGroup> mdpMarketMoverGroups) {
        final List<MarketMoverGroup> groups = new ArrayList<>();
        for (final MDPMarketMoverGroup mdpMarketMoverGroup : mdpMarketMoverGroups) {
            groups.add(new MarketMoverGroup(
                    mdpMarketMoverGroup.getDescription(),
                    asMarketMoverData(mdpMarketMoverGroup.getTopGainersByPercentageList()),
                    asMarketMoverData(mdpMarketMoverGroup.getTopLosersByPercentageList()),
                    asMarketMoverData(mdpMarketMoverGroup.getTopByTradeVolumeList()),
                    asMarketMoverData(mdpMarketMoverGroup.getTopByTradeValueList())
            ));
        }
        return groups;
    }

    private List<MarketMoverData> asMarketMoverData(final List<MDPMarketMoverData> mdpMarketMovers) {
        final List<MarketMoverData> result = new ArrayList<>(mdpMarketMovers.size());
        for (final MDPMarketMoverData marketMover : mdpMarketMovers) {
            final InstrumentId instrumentId = InstrumentId.fromPush(marketMover.getInstrumentId());
            result.add(new MarketMoverData(instrumentId, marketMover));
        }
        return result;
    }

    public void getHeatMapBaseData(final Receiver<HeatMapResponse<HeatMapBaselineData>> receiver) {
        final TCMessage.Builder instrumentsRequest = clientSession.prepareMessage(TCMessage.MessageType.HEATMAP_BASE_DATA_REQUEST);
        receiver.onFire();
        clientSession.sendRequest(instrumentsRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        final List<TCHeatMapBaseData> baseDataList = response.getHeatMapBaseDataResponse().getBaseDataList();
                        final List<HeatMapBaselineData> result = new ArrayList<>(baseDataList.size());
                        for (final TCHeatMapBaseData heatMapBaseData : baseDataList) {
                            final InstrumentId instrumentId = InstrumentId.fromPush(heatMapBaseData.getInstrumentId());

                            result.add(new HeatMapBaselineData(
                                    instrumentId,
                                    heatMapBaseData.getSecurityCode(),
                                    heatMapBaseData.hasInstrumentDescription() ? heatMapBaseData.getInstrumentDescription() : "",
                                    heatMapBaseData.getTotalClassIssue(),
                                    heatMapBaseData.getSectorId(),
                                    heatMapBaseData.getSectorName(),
                                    heatMapBaseData.getIndustryGroupId(),
                                    heatMapBaseData.getIndustryGroupName(),
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getLastPrice()),
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getClosingPrice()),
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getEquilibriumPrice()),
                                    instrumentHasAnnouncement(instrumentId)
                            ));
                        }
                        final Date asAt = new Date(response.getHeatMapBaseDataResponse().getAsAtTimestamp());
                        receiver.onSuccess(new HeatMapResponse<>(result, asAt));
                    } else {
                        receiver.onFailure(new InvocationFailure("Error retrieving heatmap data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    private boolean instrumentHasAnnouncement(final InstrumentId instrumentId) {
        for (final MarketAnnouncement announcement : announcements) {
            if (instrumentId.equals(announcement.getInstrumentId())) {
                return true;
            }
        }
        return false;
    }

    public void getHeatMapUpdateData(final Receiver<HeatMapResponse<HeatMapUpdateData>> receiver) {
        final TCMessage.Builder instrumentsRequest = clientSession.prepareMessage(TCMessage.MessageType.HEATMAP_PRICE_DATA_REQUEST);
        receiver.onFire();
        clientSession.sendRequest(instrumentsRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        final List<TCHeatMapPriceData> priceDataList = response.getHeatMapPriceDataResponse().getPriceDataList();
                        final List<HeatMapUpdateData> result = new ArrayList<>(priceDataList.size());
                        for (final TCHeatMapPriceData heatMapBaseData : priceDataList) {
                            final InstrumentId instrumentId = InstrumentId.fromPush(heatMapBaseData.getInstrumentId());
                            result.add(new HeatMapUpdateData(
                                    instrumentId,
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getLastPrice()),
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getClosingPrice()),
                                    DataTypeUtils.decodeBigDecimal(heatMapBaseData.getEquilibriumPrice()),
                                    instrumentHasAnnouncement(instrumentId)
                            ));
                        }
                        final Date asAt = new Date(response.getHeatMapPriceDataResponse().getAsAtTimestamp());
                        receiver.onSuccess(new HeatMapResponse<>(result, asAt));
                    } else {
                        receiver.onFailure(new InvocationFailure("Error retrieving heatmap price data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    public void getTickPriceChartData(final InstrumentId instrumentId, final Date from, final Date to, final Receiver<List<TickPriceChartDataItem>> receiver) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.TICK_PRICE_CHART_DATA_REQUEST);
        request.setTickPriceChartDataRequest(
                TCTickPriceChartDataRequest.newBuilder()
                        .setInstrumentId(instrumentId.toPush())
                        .setFrom(DataTypeUtils.encodeDate(from))
                        .setTo(DataTypeUtils.encodeDate(to))
        );
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        final List<TCChartData> responseList = response.getTickPriceChartDataResponse().getChartDataList();
                        final List<TickPriceChartDataItem> result = new ArrayList<>(responseList.size());

                        for (final TCChartData chartData : responseList) {
                            result.add(new TickPriceChartDataItem(
                                    DataTypeUtils.decodeDate(chartData.getTimestamp()),
                                    DataTypeUtils.decodeBigDecimal(chartData.getPrice()),
                                    chartData.getVolume()));
                        }
                        receiver.onSuccess(result);
                    } else {
                        receiver.onFailure(new InvocationFailure("Error retrieving tick price data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });

    }

    public void getDealHistory(final InstrumentCode instrumentCode, final Receiver<DealHistory> receiver) {
        TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.DEAL_HISTORY_REQUEST);
        // the server time offset is applied to this date by the TimeProviderAspect
        TCDealHistoryRequest.Builder historyRequest = TCDealHistoryRequest.newBuilder()
                .setDealsDate(DataTypeUtils.encodeDate((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new MarketData$AjcClosure1(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096))))
                .setInstrumentCode(InstrumentCode.toPush(instrumentCode));
        request.setDealHistoryRequest(historyRequest);
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        final List<MDPDealData> responseList = response.getDealHistoryResponse().getDealDataList();
                        final List<DealData> result = new ArrayList<>(responseList.size());
                        for (final MDPDealData dealData : responseList) {
                            final ExchangeMarket exchangeMarket = (dealData.hasExchangeMarket()) ? ExchangeMarket.fromPush(dealData.getExchangeMarket()) : ExchangeMarket.ASX;
                            result.add(DealData.createFromPush(exchangeMarket, dealData));
                        }
                        receiver.onSuccess(new DealHistory(result, new Date(response.getDealHistoryResponse().getAsAt())));
                    } else {
                        receiver.onFailure(new InvocationFailure("Error retrieving trade data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    public void getDepthReplayData(final InstrumentId instrumentId, final Date fromTimestamp, final boolean aggregated, final Receiver<TCDepthReplayResponse> receiver) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.DEPTH_REPLAY_REQUEST);
        request.setDepthReplayRequest(
                TCDepthReplayRequest.newBuilder()
                        .setInstrumentId(instrumentId.toPush())
                        .setFromTimestamp(DataTypeUtils.encodeDate(fromTimestamp))
                        .setAggregated(aggregated)
                        .build()
        );
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        receiver.onSuccess(response.getDepthReplayResponse());
                    } else {
                        receiver.onFailure(new InvocationFailure("Error depth replay data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    public void getDepthReplayMoreData(final InstrumentId instrumentId, final Date day, final long index, final boolean forward, final boolean aggregated, final Receiver<TCDepthReplayMoreDataResponse> receiver) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.DEPTH_REPLAY_MORE_DATA_REQUEST);
        request.setDepthReplayMoreDataRequest(
                TCDepthReplayMoreDataRequest.newBuilder()
                        .setInstrumentId(instrumentId.toPush())
                        .setDay(DataTypeUtils.encodeDate(day))
                        .setIndex(index)
                        .setDirection(forward ? TCDepthReplayMoreDataRequest.Direction.FORWARD : TCDepthReplayMoreDataRequest.Direction.BACK)
                        .setAggregated(aggregated)
                        .build()
        );
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        receiver.onSuccess(response.getDepthReplayMoreDataResponse());
                    } else {
                        receiver.onFailure(new InvocationFailure("Error depth replay data"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    public void getOptionValuationParameterSets(final InstrumentId underlyingId, final Receiver<Map<InstrumentId, OptionValuationParameterSet>> receiver) {
        optionValuationParametersHandler.getOptionValuationParameterSets(underlyingId, receiver);
    }

    public void getOptionValuationParameterSet(final InstrumentId optionInstrumentId, final Receiver<OptionValuationParameterSetAndStockCode> receiver) {
        optionValuationParametersHandler.getOptionValuationParameterSet(optionInstrumentId, receiver);
    }

    public ObservableMap<ArticleKey, Article> getDowJonesArticles() {
        return dowJonesArticles;
    }

    private void setDowJonesArticles(final TCDowJonesSubscribeResponse dowJonesSubscribeResponse) {
        eventBus.post(new DowJonesTicketStateEvent(false));
        try {
            for (final Article article : dowJonesArticles.values()) {
                announcementStatusManager.updateAnnouncementReceivedStatus(article, false);
            }
            dowJonesArticles.clear();
            for (final MDPDowJonesArticleAndKey articleAndKey : dowJonesSubscribeResponse.getArticleAndKeyList()) {
                ArticleKey articleKey = ArticleKey.createFromPush(articleAndKey.getArticleKey());
                Article article = Article.createFromPush(articleKey, articleAndKey.getArticle());
                dowJonesArticles.put(articleKey, article);
                announcementStatusManager.updateAnnouncementReceivedStatus(article, true);
            }
        } finally {
            eventBus.post(new DowJonesTicketStateEvent(true));
        }
    }

    private void updateDowJonesArticles(final TCDowJonesData dowJonesData) {
        switch (dowJonesData.getChangeType()) {
            case ADD_UPDATE:
                ArticleKey addUpdateKey = ArticleKey.createFromPush(dowJonesData.getArticleKey());
                if (!dowJonesArticles.containsKey(addUpdateKey)) {
                    Article article = Article.createFromPush(addUpdateKey, dowJonesData.getArticle());
                    dowJonesArticles.put(addUpdateKey, article);
                    announcementStatusManager.updateAnnouncementReceivedStatus(article, true);
                } else {
                    Article article = dowJonesArticles.get(addUpdateKey);
                    article.updateFromPush(dowJonesData.getArticle());
                    announcementStatusManager.updateAnnouncementReceivedStatus(article, true);
                }
                break;
            case DELETE:
                ArticleKey deleteKey = ArticleKey.createFromPush(dowJonesData.getArticleKey());
                Article removedArticle = dowJonesArticles.remove(deleteKey);
                if (removedArticle != null) {
                    announcementStatusManager.updateAnnouncementReceivedStatus(removedArticle, false);
                }
                break;
            case SET:
                eventBus.post(new DowJonesTicketStateEvent(false));
                try {
                    for (Article article : dowJonesArticles.values()) {
                        announcementStatusManager.updateAnnouncementReceivedStatus(article, false);
                    }
                    dowJonesArticles.clear();
                    for (final MDPDowJonesArticleAndKey articleAndKey : dowJonesData.getArticleAndKeyList()) {
                        ArticleKey articleKey = ArticleKey.createFromPush(articleAndKey.getArticleKey());
                        Article article = Article.createFromPush(articleKey, articleAndKey.getArticle());
                        dowJonesArticles.put(articleKey, article);
                        announcementStatusManager.updateAnnouncementReceivedStatus(article, true);
                    }
                } finally {
                    eventBus.post(new DowJonesTicketStateEvent(true));
                }
                break;
        }
    }

    public RequestHandle searchDowJones(final String company, final long fromGMTMillis, final long toGMTMillis, final Receiver<List<Article>> receiver) {
        final Reference<Boolean> cancelled = new Reference<>(false);
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.DOW_JONES_SEARCH_REQUEST);
        request.setDowJonesSearchRequest(
                TCDowJonesSearchRequest.newBuilder()
                        .setFromDateGmtMilliseconds(fromGMTMillis)
                        .setToDateGmtMilliseconds(toGMTMillis)
                        .setCompany(company)
                        .build()
        );
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage message) {
                try {
                    if (!cancelled.get()) {
                        if (message.getResponseStatus() == ResponseStatus.SUCCESS) {
                            final List<MDPDowJonesArticleAndKey> articleAndKeyList = message.getDowJonesSearchResponse().getArticleAndKeyList();
                            List<Article> response = new ArrayList<>(articleAndKeyList.size());
                            for (MDPDowJonesArticleAndKey articleAndKey : articleAndKeyList) {
                                response.add(Article.createFromPush(ArticleKey.createFromPush(articleAndKey.getArticleKey()), articleAndKey.getArticle()));
                            }
                            receiver.onSuccess(response);
                        } else {
                            receiver.onFailure(new InvocationFailure("Error searching dow jones"));
                        }
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
        return new RequestHandle() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }

            @Override
            public boolean isCancelled() {
                return cancelled.get();
            }
        };
    }

    public InstrumentAnnouncementStatus getAnnouncementStatus(final InstrumentId instrumentId, final String underlyingId) {
        return announcementStatusManager.getAnnouncementStatus(instrumentId, underlyingId);
    }

    public static List<OrderLegProxy> createLegsForSingleOrder(final SideTypeProxy side, final Instrument instrument) {
        if (instrument == null) {
            return Collections.emptyList();
        }
        if (instrument.isCombination()) {
            final List<InstrumentLeg> legs = instrument.getLegs();
            final List<OrderLegProxy> legProxies = new ArrayList<>(legs.size());
            for (final InstrumentLeg instrumentLeg : legs) {
                legProxies.add(buildLeg(
                        instrumentLeg.getInstrumentId(),
                        instrumentLeg.getExchange(),
                        instrumentLeg.getSecurityCode(),
                        side == SideTypeProxy.BUY ? sideType(instrumentLeg.getSideIfBuy()) : sideType(instrumentLeg.getSideIfSell()),
                        null,
                        instrumentLeg.getRatio(),
                        null));
            }
            return legProxies;
        }
        return Collections.singletonList(buildLeg(
                instrument.getInstrumentId(),
                instrument.getExchange(),
                instrument.getSecurityCode(),
                side,
                null,
                1,
                null));
    }

    public static OrderLegProxy buildLeg(final InstrumentId instrumentId, final Exchange exchange, final String securityCode, final SideTypeProxy side, final PositionTypeProxy position, final Integer ratio, final BigDecimal price) {
        final OrderLegProxy leg = EntityProxy.createProxy(OrderLegProxy.class);
        leg.instrumentIdProperty().setValue(instrumentId != null ? instrumentId.getId() : null);
        leg.securityCodeProperty().setValue(securityCode);
        leg.exchangeProperty().setValue(exchange);
        leg.sideProperty().setValue(side);
        leg.positionProperty().setValue(position);
        leg.ratioProperty().setValue(ratio);
        leg.priceProperty().setValue(price);
        return leg;
    }

    public static List<OrderLegProxy> asOrderLegProxies(final List<OrderLeg> legs) {
        final List<OrderLegProxy> result = new ArrayList<>(legs.size());
        for (OrderLeg leg : legs) {
            SideTypeProxy side = leg.getSide() == Order.SideType.BUY ? SideTypeProxy.BUY : SideTypeProxy.SELL;
            PositionTypeProxy position = leg.getPosition() == null ? null : leg.getPosition() == Order.PositionType.OPEN ? PositionTypeProxy.OPEN : PositionTypeProxy.CLOSE;
            result.add(MarketData.buildLeg(
                    leg.getInstrumentId(),
                    leg.getExchange(),
                    leg.getSecurityCode(),
                    side,
                    position,
                    leg.getRatio(),
                    leg.getPrice()
            ));
        }
        return result;
    }

    private static SideTypeProxy sideType(final Side side) {
        if (side == null) {
            return null;
        }
        switch (side) {
            case BUY:
                return SideTypeProxy.BUY;
            case SELL:
                return SideTypeProxy.SELL;
            default:
                return null;
        }
    }

    private void updateExchangeMarketConnectionStatus(final TCExchangeMarketsConnectionStatus exchangeMarketsConnectionStatus) {
        for (final TCExchangeMarketConnectionStatus status : exchangeMarketsConnectionStatus.getExchangeMarketStatusList()) {
            final ExchangeMarket exchangeMarket = ExchangeMarket.fromPush(status.getExchangeMarket());
            exchangeMarketConnectionStatuses.get(exchangeMarket).set(status.getConnected());
            eventBus.post(new ExchangeMarketConnectionChangedEvent(exchangeMarket, status.getConnected()));
            if (exchangeMarket == ExchangeMarket.CXA && !status.getConnected()) {
                for (final Property cxaInstrumentStatusTypeProperty : cxaInstrumentStatus.values()) {
                    cxaInstrumentStatusTypeProperty.setValue(null);
                }
            }
        }
    }

    public ObservableBooleanValue getExchangeMarketConnectionStatus(final ExchangeMarket exchangeMarket) {
        return exchangeMarketConnectionStatuses.get(exchangeMarket);
    }

    public String buildOrderLegSecurityAndExchangeCodes(final List<OrderLeg> orderLegs) {
        final StringBuilder id = new StringBuilder();
        for (OrderLeg instrumentLeg : orderLegs) {
            if (id.length() > 0) {
                id.append(", ");
            }
            id.append(instrumentLeg.getSecurityAndExchangeCode());
        }
        return id.toString();
    }

    public void getASXDepthSnapshot(final InstrumentId instrumentId, final ExchangeMarket exchangeMarket, final String currencyCode, final Receiver<DepthSnapshotData> receiver) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.DEPTH_SNAPSHOT_REQUEST);
        request.setDepthSnapshotRequest(
                TCDepthSnapshotRequest.newBuilder()
                        .setInstrumentId(instrumentId.toPush())
        );
        receiver.onFire();
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage response) {
                try {
                    if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
                        final MDPDepthSnapshotData snapshotData = response.getDepthSnapshotResponse().getSnapshotData();
                        final DepthDataImpl depthData = new DepthDataImpl(exchangeMarket, equilibriumPriceManager.getEquilibriumPrice(exchangeMarket, currencyCode, instrumentId), true, xRefLookup);
                        depthData.setOrderLines(asASXOrderLines(snapshotData.getBuyDepthList()), asASXOrderLines(snapshotData.getSellDepthList()));

                        List<DealData> deals = new ArrayList<>(snapshotData.getDealDataCount());
                        for (final MDPDealData mdpDealData : snapshotData.getDealDataList()) {
                            deals.add(DealData.createFromPush(exchangeMarket, mdpDealData));
                        }
                        deals.forEach(dealDataXRefConsumer);


                        DepthSnapshotData result = new DepthSnapshotData(depthData, deals);

                        receiver.onSuccess(result);
                    } else {
                        receiver.onFailure(new InvocationFailure("Error getting depth snapshot"));
                    }
                } finally {
                    receiver.onComplete();
                }
            }
        });
    }

    private List<OrderLine> asASXOrderLines(final List<MDPOrderLine> mdpOrderLines) {
        final List<OrderLine> result = new ArrayList<>(mdpOrderLines.size());
        for (final MDPOrderLine mdpOrderLine : mdpOrderLines) {
            result.add(OrderLine.createFromPush(ExchangeMarket.ASX, mdpOrderLine));
        }
        return result;
    }

    public ClientContext getClientContext() {
        return clientContextProvider.get();
    }

    public void subscribeFills(final FillsManager.SubscriptionHandler subscriptionHandler) {
        fillsManager.subscribe(subscriptionHandler);
    }

    private void setCXAMarketStatus(MDPCXAMarketStatus cxaMarketStatusMessage) {
        if (cxaMarketStatusMessage.hasCxaMarketStatus()) {
            this.cxaMarketStatus.setValue(CXAMarketStatusType.fromPush(cxaMarketStatusMessage.getCxaMarketStatus()));
        } else {
            this.cxaMarketStatus.setValue(null);
        }
    }

    public Property<CXAMarketStatusType> cxaMarketStatusProperty() {
        return cxaMarketStatus;
    }

    /**
     * The plain clock read that TimeProviderAspect proceeds to through MarketData$AjcClosure1.
     */
    static final Date init$_aroundBody0(MarketData marketData, JoinPoint joinPoint) {
        return new Date();
    }
}
