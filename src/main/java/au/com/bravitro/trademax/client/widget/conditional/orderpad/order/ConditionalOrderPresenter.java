package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderRelationship;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.conditional.SubscriptionSnapshotManager;
import au.com.bravitro.trademax.client.widget.conditional.orderpad.ConditionalOrderPadMode;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.DefaultsHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.InstrumentSearchResultToInstrumentIdBinding;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipType;
import com.google.inject.Inject;
import com.google.inject.Provider;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;

public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {

    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final PresenterFactory presenterFactory;
    private final OrderPadCache orderPadCache;
    private final AppContext appContext;
    private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final ComplianceHelper complianceHelper;
    private final BrokerageHelper brokerageHelper;
    private final MarketInfoHelper marketInfoHelper;
    private final MarketInfoHelper triggerMarketInfoHelper;
    private final boolean canExecuteBulkOrders;
    private final boolean canExecuteShortSells;
    private final Set<Exchange> listingExchangesForSearch;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    private final SubscriptionSnapshotManager subscriptionSnapshotManager;
    private final DefaultsHelper defaultsHelper;

    private List<AttributeValueBeanProxy> attributeValues;
    private StrategyTypeProxy strategyType;
    private Date startTime;
    private boolean stopped = false;
    private OrganisationIdProxy organisationCodeForDependentData;

    /**
     * Identity of the order being amended. It is null for NEW and CLONE, copied from the source
     * order for REPLACE and CANCEL, and sent as-is by build().
     */
    private String conditionalOrderId;
    private Integer conditionalOrderVersion;
    private String paramsId;

    @Inject
    public ConditionalOrderPresenter(ConditionalOrderView view,
                                     Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                     Provider<OrderPadContext> orderPadContextProvider,
                                     Provider<ClientContext> clientContextProvider,
                                     PresenterFactory presenterFactory,
                                     OrderPadCache orderPadCache,
                                     MessageBox messageBox,
                                     AppContext appContext,
                                     InstrumentSubscriptionManager instrumentSubscriptionManager,
                                     PermittedOrderTypesCache permittedOrderTypesCache,
                                     MarketInfoHelperFactory marketInfoHelperFactory,
                                     ClientSettings clientSettings,
                                     SubscriptionSnapshotManager subscriptionSnapshotManager) {
        super(view);
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.orderPadContextProvider = orderPadContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.presenterFactory = presenterFactory;
        this.orderPadCache = orderPadCache;
        this.appContext = appContext;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
        // A single wrapper holds the current instrument subscription; unsubscribe() releases
        // whatever it holds.
        this.instrumentSubscription = new SubscriptionWrapper<>(instrumentSubscriptionManager);
        this.subscriptionSnapshotManager = subscriptionSnapshotManager;
        this.orderHelper = new OrderHelper(view, orderPadContextProvider);
        this.adviceHelper = new AdviceHelper(view.getAdviceWidget(), true);
        this.settlementHelper = new SettlementHelper(view.getSettlementWidget());
        this.complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        this.brokerageHelper = new BrokerageHelper(view, messageBox, clientSettings);
        this.marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
        this.triggerMarketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getTriggerMarketInfoWidget());
        getView().configureBrokerage();

        // Permissions are read once at construction, so a change during the pad's lifetime is not
        // reflected in the view.
        this.canExecuteBulkOrders = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
        getView().setBulkOrderEnabled(canExecuteBulkOrders);
        this.canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);

        // Union of the listing exchanges of every permitted exchange market; EnumSet collapses
        // duplicates. If no markets are permitted, the set stays empty.
        this.listingExchangesForSearch = EnumSet.noneOf(Exchange.class);
        for (ExchangeMarket exchangeMarket : permittedOrderTypesCache.getData().getPermittedExchangeMarkets()) {
            listingExchangesForSearch.addAll(exchangeMarket.getMatchingListingExchanges());
        }
        // An empty list rather than null, so readers need no null check before attribute values
        // are set.
        this.attributeValues = Collections.emptyList();
        this.strategyType = null;

        this.defaultsHelper = new DefaultsHelper(
                orderPadContextProvider,
                getView().asNode(),
                getView().getAccountSuggestBox(),
                getView().getRegulatoryWidget().regulatoryDataProperty(),
                getView().getCrossReference().textProperty(),
                getView().getPlacer().textProperty());
    }

    private void setMode(ConditionalOrderPadMode mode) {
        getView().setMode(mode);
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        // The identifiers are cleared so build() sends none for a new order, even if this instance
        // last handled a replace or cancel.
        setMode(ConditionalOrderPadMode.NEW);
        conditionalOrderId = null;
        conditionalOrderVersion = null;
        paramsId = null;
        startOrderPad(viewDisplay);
    }

    public void cloneConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.CLONE);
        conditionalOrderId = null;
        conditionalOrderVersion = null;
        paramsId = null;
        // Defaults stay off while setValues copies the existing order into the view. They are
        // switched back on silently only in the callback, and the pad is displayed only after that
        // callback runs.
        getView().setDefaultsEnabled(false);

        setValues(conditionalOrder, new Runnable() {
            @Override
            public void run() {
                getView().setDefaultsEnabledSilently(true);
                startOrderPad(viewDisplay);
            }
        });
    }

    public void replaceConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.REPLACE);
        // Replace keeps the existing order's id, version and params id so the request targets that
        // exact version.
        conditionalOrderId = conditionalOrder.getId();
        conditionalOrderVersion = conditionalOrder.getVersion();
        paramsId = conditionalOrder.getParamsId();
        // The same sequence as clone: defaults stay off until setValues calls back, and only then
        // is the pad started.
        getView().setDefaultsEnabled(false);

        setValues(conditionalOrder, new Runnable() {
            @Override
            public void run() {
                getView().setDefaultsEnabledSilently(true);
                startOrderPad(viewDisplay);
            }
        });
    }

    public void cancelConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.CANCEL);
        // Cancel carries the existing order's id, version and params id in the same way as
        // replace.
        conditionalOrderId = conditionalOrder.getId();
        conditionalOrderVersion = conditionalOrder.getVersion();
        paramsId = conditionalOrder.getParamsId();
        // The same sequence as clone and replace: the pad is displayed only once setValues has
        // called back.
        getView().setDefaultsEnabled(false);

        setValues(conditionalOrder, new Runnable() {
            @Override
            public void run() {
                getView().setDefaultsEnabledSilently(true);
                startOrderPad(viewDisplay);
            }
        });
    }

    /**
     * Searches and data are configured before the market-info bindings are made, and the view is
     * displayed last.
     */
    private void startOrderPad(ViewDisplay viewDisplay) {
        configureSearches();
        // Starts with the user's organisation. configureAccountDetails reconfigures this once an
        // account is chosen.
        configureData(appContext.getUserOrganisationId());

        marketInfoHelper.configureMarketInfo(
                new InstrumentSearchResultToInstrumentIdBinding(getView().selectedInstrumentProperty()),
                getView().getExchangeMarket().valueProperty(),
                getView().getCurrencyCode().valueProperty());
        // The trigger instrument has its own market-info helper bound to the trigger fields,
        // independent of the order instrument.
        triggerMarketInfoHelper.configureMarketInfo(
                new InstrumentSearchResultToInstrumentIdBinding(getView().selectedTriggerInstrumentProperty()),
                getView().getTriggerExchangeMarket().valueProperty(),
                getView().getTriggerCurrencyCode().valueProperty());

        // TimeProviderAspect advises this construction to yield the server-offset time
        startTime = new Date();

        viewDisplay.display(getView());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set before the helpers are destroyed, so any subscribe attempted during or after
        // teardown is ignored.
        stopped = true;
        marketInfoHelper.destroy();
        triggerMarketInfoHelper.destroy();
        brokerageHelper.destroy();
        getView().getOrderDestinationHelper().destroy();
        getView().cleanup();
        unsubscribe();
        defaultsHelper.dispose();
    }

    private void unsubscribe() {
        instrumentSubscription.unsubscribe();
    }

    /**
     * Subscriptions requested after onStop are dropped. This stops a late caller from
     * re-subscribing once the presenter has been torn down.
     */
    private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber) {
        if (stopped) {
            return;
        }
        instrumentSubscription.subscribe(instrumentId, subscriber);
    }

    /**
     * Always releases the current subscription and clears the price spinner first, so the pad
     * tracks at most one instrument. For a null id the destination helper is cleared straight
     * away. Otherwise the view is updated only when the subscription delivers, and the suggest box
     * is written only when updateSuggestBox is true.
     */
    public void onInstrumentChanged(InstrumentId instrumentId, final boolean updateSuggestBox) {
        // unsubscribe from anything
        unsubscribe();
        getView().getPriceSpinner().setInstrument(null);
        if (instrumentId != null) {
            doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId key, Instrument instrument) {
                    if (updateSuggestBox) {
                        getView().setInstrument(instrument);
                    }
                    getView().getPriceSpinner().setInstrument(instrument);
                    getView().getOrderDestinationHelper().onInstrumentChanged(instrument);
                }
            });
        } else {
            getView().getOrderDestinationHelper().onInstrumentChanged(null);
        }
    }

    public void configureInstrumentDetails(InstrumentSearchResultProxy instrument) {
        orderHelper.configureInstrumentDetails(instrument);
    }

    public void configureInstrumentDetails(Instrument instrument) {
        orderHelper.configureInstrumentDetails(instrument);
    }

    public void configureAccountDetails(AccountProxy account) {
        orderHelper.configureAccountDetails(account);

        final OrganisationIdProxy organisationId;
        // With no account selected, dependent data falls back to the user's organisation.
        if (null != account) {
            organisationId = account.getAccountId().getOrganisationId();
        } else {
            organisationId = appContext.getUserOrganisationId();
        }

        configureData(organisationId);
    }

    /**
     * Uses the identifiers captured by the last start, clone, replace or cancel call.
     */
    public TCConditionalOrderParamsData build() {
        return buildConditionalOrder(conditionalOrderId, conditionalOrderVersion, paramsId);
    }

    /**
     * Maps the client relationship type onto the protocol enum. Any constant not listed falls
     * through to COR_TYPE_UNKNOWN, and a null value throws NullPointerException from the switch.
     */
    private TCConditionalOrderRelationshipType mapRelationshipType(ClientConditionalOrderRelationship.RelationshipType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderRelationshipType.COR_TYPE_UNKNOWN;
            case STANDALONE:
                return TCConditionalOrderRelationshipType.COR_TYPE_STANDALONE;
            case ONE_CANCELS_OTHER:
                return TCConditionalOrderRelationshipType.COR_TYPE_ONE_CANCELS_OTHER;
            case ONE_TRIGGERS_OTHER:
                return TCConditionalOrderRelationshipType.COR_TYPE_ONE_TRIGGERS_OTHER;
        }
        return TCConditionalOrderRelationshipType.COR_TYPE_UNKNOWN;
    }

}
