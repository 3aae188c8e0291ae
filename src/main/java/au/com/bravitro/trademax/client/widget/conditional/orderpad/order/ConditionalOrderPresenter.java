/*
 * Drives a conditional order pad whose trigger conditions are set on one instrument and whose
 * order instruction may be on another. Each of the four public entry points sets a pad mode and
 * the target ids. Clone, replace and cancel first run a chain of asynchronous lookups that copy an
 * existing order into the view, then configure and display the pad. While the pad is open, view
 * events call into the instrument, account, destination, defaults and brokerage handlers, which
 * keep one instrument subscription, per-organisation order pad data and the chosen algorithm
 * strategy in fields. build reads the view, those fields and the helpers into one conditional
 * order message.
 */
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
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderTrailingDirectionType;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCStrategyType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import java.math.BigDecimal;
import java.util.Calendar;
import au.com.bravitro.trademax.client.conditional.ClientAttributeValue;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountId;
import com.dionglobal.trademax.client.protocol.TCAdviceData;
import com.dionglobal.trademax.client.protocol.TCAdviceType;
import com.dionglobal.trademax.client.protocol.TCAdviseUsageData;
import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCCapacityOfParticipant;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceTriggerType;
import com.dionglobal.trademax.client.protocol.TCContactInitiatedByType;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderLegBrokerage;
import com.dionglobal.trademax.client.protocol.TCOrderSettlementDetails;
import com.dionglobal.trademax.client.protocol.TCRegulatoryData;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.shared.EntityId;
import au.com.bravitro.trademax.client.conditional.ClientOrderTypeParams;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderOffsetType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderReferencePriceType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderMethodType;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.client.protocol.TCOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderTypeParams;
import com.dionglobal.trademax.client.protocol.TCPegMoveType;
import com.dionglobal.trademax.client.protocol.TCPegOffsetType;
import com.dionglobal.trademax.client.protocol.TCPegPriceType;
import com.dionglobal.trademax.client.protocol.TCTimeValidityType;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import java.util.ArrayList;
import java.util.Objects;
import au.com.bravitro.trademax.client.conditional.ClientAdvice;
import au.com.bravitro.trademax.client.conditional.ClientAdviceUsage;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderComparisonType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderOffsetType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderPriceTriggerType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderReferencePriceType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderTrailingDirectionType;
import au.com.bravitro.trademax.client.conditional.ClientOrderLegBrokerage;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import au.com.bravitro.trademax.client.conditional.ClientAccountTypeId;
import au.com.bravitro.trademax.client.conditional.ClientAdviserCodeId;
import au.com.bravitro.trademax.client.conditional.ClientBranchId;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Presenter for the conditional order pad. It fills the pad from order pad parameters or from an
 * existing ClientConditionalOrder (strategy type, attribute values and settlement details go into
 * this presenter and its helpers, not into the view), converts client conditional order data into
 * entity proxies, keeps the algorithm strategy and parameters chosen for the selected destination,
 * loads order pad defaults and recalculates the brokerage estimate on request.
 * It turns the view's current state into protocol messages: the client-side order, side,
 * destination and conditional enums map to their protocol counterparts, client-side proxy beans
 * to TC messages, and values that are empty, unset or null are left off the builders rather than
 * sent as defaults.
 */
public class ConditionalOrderPresenter extends AbstractFXPresenter<ConditionalOrderView> {

    /**
     * The three context providers are resolved with get() at the moment each request is fired, not
     * once here, so every account lookup, defaults request, brokerage estimate and instrument
     * search asks the provider afresh.
     */
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final PresenterFactory presenterFactory;
    /**
     * Loads per-organisation order pad data through a receiver. configureData uses it for the
     * organisation of the user or the selected account, and the clone, replace and cancel chain
     * uses it for the organisation of the copied order's account.
     */
    private final OrderPadCache orderPadCache;
    private final AppContext appContext;
    /**
     * Holds the live order instrument subscription. Every subscribe goes through doSafeSubscribe,
     * onInstrumentChanged calls unsubscribe before subscribing again, and onStop releases it as
     * part of teardown.
     */
    private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final ComplianceHelper complianceHelper;
    private final BrokerageHelper brokerageHelper;
    /**
     * Bound to the order instrument's exchange market and currency in startOrderPad and destroyed
     * in onStop.
     */
    private final MarketInfoHelper marketInfoHelper;
    /**
     * Second market info helper, bound to the trigger instrument's own exchange market and
     * currency selectors. It has the same lifecycle as marketInfoHelper.
     */
    private final MarketInfoHelper triggerMarketInfoHelper;
    /**
     * Both permission flags are read from the current Shiro subject only once, at construction.
     * buildParams uses the bulk flag to gate the sent bulk order value. The clone, replace and
     * cancel fill uses both flags to gate the copied bulk order and short sell quantity.
     */
    private final boolean canExecuteBulkOrders;
    private final boolean canExecuteShortSells;
    /**
     * Union of the listing exchanges of every permitted exchange market, filled in the
     * constructor. It limits both instrument searches set up in configureSearches.
     */
    private final Set<Exchange> listingExchangesForSearch;
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    /**
     * Used only in the clone, replace and cancel chain, for one-off reads of the order and trigger
     * instruments. It is kept apart from instrumentSubscription, so those reads never replace the
     * pad's live subscription.
     */
    private final SubscriptionSnapshotManager subscriptionSnapshotManager;
    private final DefaultsHelper defaultsHelper;

    /**
     * Algorithm attribute values for the current destination. The clone, replace and cancel fill
     * sets them from the copied order, a save in the algorithm parameters dialog replaces them,
     * and a change to a destination without algo support empties them. buildParams sends them only
     * when the selected destination supports algos.
     */
    private List<AttributeValueBeanProxy> attributeValues;
    /**
     * Algorithm strategy chosen in the parameters dialog or copied from an existing order. When it
     * is null, buildParams falls back to the default algo strategy of the selected destination.
     */
    private StrategyTypeProxy strategyType;
    /**
     * Moment the pad was started, read through TimeProviderAspect so it carries the server time
     * offset. buildParams passes it to adviceHelper.createOrderAdvice, so the advice is built
     * against when the pad opened, not when it was sent.
     */
    private Date startTime;
    /**
     * Set once in onStop and never cleared. doSafeSubscribe checks it so that asynchronous
     * callbacks arriving after the pad closed open no new subscription.
     */
    private boolean stopped = false;
    /**
     * Organisation whose order pad data was last requested by configureData. It starts null, and
     * configureData reloads only when a different organisation arrives.
     */
    private OrganisationIdProxy organisationCodeForDependentData;

    /**
     * The three target ids are set only by replace and cancel, from the conditional order passed
     * in. New and clone set them to null, so the built message carries no id, version or params id
     * and stands as a new order.
     */
    private String conditionalOrderId;
    private Integer conditionalOrderVersion;
    private String paramsId;

    /**
     * Builds the helpers over the view's widgets, reads trading permissions, gathers the
     * searchable listing exchanges and wires the defaults helper. Nothing is subscribed or loaded
     * here; that waits for startOrderPad.
     */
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
        // Wraps the injected subscription manager. The raw manager is also kept, because the
        // snapshot reads in the clone, replace and cancel chain need it directly.
        this.instrumentSubscription = new SubscriptionWrapper<>(instrumentSubscriptionManager);
        this.subscriptionSnapshotManager = subscriptionSnapshotManager;
        // Each helper is bound to one widget or to the view as a whole at construction. The
        // presenter later feeds them order pad data and reads their results, such as advice,
        // settlement details and leg brokerage, when it builds the message.
        this.orderHelper = new OrderHelper(view, orderPadContextProvider);
        this.adviceHelper = new AdviceHelper(view.getAdviceWidget(), true);
        this.settlementHelper = new SettlementHelper(view.getSettlementWidget());
        this.complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        this.brokerageHelper = new BrokerageHelper(view, messageBox, clientSettings);
        // The factory supplies one market info helper per widget, so the order instrument and the
        // trigger instrument each get their own.
        this.marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
        this.triggerMarketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getTriggerMarketInfoWidget());
        // Brokerage controls are configured once here, before any order pad data has arrived.
        // configureData and the clone, replace and cancel fill pass data to brokerageHelper later.
        getView().configureBrokerage();

        // Each permission check is paired with the matching view toggle, so the control's enabled
        // state always matches the flag that the build and fill code test.
        this.canExecuteBulkOrders = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
        getView().setBulkOrderEnabled(canExecuteBulkOrders);
        this.canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);

        // EnumSet collapses duplicates, so an exchange that is listed under several permitted
        // exchange markets appears once. With no permitted exchange markets the set stays empty.
        this.listingExchangesForSearch = EnumSet.noneOf(Exchange.class);
        for (ExchangeMarket exchangeMarket : permittedOrderTypesCache.getData().getPermittedExchangeMarkets()) {
            listingExchangesForSearch.addAll(exchangeMarket.getMatchingListingExchanges());
        }
        // Starts as an empty list rather than null, so buildParams and the parameters dialog can
        // iterate it before any strategy has been chosen.
        this.attributeValues = Collections.emptyList();
        this.strategyType = null;

        // The defaults helper watches the account box, the regulatory data and the cross reference
        // and placer texts. It is disposed in onStop and cleared in onClear.
        this.defaultsHelper = new DefaultsHelper(
                orderPadContextProvider,
                getView().asNode(),
                getView().getAccountSuggestBox(),
                getView().getRegulatoryWidget().regulatoryDataProperty(),
                getView().getCrossReference().textProperty(),
                getView().getPlacer().textProperty());
    }

    /**
     * Only forwards the mode to the view. The presenter itself tells the modes apart by the target
     * ids that each entry point sets next to this call.
     */
    private void setMode(ConditionalOrderPadMode mode) {
        getView().setMode(mode);
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        // A new order starts from an empty view, with no copy step. The ids are cleared in case
        // this presenter ran an earlier replace or cancel.
        setMode(ConditionalOrderPadMode.NEW);
        conditionalOrderId = null;
        conditionalOrderVersion = null;
        paramsId = null;
        startOrderPad(viewDisplay);
    }

    /**
     * Copies an existing order into the view as a new one. The ids are cleared, so build produces
     * a message without id, version or params id.
     */
    public void cloneConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.CLONE);
        conditionalOrderId = null;
        conditionalOrderVersion = null;
        paramsId = null;
        // Defaults stay disabled while the copied values are applied. They are turned back on
        // silently only in the completion callback, just before the pad is configured and
        // displayed.
        getView().setDefaultsEnabled(false);

        // setValues runs a chain of asynchronous lookups. The callback, and so startOrderPad, runs
        // only when the last lookup has filled the view. If a lookup never returns, the pad is
        // never displayed.
        setValues(conditionalOrder, new Runnable() {
            @Override
            public void run() {
                getView().setDefaultsEnabledSilently(true);
                startOrderPad(viewDisplay);
            }
        });
    }

    /**
     * Keeps the existing order's id, version and params id, so the built message addresses that
     * order. Apart from the mode it runs the same copy-then-start sequence as clone.
     */
    public void replaceConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.REPLACE);
        conditionalOrderId = conditionalOrder.getId();
        conditionalOrderVersion = conditionalOrder.getVersion();
        paramsId = conditionalOrder.getParamsId();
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
     * Takes the same steps as replace, keeping the existing ids and copying all values, and
     * differs only in the mode passed to the view.
     */
    public void cancelConditionalOrder(ClientConditionalOrder conditionalOrder, final ViewDisplay viewDisplay) {
        setMode(ConditionalOrderPadMode.CANCEL);
        conditionalOrderId = conditionalOrder.getId();
        conditionalOrderVersion = conditionalOrder.getVersion();
        paramsId = conditionalOrder.getParamsId();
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
     * Runs the same final setup for every mode: searches, organisation data for the logged-in
     * user, the market info bindings for both instruments, the start time, and only then display.
     */
    private void startOrderPad(ViewDisplay viewDisplay) {
        configureSearches();
        // Requests order pad data for the user's organisation. A later account selection may
        // switch it through configureAccountDetails, and the copy chain loads the copied account's
        // organisation on its own.
        configureData(appContext.getUserOrganisationId());

        // The binding turns the selected search result into an instrument id. The helper then
        // follows that instrument together with the chosen exchange market and currency, and the
        // trigger helper below does the same for the trigger instrument's controls.
        marketInfoHelper.configureMarketInfo(
                new InstrumentSearchResultToInstrumentIdBinding(getView().selectedInstrumentProperty()),
                getView().getExchangeMarket().valueProperty(),
                getView().getCurrencyCode().valueProperty());
        triggerMarketInfoHelper.configureMarketInfo(
                new InstrumentSearchResultToInstrumentIdBinding(getView().selectedTriggerInstrumentProperty()),
                getView().getTriggerExchangeMarket().valueProperty(),
                getView().getTriggerCurrencyCode().valueProperty());

        // TimeProviderAspect advises this construction to yield the server-offset time
        startTime = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new ConditionalOrderPresenter$AjcClosure1(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));

        // Display is the last step, so the view is shown with searches, data loading and market
        // info bindings already in place.
        viewDisplay.display(getView());
    }

    @Override
    public void onStop() {
        // Teardown order matters: the stopped flag is raised before the helpers are destroyed and
        // the subscription dropped, so any receiver that fires afterwards cannot open a new
        // subscription through doSafeSubscribe.
        super.onStop();
        stopped = true;
        marketInfoHelper.destroy();
        triggerMarketInfoHelper.destroy();
        brokerageHelper.destroy();
        getView().getOrderDestinationHelper().destroy();
        getView().cleanup();
        unsubscribe();
        defaultsHelper.dispose();
    }

    /**
     * Releases the single order instrument subscription. Snapshot reads from the copy chain are
     * not affected.
     */
    private void unsubscribe() {
        instrumentSubscription.unsubscribe();
    }

    /**
     * Refuses to subscribe once the pad has stopped. The subscription calls in onInstrumentChanged
     * and in the initial-value loading pass through here.
     */
    private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber) {
        if (stopped) {
            return;
        }
        instrumentSubscription.subscribe(instrumentId, subscriber);
    }

    /**
     * Switches the order instrument. The old subscription is dropped and the price spinner cleared
     * first, so the spinner never shows the previous instrument while the new one is loading. When
     * the instrument arrives, the spinner and the destination helper are updated, and the view's
     * instrument is also updated if asked.
     */
    public void onInstrumentChanged(InstrumentId instrumentId, final boolean updateSuggestBox) {
        // unsubscribe from anything
        unsubscribe();
        // The spinner has no instrument until the new subscription reports, or for good when
        // instrumentId is null.
        getView().getPriceSpinner().setInstrument(null);
        if (instrumentId != null) {
            doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId key, Instrument instrument) {
                    // updateSuggestBox is false when the change came from the suggest box itself.
                    // Setting the instrument back into the view is then skipped.
                    if (updateSuggestBox) {
                        getView().setInstrument(instrument);
                    }
                    getView().getPriceSpinner().setInstrument(instrument);
                    getView().getOrderDestinationHelper().onInstrumentChanged(instrument);
                }
            });
        } else {
            // With no instrument there is nothing to subscribe to, so the destination helper is
            // told directly that the instrument is now null.
            getView().getOrderDestinationHelper().onInstrumentChanged(null);
        }
    }

    /**
     * Both overloads hand instrument details to orderHelper. This one takes a search result, the
     * other a subscribed market data instrument.
     */
    public void configureInstrumentDetails(InstrumentSearchResultProxy instrument) {
        orderHelper.configureInstrumentDetails(instrument);
    }

    public void configureInstrumentDetails(Instrument instrument) {
        orderHelper.configureInstrumentDetails(instrument);
    }

    /**
     * Passes the account to orderHelper, then reloads order pad data for the account's
     * organisation. With no account it falls back to the user's organisation. The reload happens
     * only when the organisation differs from the one last requested.
     */
    public void configureAccountDetails(AccountProxy account) {
        orderHelper.configureAccountDetails(account);

        final OrganisationIdProxy organisationId;
        if (null != account) {
            organisationId = account.getAccountId().getOrganisationId();
        } else {
            organisationId = appContext.getUserOrganisationId();
        }

        configureData(organisationId);
    }

    /**
     * Builds the message from the current view using the target ids set by the entry point, so it
     * produces a new order after start or clone and one that addresses the existing order after
     * replace or cancel.
     */
    public TCConditionalOrderParamsData build() {
        return buildConditionalOrder(conditionalOrderId, conditionalOrderVersion, paramsId);
    }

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

    /**
     * Assembles the trigger part of the message: target ids, trigger instrument and market, a
     * fixed or trailing price trigger, an optional volume condition, the trigger window and
     * expiry, then the nested order instruction. Fields whose view value is null are left unset,
     * so an unused control does not send a default value.
     */
    private TCConditionalOrderParamsData buildConditionalOrder(String id, Integer version, String paramsId) {
        ConditionalOrderView view = getView();
        TCConditionalOrderParamsData.Builder co = TCConditionalOrderParamsData.newBuilder();
        // The id and version are set only when a replace or cancel put them in place.
        if (id != null) {
            co.setId(id);
        }
        if (version != null) {
            co.setVersion(version);
        }
        // The trigger instrument is the search result chosen in the trigger box. With nothing
        // chosen, no instrument id is sent.
        InstrumentSearchResultProxy triggerInstrumentSearch = view.getTriggerInstrument();
        Integer triggerInstrumentId = (triggerInstrumentSearch != null) ? triggerInstrumentSearch.getInstrumentId() : null;
        if (triggerInstrumentId != null) {
            co.setInstrumentId(triggerInstrumentId);
        }
        ExchangeMarket triggerExchangeMarket = view.getTriggerExchangeMarket().getValue();
        if (triggerExchangeMarket != null) {
            co.setExchangeMarket(mapExchangeMarket(triggerExchangeMarket));
        }
        // The side is read once and used twice: here it fixes the trailing direction, and it is
        // then passed to buildParams for the order instruction and its legs.
        SideTypeProxy side = view.getSide();
        // Fixed is checked before trailing. If neither radio is selected, no price trigger type,
        // comparison, reference price or offset is set at all.
        if (view.getFixedPriceRadio().isSelected()) {
            // In fixed mode the comparison, reference price type and reference price come from the
            // first set of controls. The trailing branch reads its reference price type from a
            // second combo.
            co.setPriceTriggerType(mapPriceTriggerType(ClientConditionalOrder.ConditionalOrderPriceTriggerType.FIXED));
            ClientConditionalOrder.ConditionalOrderComparisonType priceComparisonType = view.getPriceComparisonType1().getValue();
            if (priceComparisonType != null) {
                co.setPriceComparisonType(mapComparisonType(priceComparisonType));
            }
            ClientConditionalOrder.ConditionalOrderReferencePriceType referencePriceType = view.getReferencePriceType1().getValue();
            if (referencePriceType != null) {
                co.setReferencePriceType(mapReferencePriceType(referencePriceType));
            }
            // The reference price text is parsed by FormatHelper. When the parse yields null, no
            // reference price is sent.
            BigDecimal referencePrice = FormatHelper.toBigDecimal(view.getReferencePrice().getText(), false);
            if (referencePrice != null) {
                co.setReferencePrice(DataTypeUtils.encodeBigDecimal(referencePrice));
            }
        } else if (view.getTrailingPriceRadio().isSelected()) {
            co.setPriceTriggerType(mapPriceTriggerType(ClientConditionalOrder.ConditionalOrderPriceTriggerType.TRAILING));
            // In trailing mode the direction and comparison come from the side, not from a
            // separate control. For example, a BUY trails an increasing price with
            // greater-than-or-equal, and a SELL trails a decreasing price with less-than-or-equal.
            // With no side, neither is set.
            if (side != null) {
                switch (side) {
                case BUY:
                    co.setTrailingDirectionType(TCConditionalOrderTrailingDirectionType.CO_TRAIL_DIR_TYPE_INCREASING);
                    co.setPriceComparisonType(TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO);
                    break;
                case SELL:
                    co.setTrailingDirectionType(TCConditionalOrderTrailingDirectionType.CO_TRAIL_DIR_TYPE_DECREASING);
                    co.setPriceComparisonType(TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO);
                    break;
                }
            }
            // The trailing branch uses the second reference price combo, which the copy step fills
            // for trailing orders, plus the offset type and value.
            ClientConditionalOrder.ConditionalOrderReferencePriceType referencePriceType = view.getReferencePriceType2().getValue();
            if (referencePriceType != null) {
                co.setReferencePriceType(mapReferencePriceType(referencePriceType));
            }
            ClientConditionalOrder.ConditionalOrderOffsetType offsetType = view.getOffsetType().getValue();
            if (offsetType != null) {
                co.setOffsetType(mapOffsetType(offsetType));
            }
            BigDecimal offsetValue = FormatHelper.toBigDecimal(view.getOffsetValue().getText(), false);
            if (offsetValue != null) {
                co.setOffsetValue(DataTypeUtils.encodeBigDecimal(offsetValue));
            }
        }
        // The volume condition is sent only while its checkbox is ticked. Its comparison and
        // volume are each left out when empty, even with the box ticked.
        if (view.getReferenceVolumeCheckBox().isSelected()) {
            ClientConditionalOrder.ConditionalOrderComparisonType volumeComparisonType = view.getVolumeComparisonType().getValue();
            if (volumeComparisonType != null) {
                co.setVolumeComparisonType(mapComparisonType(volumeComparisonType));
            }
            BigDecimal referenceVolume = FormatHelper.toBigDecimal(view.getReferenceVolume().getText(), false);
            if (referenceVolume != null) {
                co.setReferenceVolume(DataTypeUtils.encodeBigDecimal(referenceVolume));
            }
        }
        // The start time picker may hold a full date. Only its time of day is kept.
        Calendar startTimeCal = view.getTriggerStartTime().calendarProperty().getValue();
        if (startTimeCal != null) {
            // Calendar.getInstance() is advised by TimeProviderAspect (server time offset)
            Calendar clone = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderPresenter$AjcClosure3(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
            // Copying the milliseconds into the fresh calendar and then forcing the date fields
            // leaves the hour, minute, second and millisecond as that calendar sees them. For
            // example, a picker value of 10:15 on any day is sent as 10:15 on 1 January 1970.
            clone.setTimeInMillis(startTimeCal.getTimeInMillis());
            // keep only the time of day
            clone.set(Calendar.YEAR, 1970);
            clone.set(Calendar.MONTH, 0);
            clone.set(Calendar.DATE, 1);
            co.setTriggerStartTime(DataTypeUtils.encodeDate(clone.getTime()));
        }
        // Encoded the same way as the start time: only the time of day survives, on 1 January
        // 1970.
        Calendar stopTimeCal = view.getTriggerStopTime().calendarProperty().getValue();
        if (stopTimeCal != null) {
            Calendar clone = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderPresenter$AjcClosure5(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
            clone.setTimeInMillis(stopTimeCal.getTimeInMillis());
            clone.set(Calendar.YEAR, 1970);
            clone.set(Calendar.MONTH, 0);
            clone.set(Calendar.DATE, 1);
            co.setTriggerStopTime(DataTypeUtils.encodeDate(clone.getTime()));
        }
        // Unlike the start and stop times, the expiry timestamp is sent with its full date.
        Date triggerExpiryTimestamp = view.getTriggerExpiryTimestamp().getDateValue();
        if (triggerExpiryTimestamp != null) {
            co.setTriggerExpiryTimestamp(DataTypeUtils.encodeDate(triggerExpiryTimestamp));
        }

        // All alert flags are always sent as false, and no control in this view feeds them.
        co.setAlertOnTrigger(false);
        co.setAlertOnPartialFill(false);
        co.setAlertOnFullFill(false);
        co.setSmsAlerts(false);
        co.setEmailAlerts(false);
        co.setApplicationAlerts(false);

        // The nested order instruction carries the params id and the side read above, so the
        // trigger side and the order side always match.
        TCOrderInstructionNewParamsData.Builder params = buildParams(paramsId, side);
        co.setOrderInstructionNewParams(params);

        return co.build();
    }

    /**
     * Builds the order instruction from the view: account, side, a single leg with its brokerage,
     * market and destination, order type and price, validity, quantities, reference texts, advice,
     * settlement, regulatory data and, for algo destinations, strategy and attributes. Booleans
     * are always set; the other fields are set only when present.
     */
    private TCOrderInstructionNewParamsData.Builder buildParams(String paramsId, SideTypeProxy side) {
        ConditionalOrderView view = getView();
        TCOrderInstructionNewParamsData.Builder params = TCOrderInstructionNewParamsData.newBuilder();
        if (paramsId != null) {
            params.setId(paramsId);
        }
        // Only the account id is sent, not the rest of the account, through
        // mapAccountWithAccountIdOnly.
        AccountIdProxy accountId = view.selectedAccountProperty().getValue() != null ? view.selectedAccountProperty().getValue().getAccountId() : null;
        if (accountId != null) {
            params.setAccount(mapAccountWithAccountIdOnly(accountId));
        }
        if (side != null) {
            params.setSide(mapSide(side));
        }
        // There is one leg for the selected order instrument, or none when no instrument is
        // chosen. In that case no legs and no leg brokerage are added.
        List<OrderLegProxy> legs = getLegs(side);
        for (OrderLegProxy leg : legs) {
            params.addLeg(mapOrderLeg(leg));
        }
        // Leg brokerage is built from the same leg list, so each brokerage entry lines up with a
        // leg the message carries.
        List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
        for (OrderLegBrokerageBeanProxy legBrokerage : orderBrokerage) {
            params.addLegBrokerage(mapOrderLegBrokerage(legBrokerage));
        }

        ExchangeMarket exchangeMarket = view.getExchangeMarket().getValue();
        if (exchangeMarket != null) {
            params.setExchangeMarket(mapExchangeMarket(exchangeMarket));
        }
        // The destination is read here and reused below to decide whether a strategy and
        // attributes are sent.
        OrderDestinationTypeProxy orderDestination = view.getOrderDestination().getValue();
        if (orderDestination != null) {
            params.setDestination(mapOrderDestination(orderDestination));
        }
        Order.OrderStyleType orderStyle = view.getOrderOperation().getValue();
        if (orderStyle != null) {
            params.setOrderStyle(mapOrderStyle(orderStyle));
        }
        // The client order type expands into protocol order type parameters. See
        // mapOrderTypeParams for how each type becomes a combination of peg and flag settings.
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        if (orderType != null) {
            params.setOrderTypeParams(mapOrderTypeParams(orderType));
        }
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        if (price != null) {
            params.setPrice(DataTypeUtils.encodeBigDecimal(price));
        }
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        if (timeValidityType != null) {
            params.setTimeValidityType(mapTimeValidityType(timeValidityType));
        }
        Date expiryDate = view.getExpiryDate().getDateValue();
        if (expiryDate != null) {
            params.setExpiryDate(DataTypeUtils.encodeDate(expiryDate));
        }
        // Quantity fields such as units, short sell, displayed and minimum execution are parsed
        // with the second argument true, unlike price, which is parsed with false.
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        if (units != null) {
            params.setUnits(DataTypeUtils.encodeBigDecimal(units));
        }

        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        if (orderMethod != null) {
            params.setOrderMethod(mapOrderMethod(orderMethod));
        }

        // nullIfEmpty turns an empty text into null, so an empty placer and the other empty
        // reference texts below are left out, not sent as empty strings.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        if (placer != null) {
            params.setPlacer(placer);
        }
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        if (shortSellQuantity != null) {
            params.setShortSellQuantity(DataTypeUtils.encodeBigDecimal(shortSellQuantity));
        }
        BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
        if (displayedQuantity != null) {
            params.setDisplayedQuantity(DataTypeUtils.encodeBigDecimal(displayedQuantity));
        }
        BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        if (minimumExecutionQuantity != null) {
            params.setMinimumExecutionQuantity(DataTypeUtils.encodeBigDecimal(minimumExecutionQuantity));
        }
        // This and the other check boxes below are always sent, false when unticked.
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);

        // The taken-by user is reduced to its entity id through getId. With no user chosen,
        // nothing is sent.
        Integer takenById = getId(view.getTakenBy());
        if (takenById != null) {
            params.setTakenByUserId(takenById);
        }

        boolean undisclosed = view.getUndisclosed().isSelected();
        params.setUndisclosed(undisclosed);

        boolean preferenceOnly = view.getPreferenceOnly().isSelected();
        params.setPreferenceOnly(preferenceOnly);

        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        if (placedTimestamp != null) {
            params.setPlacedTimestamp(DataTypeUtils.encodeDate(placedTimestamp));
        }
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        if (opInstruction != null) {
            params.setOpInstruction(opInstruction);
        }
        String srn = FormatHelper.nullIfEmpty(view.getSrn().getText());
        if (srn != null) {
            params.setSrn(srn);
        }
        String cnoteComment = FormatHelper.nullIfEmpty(view.getCnoteComment().getText());
        if (cnoteComment != null) {
            params.setCnoteComment(cnoteComment);
        }
        String boInstruction = FormatHelper.nullIfEmpty(view.getBoInstruction().getText());
        if (boInstruction != null) {
            params.setBoInstruction(boInstruction);
        }

        // The advice is built against the pad's start time. When the helper returns null, no
        // advice block is sent.
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        if (advice != null) {
            params.setOrderInstructionAdvice(mapAdvice(advice));
        }
        OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper.getOrderRegistrationDetails();
        if (orderRegistrationDetails != null) {
            params.setOrderSettlementDetails(mapOrderSettlementDetails(orderRegistrationDetails));
        }
        // A ticked bulk order box counts only with the bulk order permission, so without it false
        // is sent whatever the box shows.
        boolean bulkOrder = canExecuteBulkOrders && view.getBulkOrder().isSelected();
        params.setBulkOrder(bulkOrder);

        // Regulatory data is always attached. With no data in the widget, mapRegulatoryData
        // returns an empty message instead of leaving the field out.
        params.setRegulatoryData(mapRegulatoryData(view.getRegulatoryWidget().regulatoryDataProperty().getValue()));

        // The strategy and attributes apply only to algo destinations. For example, if an algo
        // destination is selected and no strategy has been chosen, its default strategy is sent
        // with the stored attributes. If the destination does not support algos, neither is sent,
        // even if the dialog saved some earlier.
        StrategyTypeProxy strategyType = null;
        List<AttributeValueBeanProxy> attributeValues = Collections.emptyList();
        if (OrderDestinationTypeProxy.supportsAlgos(orderDestination)) {
            strategyType = this.strategyType != null ? this.strategyType : OrderDestinationTypeProxy.getDefaultAlgoStrategy(orderDestination);
            attributeValues = this.attributeValues;
        }
        if (strategyType != null) {
            params.setStrategyType(mapStrategyType(strategyType));
        }
        // Attributes go out in list order, one instruction attribute value each.
        for (AttributeValueBeanProxy attributeValueBean : attributeValues) {
            params.addInstructionAttributeValue(mapAttribute(attributeValueBean));
        }

        String clientReference = FormatHelper.nullIfEmpty(view.getCrossReference().getText());
        if (clientReference != null) {
            params.setClientReference(clientReference);
        }

        return params;
    }

    /**
     * Only one strategy constant has a protocol mapping, and any other value throws
     * IllegalArgumentException, which stops the build.
     */
    private TCStrategyType mapStrategyType(StrategyTypeProxy value) {
        switch (value) {
        case INSTINET_VWAP:
            return TCStrategyType.STRATEGY_TYPE_INSTINET_VWAP;
        default:
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Converts one attribute bean. The key goes out as its enum constant name, which
     * toAttributeValue turns back with valueOf when an order is copied. Each value field is set
     * only when the bean holds it, so a bean usually carries just one typed value.
     */
    private TCAttributeValue mapAttribute(AttributeValueBeanProxy attributeValueBean) {
        TCAttributeValue.Builder builder = TCAttributeValue.newBuilder();
        AttributeKeyProxy attributeKey = attributeValueBean.attributeKeyProperty().getValue();
        if (attributeKey != null) {
            builder.setAttributeKeyName(attributeKey.name());
        }
        Boolean booleanValue = attributeValueBean.booleanValueProperty().getValue();
        if (booleanValue != null) {
            builder.setBooleanValue(booleanValue);
        }
        BigDecimal numberValue = attributeValueBean.numberValueProperty().getValue();
        if (numberValue != null) {
            builder.setNumberValue(DataTypeUtils.encodeBigDecimal(numberValue));
        }
        String stringValue = attributeValueBean.stringValueProperty().getValue();
        if (stringValue != null) {
            builder.setStringValue(stringValue);
        }
        Date timestampValue = attributeValueBean.timestampValueProperty().getValue();
        if (timestampValue != null) {
            builder.setTimestampValue(DataTypeUtils.encodeDate(timestampValue));
        }
        return builder.build();
    }

    private TCAttributeValue mapAttributeValueFromProxy(ClientAttributeValue attributeValueBean) {
        TCAttributeValue.Builder builder = TCAttributeValue.newBuilder();

        String attributeKeyName = attributeValueBean.getAttributeKeyName();
        if (attributeKeyName != null) {
            builder.setAttributeKeyName(attributeKeyName);
        }
        Boolean booleanValue = attributeValueBean.getBooleanValue();
        if (booleanValue != null) {
            builder.setBooleanValue(booleanValue);
        }
        BigDecimal numberValue = attributeValueBean.getNumberValue();
        if (numberValue != null) {
            builder.setNumberValue(DataTypeUtils.encodeBigDecimal(numberValue));
        }
        String stringValue = attributeValueBean.getStringValue();
        if (stringValue != null) {
            builder.setStringValue(stringValue);
        }
        Date timestampValue = attributeValueBean.getTimestampValue();
        if (timestampValue != null) {
            builder.setTimestampValue(DataTypeUtils.encodeDate(timestampValue));
        }
        return builder.build();
    }

    /**
     * A null proxy yields an empty but valid message. Inside a proxy, each of the four fields is
     * copied only when present.
     */
    private TCRegulatoryData mapRegulatoryData(RegulatoryDataProxy proxy) {
        TCRegulatoryData.Builder builder = TCRegulatoryData.newBuilder();

        if (proxy != null) {
            CapacityOfParticipantTypeProxy capacityOfParticipant = proxy.capacityOfParticipantProperty().getValue();
            if (capacityOfParticipant != null) {
                builder.setCapacityOfParticipant(mapCapacityOfParticipant(capacityOfParticipant));
            }
            Boolean directedWholesale = proxy.directedWholesaleProperty().getValue();
            if (directedWholesale != null) {
                builder.setDirectedWholesale(directedWholesale);
            }
            String orderOrigin = proxy.orderOriginProperty().getValue();
            if (orderOrigin != null) {
                builder.setOrderOrigin(orderOrigin);
            }
            String intermediaryId = proxy.intermediaryIdProperty().getValue();
            if (intermediaryId != null) {
                builder.setIntermediaryId(intermediaryId);
            }
        }

        return builder.build();
    }

    /**
     * Covers three capacity constants. Any other value throws, because there is no unknown
     * fallback here.
     */
    private TCCapacityOfParticipant mapCapacityOfParticipant(CapacityOfParticipantTypeProxy value) {
        switch (value) {
            case AGENCY:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_AGENCY;
            case PRINCIPAL:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_PRINCIPAL;
            case MIXED:
                return TCCapacityOfParticipant.CAPACITY_OF_PARTICIPANT_MIXED;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Copies the six registration address lines and the post code, each only when it is not null.
     */
    private TCOrderSettlementDetails mapOrderSettlementDetails(OrderSettlementDetailsProxy proxy) {
        TCOrderSettlementDetails.Builder builder = TCOrderSettlementDetails.newBuilder();

        String registrationAddress1 = proxy.registrationAddress1Property().getValue();
        if (registrationAddress1 != null) {
            builder.setRegistrationAddress1(registrationAddress1);
        }
        String registrationAddress2 = proxy.registrationAddress2Property().getValue();
        if (registrationAddress2 != null) {
            builder.setRegistrationAddress2(registrationAddress2);
        }
        String registrationAddress3 = proxy.registrationAddress3Property().getValue();
        if (registrationAddress3 != null) {
            builder.setRegistrationAddress3(registrationAddress3);
        }
        String registrationAddress4 = proxy.registrationAddress4Property().getValue();
        if (registrationAddress4 != null) {
            builder.setRegistrationAddress4(registrationAddress4);
        }
        String registrationAddress5 = proxy.registrationAddress5Property().getValue();
        if (registrationAddress5 != null) {
            builder.setRegistrationAddress5(registrationAddress5);
        }
        String registrationAddress6 = proxy.registrationAddress6Property().getValue();
        if (registrationAddress6 != null) {
            builder.setRegistrationAddress6(registrationAddress6);
        }
        String registrationPostCode = proxy.registrationPostCodeProperty().getValue();
        if (registrationPostCode != null) {
            builder.setRegistrationPostCode(registrationPostCode);
        }

        return builder.build();
    }

    /**
     * Copies the three usage lists in their own order, then the comments, the yes/no flags and the
     * contact details. The mapAdviceUsage overload chosen by each list's element type sets the
     * advice type of each entry.
     */
    private TCAdviceData mapAdvice(AdviceBeanProxy proxy) {
        TCAdviceData.Builder builder = TCAdviceData.newBuilder();

        // usage lists
        for (PersonalAdviceUsageProxy usageProxy : proxy.personalAdviceUsagesProperty()) {
            builder.addPersonalAdviceUsage(mapAdviceUsage(usageProxy));
        }
        for (GeneralAdviceUsageProxy usageProxy : proxy.generalAdviceUsagesProperty()) {
            builder.addGeneralAdviceUsage(mapAdviceUsage(usageProxy));
        }
        for (DisclosureUsageProxy usageProxy : proxy.disclosureUsagesProperty()) {
            builder.addDisclosureUsage(mapAdviceUsage(usageProxy));
        }

        // comments and flags
        String personalAdviceComments = proxy.personalAdviceCommentsProperty().getValue();
        if (personalAdviceComments != null) {
            builder.setPersonalAdviceComments(personalAdviceComments);
        }
        String generalAdviceComments = proxy.generalAdviceCommentsProperty().getValue();
        if (generalAdviceComments != null) {
            builder.setGeneralAdviceComments(generalAdviceComments);
        }
        Boolean noAdviceGiven = proxy.noAdviceGivenProperty().getValue();
        if (noAdviceGiven != null) {
            builder.setNoAdviceGiven(noAdviceGiven);
        }
        Boolean bestInterest = proxy.bestInterestProperty().getValue();
        if (bestInterest != null) {
            builder.setBestInterest(bestInterest);
        }
        Boolean circumstancesChanged = proxy.circumstancesChangedProperty().getValue();
        if (circumstancesChanged != null) {
            builder.setCircumstancesChanged(circumstancesChanged);
        }

        // contact details
        NatureOfContactProxy natureOfContact = proxy.natureOfContactProperty().getValue();
        // The nature of contact goes out as its entity id only. A null proxy or id sends nothing.
        Integer natureOfContactId = getId(natureOfContact);
        if (natureOfContactId != null) {
            builder.setNatureOfContactId(natureOfContactId);
        }
        ContactInitiatedByTypeProxy contactInitiatedBy = proxy.contactInitiatedByProperty().getValue();
        if (contactInitiatedBy != null) {
            builder.setContactInitiatedBy(mapContactInitiatedBy(contactInitiatedBy));
        }
        Integer duration = proxy.durationProperty().getValue();
        if (duration != null) {
            builder.setDuration(duration);
        }
        Date adviceTimestamp = proxy.adviceTimestampProperty().getValue();
        if (adviceTimestamp != null) {
            builder.setAdviceTimestamp(DataTypeUtils.encodeDate(adviceTimestamp));
        }
        String contact = proxy.contactProperty().getValue();
        if (contact != null) {
            builder.setContact(contact);
        }

        return builder.build();
    }

    /**
     * Unlike most mappers here, anything other than adviser or client maps to unknown instead of
     * throwing.
     */
    private TCContactInitiatedByType mapContactInitiatedBy(ContactInitiatedByTypeProxy value) {
        switch (value) {
            case ADVISER: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_ADVISER;
            case CLIENT: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_CLIENT;
            default: return TCContactInitiatedByType.CONTACT_INIT_BY_TYPE_UNKNOWN;
        }
    }

    /**
     * Disclosure entries are the only usage kind that carries comments. The general and personal
     * overloads send just the advice type and category id.
     */
    private TCAdviseUsageData mapAdviceUsage(DisclosureUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_DISCLOSURE);
        DisclosureCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        String comments = usage.commentsProperty().getValue();
        if (comments != null) {
            builder.setComments(comments);
        }
        return builder.build();
    }

    private TCAdviseUsageData mapAdviceUsage(GeneralAdviceUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_GENERAL_ADVICE);
        GeneralAdviceCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        return builder.build();
    }

    private TCAdviseUsageData mapAdviceUsage(PersonalAdviceUsageProxy usage) {
        TCAdviseUsageData.Builder builder = TCAdviseUsageData.newBuilder()
                .setAdviceType(TCAdviceType.ADVICE_TYPE_PERSONAL_ADVICE);
        PersonalAdviceCategoryProxy adviceCategory = usage.adviceCategoryProperty().getValue();
        Integer adviceCategoryId = getId(adviceCategory);
        if (adviceCategoryId != null) {
            builder.setAdviceCategoryId(adviceCategoryId);
        }
        return builder.build();
    }

    /**
     * Null-safe id read: a null proxy or a null entity id both give null, which callers treat as
     * "leave the field out".
     */
    private Integer getId(BaseEntityProxy baseEntityProxy) {
        EntityId entityId = baseEntityProxy != null ?
                baseEntityProxy.entityId() :
                null;
        return entityId != null ? entityId.getId() : null;
    }

    /**
     * The leg's plain integer instrument id is wrapped in an MDPInstrumentId message. Side and
     * ratio are copied when present.
     */
    private TCOrderLeg mapOrderLeg(OrderLegProxy proxy) {
        TCOrderLeg.Builder builder = TCOrderLeg.newBuilder();

        Integer instrumentId = proxy.instrumentIdProperty().getValue();
        if (instrumentId != null) {
            builder.setInstrumentId(MDPInstrumentId.newBuilder().setId(instrumentId).build());
        }

        SideTypeProxy side = proxy.sideProperty().getValue();
        if (side != null) {
            builder.setSide(mapSide(side));
        }

        Integer ratio = proxy.ratioProperty().getValue();
        if (ratio != null) {
            builder.setRatio(ratio);
        }

        return builder.build();
    }


    /**
     * The instrument id is set directly from the bean. The brokerage code, value, type, averaging
     * flag, adviser, class, tax and fee fields are each set only when present.
     */
    private TCOrderLegBrokerage mapOrderLegBrokerage(OrderLegBrokerageBeanProxy proxy) {
        TCOrderLegBrokerage.Builder builder = TCOrderLegBrokerage.newBuilder()
                .setInstrumentId(proxy.instrumentIdProperty().getValue());

        String brokerageCode = proxy.brokerageCodeProperty().getValue();
        if (brokerageCode != null) {
            builder.setBrokerageCode(brokerageCode);
        }

        BigDecimal brokerageValue = proxy.brokerageValueProperty().getValue();
        if (brokerageValue != null) {
            builder.setBrokerageValue(DataTypeUtils.encodeBigDecimal(brokerageValue));
        }

        BrokerageValueTypeProxy brokerageValueType = proxy.brokerageValueTypeProperty().getValue();
        if (brokerageValueType != null) {
            builder.setBrokerageValueType(mapBrokerageValueType(brokerageValueType));
        }

        Boolean priceAveraged = proxy.priceAveragedProperty().getValue();
        if (priceAveraged != null) {
            builder.setPriceAveraged(priceAveraged);
        }

        AdviserCodeIdProxy brokerageAdviserCodeId = proxy.brokerageAdviserCodeIdProperty().getValue();
        if (brokerageAdviserCodeId != null) {
            builder.setBrokerageAdviserCodeId(mapAdviserCodeId(brokerageAdviserCodeId));
        }

        String brokerageClass = proxy.brokerageClassProperty().getValue();
        if (brokerageClass != null) {
            builder.setBrokerageClass(brokerageClass);
        }
        String gstType = proxy.gstTypeProperty().getValue();
        if (gstType != null) {
            builder.setGstType(gstType);
        }
        String stampDutyType = proxy.stampDutyTypeProperty().getValue();
        if (stampDutyType != null) {
            builder.setStampDutyType(stampDutyType);
        }
        BigDecimal minimumBrokerage = proxy.minimumBrokerageProperty().getValue();
        if (minimumBrokerage != null) {
            builder.setMinimumBrokerage(DataTypeUtils.encodeBigDecimal(minimumBrokerage));
        }
        String adminFeeCode = proxy.adminFeeCodeProperty().getValue();
        if (adminFeeCode != null) {
            builder.setAdminFeeCode(adminFeeCode);
        }

        return builder.build();
    }


    /**
     * Builds an account message holding just the id: the mapped source, the organisation code and
     * the account number. getAccountSource must map, because mapAccountSource throws on any
     * constant it does not list.
     */
    private TCAccount mapAccountWithAccountIdOnly(AccountIdProxy proxy) {
        return TCAccount.newBuilder()
                .setAccountId(TCAccountId.newBuilder()
                        .setAccountSource(mapAccountSource(proxy.getAccountSource()))
                        .setOrganisationCode(proxy.getOrganisationCode())
                        .setAccountNumber(proxy.getAccountNumber())
                        .build())
                .build();
    }

    /**
     * Copies the organisation code and adviser code into the protocol adviser id.
     */
    private TCAdviserCodeId mapAdviserCodeId(AdviserCodeIdProxy proxy) {
        return TCAdviserCodeId.newBuilder()
                .setOrganisationCode(proxy.getOrganisationCode())
                .setAdviserCode(proxy.getAdviserCode())
                .build();
    }

    /**
     * The brokerage value type travels as its enum constant name, not as a protocol enum.
     */
    private String mapBrokerageValueType(BrokerageValueTypeProxy value) {
        return value.name();
    }

    /**
     * Any value other than fixed or trailing falls back to unknown instead of throwing. The
     * comparison, reference price and offset mappers below follow the same pattern.
     */
    private TCConditionalOrderPriceTriggerType mapPriceTriggerType(
            ClientConditionalOrder.ConditionalOrderPriceTriggerType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_UNKNOWN;
            case FIXED:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_FIXED;
            case TRAILING:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_TRAILING;
            default:
                return TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_UNKNOWN;
        }
    }

    /**
     * Seven account sources map by name to the protocol source. Any other constant throws
     * IllegalArgumentException.
     */
    private DTAccountSource mapAccountSource(AccountSourceProxy value) {
        switch (value) {
            case BROKER:
                return DTAccountSource.BROKER;
            case SHARES:
                return DTAccountSource.SHARES;
            case DCA:
                return DTAccountSource.DCA;
            case SUMMIT:
                return DTAccountSource.SUMMIT;
            case GENERIC:
                return DTAccountSource.GENERIC;
            case PIMS_SHARES:
                return DTAccountSource.PIMS_SHARES;
            case PIMS_DCA:
                return DTAccountSource.PIMS_DCA;
            default:
                throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    // ################### Private Methods ###################
    private TCOrderDestinationType mapOrderDestination(OrderDestinationTypeProxy value) {
        // Six destinations map by name. Any other constant falls out of the switch and reaches the
        // throw.
        switch (value) {
            case SOR:
                return TCOrderDestinationType.SOR;
            case UBS:
                return TCOrderDestinationType.UBS;
            case INSTINET:
                return TCOrderDestinationType.INSTINET;
            case IRESS44:
                return TCOrderDestinationType.IRESS44;
            case FIX_SERVICE:
                return TCOrderDestinationType.FIX_SERVICE;
            case VELOCITY_TRADE:
                return TCOrderDestinationType.VELOCITY_TRADE;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Four order styles map by name, and anything else throws. A null style never gets here,
     * because buildParams checks for null first.
     */
    private TCOrderStyleType mapOrderStyle(Order.OrderStyleType value) {
        switch (value) {
            case STANDARD:
                return TCOrderStyleType.STANDARD;
            case ADVISER_WORKING:
                return TCOrderStyleType.ADVISER_WORKING;
            case BACK_OFFICE:
                return TCOrderStyleType.BACK_OFFICE;
            case OPERATOR_WORKING:
                return TCOrderStyleType.OPERATOR_WORKING;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Only buy and sell map. Any other side constant throws, which stops both buildParams and
     * mapOrderLeg.
     */
    private DTSide mapSide(SideTypeProxy value) {
        switch (value) {
            case BUY:
                return DTSide.BUY;
            case SELL:
                return DTSide.SELL;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Each client order type becomes a protocol order type plus peg and flag settings. For
     * example, PEGGED_NEAR is a floating primary peg offset by one tick, and PEGGED_FAR a floating
     * market peg offset by one tick. LIMIT_SWEEP is a limit order with the intermarket sweep flag.
     * toClientOrderType reverses these combinations when an order is copied.
     */
    private TCOrderTypeParams mapOrderTypeParams(Order.ClientOrderType value) {
        switch(value) {
            case LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .build();
            }

            case MARKET_TO_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .build();
            }

            case PEGGED_BEST_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PRIMARY_PEG)
                    .build();
            }

            case IMBALANCE: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .setImbalanceOnly(true)
                    .build();
            }

            case LIMIT_SWEEP: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_LIMIT)
                    .setIntermarketSweep(true)
                    .build();
            }

            case MARKET_TO_LIMIT_SWEEP: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .setIntermarketSweep(true)
                    .build();
            }

            case PEGGED_NEAR: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PRIMARY_PEG)
                    .setPegOffsetType(TCPegOffsetType.PEG_OFFSET_TYPE_TICKS)
                    .setPegOffsetValue(DataTypeUtils.encodeBigDecimal(BigDecimal.ONE))
                    .build();
            }

            case PEGGED_MID: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MID_PRICE_PEG)
                    .build();
            }

            case PEGGED_FAR: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FLOATING)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_MARKET_PEG)
                    .setPegOffsetType(TCPegOffsetType.PEG_OFFSET_TYPE_TICKS)
                    .setPegOffsetValue(DataTypeUtils.encodeBigDecimal(BigDecimal.ONE))
                    .build();
            }

            case MARKET_ON_CLOSE: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_MARKET_ON_CLOSE)
                    .build();
            }
            case MARKET: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_MARKET)
                    .build();
            }

            case DARK_LIMIT: {
                return TCOrderTypeParams.newBuilder()
                    .setOrderType(TCOrderType.ORDER_TYPE_PEGGED)
                    .setPegMoveType(TCPegMoveType.PEG_MOVE_TYPE_FIXED)
                    .setPegPriceType(TCPegPriceType.PEG_PRICE_TYPE_PEG_TO_LIMIT_PRICE)
                    .build();
            }
        }

        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Reverses mapOrderTypeParams. Within LIMIT, imbalance-only is tested before intermarket
     * sweep, so a limit order with both flags comes back as IMBALANCE. A PEGGED combination not
     * listed, such as a fixed mid price peg, breaks out of the switch and throws
     * IllegalArgumentException.
     */
    private Order.ClientOrderType toClientOrderType(ClientOrderTypeParams orderTypeParams) {

        switch(orderTypeParams.getOrderType()) {
            case LIMIT:
                if (orderTypeParams.isImbalanceOnly()) {
                    return Order.ClientOrderType.IMBALANCE;

                } else if (orderTypeParams.isIntermarketSweep()) {
                    return Order.ClientOrderType.LIMIT_SWEEP;
                }
                return Order.ClientOrderType.LIMIT;
            case PEGGED:
                switch (orderTypeParams.getPegPriceType()) {
                    case MID_PRICE_PEG: {
                        if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FLOATING) {
                            return Order.ClientOrderType.PEGGED_MID;
                        }
                        break;
                    }
                    case MARKET_PEG: {
                        switch (orderTypeParams.getPegMoveType()) {
                            case FLOATING:
                                return Order.ClientOrderType.PEGGED_FAR;
                            case FIXED:
                                // A fixed market peg with the sweep flag comes back as
                                // MARKET_TO_LIMIT_SWEEP, and without it as MARKET_TO_LIMIT,
                                // matching the two outgoing cases in mapOrderTypeParams.
                                if (orderTypeParams.isIntermarketSweep()) {
                                    return Order.ClientOrderType.MARKET_TO_LIMIT_SWEEP;
                                }
                                return Order.ClientOrderType.MARKET_TO_LIMIT;
                        }
                        break;
                    }
                    case PRIMARY_PEG: {
                        switch (orderTypeParams.getPegMoveType()) {
                            case FLOATING:
                                return Order.ClientOrderType.PEGGED_NEAR;
                            case FIXED:
                                return Order.ClientOrderType.PEGGED_BEST_LIMIT;
                        }
                        break;
                    }
                    case PEG_TO_LIMIT_PRICE: {
                        if (orderTypeParams.getPegMoveType() == ClientOrderTypeParams.PegMoveType.FIXED) {
                            return Order.ClientOrderType.DARK_LIMIT;
                        }
                        break;
                    }
                }
                break;
            case MARKET_ON_CLOSE:
                return Order.ClientOrderType.MARKET_ON_CLOSE;
            case MARKET:
                return Order.ClientOrderType.MARKET;
        }

        throw new IllegalArgumentException(String.valueOf(orderTypeParams));
    }

    /**
     * Five validity types map by name. Any other value throws.
     */
    private TCTimeValidityType mapTimeValidityType(Order.TimeValidityType value) {
        switch(value) {
            case IMMEDIATE_OR_CANCEL:
                return TCTimeValidityType.IMMEDIATE_OR_CANCEL;
            case FILL_OR_KILL:
                return TCTimeValidityType.FILL_OR_KILL;
            case GOOD_FOR_DAY:
                return TCTimeValidityType.GOOD_FOR_DAY;
            case DATE:
                return TCTimeValidityType.DATE;
            case GOOD_TIL_CANCEL:
                return TCTimeValidityType.GOOD_TIL_CANCEL;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Five order methods map to their protocol constants. toOrderMethod reverses the same five
     * when an order is copied.
     */
    private TCOrderMethodType mapOrderMethod(OrderMethodTypeProxy value) {
        switch(value) {
            case PHONE:
                return TCOrderMethodType.ORDER_METHOD_TYPE_PHONE;
            case EMAIL:
                return TCOrderMethodType.ORDER_METHOD_TYPE_EMAIL;
            case FAX:
                return TCOrderMethodType.ORDER_METHOD_TYPE_FAX;
            case MAIL:
                return TCOrderMethodType.ORDER_METHOD_TYPE_MAIL;
            case MEETING:
                return TCOrderMethodType.ORDER_METHOD_TYPE_MEETING;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /**
     * Builds the protocol constant name from the market's own name. A market named X maps to
     * EXCHANGE_MARKET_X, and Enum.valueOf throws IllegalArgumentException when no such constant
     * exists.
     */
    private DTExchangeMarket mapExchangeMarket(final ExchangeMarket value) {
        return  DTExchangeMarket.valueOf("EXCHANGE_MARKET_" + value.name());
    }

    /**
     * Used for both the price comparison and the volume comparison. Anything other than the two
     * explicit comparisons becomes unknown.
     */
    private TCConditionalOrderPriceComparisonType mapComparisonType(final ClientConditionalOrder.ConditionalOrderComparisonType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_UNKNOWN;
            case LESS_THAN_OR_EQUAL_TO:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO;
            case GREATER_THAN_OR_EQUAL_TO:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_GREATER_THAN_OR_EQUAL_TO;
            default:
                return TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_UNKNOWN;
        }
    }

    /**
     * Six reference price types map by name. Unknown and any other value give the unknown
     * constant.
     */
    private TCConditionalOrderReferencePriceType mapReferencePriceType(final ClientConditionalOrder.ConditionalOrderReferencePriceType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_UNKNOWN;
            case CLOSE:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_CLOSE;
            case OPEN:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_OPEN;
            case LAST:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_LAST;
            case BEST_BID:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_BEST_BID;
            case BEST_ASK:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_BEST_ASK;
            case MID:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_MID;
            default:
                return TCConditionalOrderReferencePriceType.CO_REF_PRICE_TYPE_UNKNOWN;
        }
    }

    /**
     * Four offset types map by name, and everything else becomes unknown.
     */
    private TCConditionalOrderOffsetType mapOffsetType(final ClientConditionalOrder.ConditionalOrderOffsetType value) {
        switch (value) {
            case UNKNOWN:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_UNKNOWN;
            case PRICE_STEPS:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_PRICE_STEPS;
            case POINTS:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_POINTS;
            case PERCENT:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_PERCENT;
            case VALUE:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_VALUE;
            default:
                return TCConditionalOrderOffsetType.CO_OFFSET_TYPE_UNKNOWN;
        }
    }




    /**
     * Asks the server for order pad defaults that fit the view's current market, account, single
     * leg, side, order type and destination. A non-null answer is applied to brokerage, using the
     * selected currency, and to the destination helper. A null answer changes nothing.
     */
    public void updateDefaultValues() {
        final SideTypeProxy side = getView().getSide();
        final AccountIdProxy accountId = getView().getAccount() != null ?
            getView().getAccount().getAccountId() : null;


        // The account is read twice from the view, and the account id is captured in a final
        // variable so the receiver applies defaults against the account that was sent in the
        // request.
        final OrderPadDefaultsRequestParamProxy requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam
            .exchangeMarketProperty()
            .setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam
            .legsProperty()
            .setValue(getLegs(side));
        requestParam
            .sideProperty()
            .setValue(side);
        requestParam
            .orderTypeProperty()
            .setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        requestParam
            .orderDestinationTypeProperty()
            .setValue(getView().getOrderDestination().getValue());


        orderPadContextProvider.get()
            .getDefaults(requestParam)
            .fire(new AbstractReceiver<OrderPadDefaultsProxy>() {

                @Override
                public void onSuccess(OrderPadDefaultsProxy defaults) {
                    if (defaults != null) {
                        brokerageHelper.configureDefaultValues(accountId, defaults, getView().getCurrencyCode().getValue(), true);
                        getView().getOrderDestinationHelper().configureDefaultValues(defaults);

                    }
                }
            });
    }

	/**
	 * Requests a brokerage estimate for the view's side, units and price, with the account id and
	 * branch code, and fills the estimate fields from the reply. A null reply clears them.
	 */
	public void calculateBrokerage()
	{
		final ConditionalOrderView view = getView();

		SideTypeProxy side = view.getSide();

		List<OrderLegProxy> legs = getLegs(side);
		BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
		BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);

		// The default brokerage for this instrument
		List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
		// Only the first leg's default brokerage is sent. When the helper returns null or an empty
		// list, the estimate is requested with no brokerage.
		OrderLegBrokerageBeanProxy brokerage = (orderBrokerage == null || orderBrokerage.isEmpty()) ? null
				: orderBrokerage.get(0);

		AccountProxy account = view.getAccount();
		AccountIdProxy accountId = account != null ? account.getAccountId() : null;
		BranchIdProxy branchId = account != null ? account.getBranchId() : null;
		// The branch code is derived step by step, so a missing account or branch gives null
		// instead of failing.
		String branch = branchId != null ? branchId.getBranchCode() : null;

		orderPadContextProvider.get().getBrokerageEstimate(accountId, side, branch, units, price, brokerage)
				.fire(new AbstractReceiver<OrderPadBrokerageCalculationProxy>()
				{

					@Override
					public void onSuccess(OrderPadBrokerageCalculationProxy response)
					{
						if (response != null)
						{
							view.getTradeValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.tradeValueProperty().getValue()));
							view.getEstimatedValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.totalValueProperty().getValue()));

							view.getAdminFeeValue().setText(
									FormatHelper.bigDecimalToStringGrouped(response.adminFeeProperty().getValue()));

							view.getGst().setText(
									FormatHelper.bigDecimalToStringGrouped(response.gstProperty().getValue()));
							view.getCommission().setText(
									FormatHelper.bigDecimalToStringGrouped(response.commissionProperty().getValue()));
							view.getMiscFee().setText(
									FormatHelper.bigDecimalToStringGrouped(response.miscFeeProperty().getValue()));

						}
						else
						{
							view.clearBrokerageEstimateFields();
						}
					}
				});
	}

	/**
	 * Configure data.
	 * 
	 * @param organisationId
	 *            the organisation id
	 */
	private void configureData(OrganisationIdProxy organisationId)
	{
		// Reloads only when the organisation changes. The field is updated before the reply
		// arrives, so repeated calls for the same organisation issue one load. A null organisation
		// on the first call equals the initial null and loads nothing.
		if (!Objects.equals(organisationCodeForDependentData, organisationId))
		{
			organisationCodeForDependentData = organisationId;
			orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>()
			{
				@Override
				public void onSuccess(OrderPadData response)
				{
					// Advice, compliance and brokerage helpers all receive the same order pad data
					// as soon as it loads.
					adviceHelper.configureData(response);
					complianceHelper.configureData(response, null);
					brokerageHelper.configureData(response);
				}
			});
		}
	}

	/**
	 * Both instrument boxes get their own search built from the same settings. Compliance is tied
	 * to the selected account property, so it follows account changes.
	 */
	private void configureSearches()
	{
		getView().setInstrumentSearches(getInstrumentSearches());
		getView().setTriggerInstrumentSearches(getInstrumentSearches());
		getView().setAccountSearches(getAccountSearches());
		complianceHelper.configureSearches(getView().selectedAccountProperty());
	}

	/**
	 * Searches single instruments only, with combinations excluded, on the permitted listing
	 * exchanges, and places them under one category named Instruments.
	 */
	private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getInstrumentSearches()
	{
		InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
		instrumentSearch.setIncludeCombinations(false);
		instrumentSearch.setListingExchanges(listingExchangesForSearch);

		return Collections.singletonList(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments",
				instrumentSearch, 25));
	}

	/**
	 * Account suggestions come from a back-office search under one category named Accounts.
	 */
	private List<SuggestBoxSearchCategory<AccountProxy>> getAccountSearches()
	{
		BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(
				backOfficeAccountContextProvider);
		return Collections.singletonList(new SuggestBoxSearchCategory<AccountProxy>("Accounts", accountSearch, 15));
	}

	private void setInitialValues(final OrderPadParameters parameters, final ConditionalOrderPadParameters condParams,
			final Runnable completedCallback)
	{
		if (parameters.getInstrumentId() != null)
		{
			doSafeSubscribe(parameters.getInstrumentId(), new Subscriber<InstrumentId, Instrument>()
			{
				@Override
				public void subscribed(InstrumentId key, Instrument value)
				{
					doSetInitialValues(parameters, value, condParams, completedCallback);
				}
			});
		}
		else if (parameters.getSecurityCode() != null && parameters.getExchange() != null)
		{
			String securityAndExchangeCode = new StringBuilder(String.valueOf(parameters.getSecurityCode())).append('.')
					.append(parameters.getExchange().name()).toString();
			clientContextProvider.get()
					.findInstrumentCodeWithExactCode(securityAndExchangeCode, false,
							EnumSet.allOf(InstrumentType.class), EnumSet.allOf(ExchangeMarket.class))
					.fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>()
					{
						@Override
						public void onSuccess(InstrumentCodeSearchResultProxy response)
						{
							if (response != null)
							{
								doSafeSubscribe(InstrumentId.forId(response.getInstrumentId()),
										new Subscriber<InstrumentId, Instrument>()
										{

											@Override
											public void subscribed(InstrumentId key, Instrument value)
											{
												doSetInitialValues(parameters, value, condParams, completedCallback);
											}
										});
							}
							else
							{
								unsubscribe();
								doSetInitialValues(parameters, null, condParams, completedCallback);
							}
						}

					});
		}
		else
		{
			unsubscribe();
			doSetInitialValues(parameters, null, condParams, completedCallback);
		}
	}

	private void doSetInitialValues(final OrderPadParameters parameters, Instrument orderInstrument,
			final ConditionalOrderPadParameters condParams, final Runnable completedCallback)
	{
		final ConditionalOrderView view = getView();

		if (orderInstrument != null)
		{
			configureInstrumentDetails(orderInstrument);
			view.setInstrument(orderInstrument);
		}
		else
		{
			view.getInstrumentId().setText("");
		}
		if (parameters.getSide() != null)
		{
			switch (parameters.getSide())
			{
			case BUY:
				view.getBuyCheck().setSelected(true);
				break;
			case SELL:
				view.getSellCheck().setSelected(true);
				break;
			default:
				break;
			}
		}
		if (parameters.getAccount() != null)
		{
			view.getAccountSuggestBox().setSelectedSuggestion(new BackOfficeAccountSuggestion(parameters.getAccount(),
					1.0f));
		}
		else if (parameters.getAccountId() != null)
		{
			backOfficeAccountContextProvider.get().findAccountWithTradePermission(parameters.getAccountId())
					.fire(new AbstractReceiver<AccountProxy>()
					{
						@Override
						public void onSuccess(AccountProxy response)
						{
							if (response != null)
							{
								view.getAccountSuggestBox().setSelectedSuggestion(
										new BackOfficeAccountSuggestion(response, 1.0f));
							}
						}
					});
		}
		if (parameters.getOrderStyle() != null)
		{
			view.getOrderOperation().setValue(parameters.getOrderStyle());
		}
		if (parameters.getExchangeMarket() != null)
		{
			view.setDestinationAndOrderType(orderInstrument, parameters.getExchangeMarket(),
					parameters.getCurrencyCode(), parameters.getOrderDestination(), parameters.getOrderType(),
					parameters.getTimeValidityType());
		}
		if (parameters.getPrice() != null)
		{

			view.getPrice().setText(FormatHelper.bigDecimalToString(parameters.getPrice()));
		}
		if (parameters.getUnits() != null)
		{
			view.getUnits().setText(FormatHelper.bigDecimalToString(parameters.getUnits()));
		}
		if (parameters.getInitialFocus() != null)
		{
			switch (parameters.getInitialFocus())
			{
			case ACCOUNT_NUMBER:
				view.getAccountNumber().requestFocus();
				break;
			case ORDER_PLACER:
				view.getPlacer().requestFocus();
				break;
			default:
				break;
			}
		}
		if (condParams != null)
		{
			Instrument instrument = condParams.getInstrument();
			if (instrument != null)
			{
				view.getTriggerInstrumentId().setText(instrument.getSecurityAndExchangeCode());
			}

			ExchangeMarket exchangeMarket = condParams.getExchangeMarket();
			if (exchangeMarket != null)
			{
				view.getTriggerExchangeMarket().setValue(exchangeMarket);
			}
		}
		if (completedCallback != null)
		{
			completedCallback.run();
		}

	}

	/**
	 * First step of the copy chain. It reads the order instrument of the first leg, if any,
	 * through a one-off snapshot. Each following overload adds one result and calls the next:
	 * trigger instrument, taken-by user, order pad data for the account's organisation, then order
	 * pad defaults, and finally the overload that fills the view.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback)
	{
		Integer orderInstrumentId = null;
		List<ClientOrderLeg> legs = toClone.getLegs();
		if (!legs.isEmpty())
		{
			ClientOrderLeg clientOrderLeg = legs.get(0);
			orderInstrumentId = clientOrderLeg.getInstrumentId();
		}
		// With no legs, or a first leg without an instrument id, the chain goes on at once with a
		// null order instrument.
		if (orderInstrumentId != null)
		{
			subscriptionSnapshotManager.snapshot(instrumentSubscriptionManager, InstrumentId.forId(orderInstrumentId),
					new Subscriber<InstrumentId, Instrument>()
					{

						@Override
						public void subscribed(InstrumentId key, Instrument value)
						{
							setValues(toClone, completedCallback, value);
						}
					});
		}
		else
		{
			setValues(toClone, completedCallback, null);
		}
	}

	/**
	 * Second step: a snapshot of the trigger instrument, taken from the order's own instrument id.
	 * With none, the chain goes on with a null trigger instrument.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument)
	{
		Integer triggerInstrumentId = toClone.instrumentIdProperty().getValue();
		if (triggerInstrumentId != null)
		{
			subscriptionSnapshotManager.snapshot(instrumentSubscriptionManager, InstrumentId.forId(triggerInstrumentId),
					new Subscriber<InstrumentId, Instrument>()
					{

						@Override
						public void subscribed(InstrumentId key, Instrument value)
						{
							setValues(toClone, completedCallback, orderInstrument, value);
						}
					});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, null);
		}
	}

	/**
	 * Third step: the taken-by user is looked up by id so the view can show the user proxy. With
	 * no id, null is passed on.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument)
	{
		Integer takenByUserId = toClone.takenByIdProperty().getValue();
		if (takenByUserId != null)
		{
			orderPadContextProvider.get().findTakenByUser(takenByUserId).fire(new AbstractReceiver<UserProxy>()
			{
				@Override
				public void onSuccess(UserProxy response)
				{
					setValues(toClone, completedCallback, orderInstrument, triggerInstrument, response);
				}
			});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, triggerInstrument, null);
		}
	}

	/**
	 * Fourth step: order pad data is loaded for the organisation of the copied order's account.
	 * The fill step needs it for brokerage, advice categories and natures of contact. When no
	 * organisation can be formed, null is passed on.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenByUser)
	{
		ClientAccount account = toClone.getAccount();
		ClientAccountId accountId = account != null ? account.getAccountId() : null;
		AccountSourceProxy accountSource = accountId != null ? toAccountSource(accountId.getAccountSource()) : null;
		String organisationCode = accountId != null ? accountId.getOrganisationCode() : null;
		OrganisationIdProxy organisationId = OrganisationIdProxy.Util.create(accountSource, organisationCode);

		if (organisationId != null)
		{
			orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>()
			{
				@Override
				public void onSuccess(OrderPadData response)
				{
					setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser, response);
				}
			});
		}
		else
		{
			setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser, null);
		}
	}

	/**
	 * Fifth step: fetches server defaults for the copied order's market, account, legs and side,
	 * configures the destination helper with them, and hands them on so brokerage can combine them
	 * with the copied leg brokerage.
	 */
	private void setValues(final ClientConditionalOrder toClone, final Runnable completedCallback,
			final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenByUser,
			final OrderPadData orderPadData)
	{
		ClientAccount account = toClone.getAccount();
		ClientAccountId accountId = account != null ? account.getAccountId() : null;

		ExchangeMarket paramsExchangeMarket = toClone.getParamsExchangeMarket();
		AccountIdProxy accountIdProxy = accountId != null ? toAccountId(accountId) : null;
		List<OrderLegProxy> legProxies = toLegs(toClone.getLegs());
		SideTypeProxy sideTypeProxy = toSide(toClone.getSide());

		orderPadContextProvider.get()
				.getDefaults(paramsExchangeMarket, accountIdProxy, legProxies, sideTypeProxy)
				.fire(new AbstractReceiver<OrderPadDefaultsProxy>()
				{
					@Override
					public void onSuccess(OrderPadDefaultsProxy response)
					{
						getView().getOrderDestinationHelper().configureDefaultValues(response);
						setValues(toClone, completedCallback, orderInstrument, triggerInstrument, takenByUser,
								orderPadData, response);
					}
				});
	}

	/**
	 * Null in gives null out. Otherwise each client leg becomes one proxy, in the same order.
	 */
	private List<OrderLegProxy> toLegs(List<ClientOrderLeg> legs)
	{
		if (legs == null)
		{
			return null;
		}

		List<OrderLegProxy> orderLegProxies = new ArrayList<OrderLegProxy>(legs.size());
		for (ClientOrderLeg leg : legs)
		{
			orderLegProxies.add(toLeg(leg));
		}
		return orderLegProxies;
	}

	/**
	 * Copies instrument id, ratio, side, position and price into a new leg proxy. The side and
	 * position mappers turn missing values into null.
	 */
	private OrderLegProxy toLeg(ClientOrderLeg leg)
	{
		OrderLegProxy proxy = EntityProxy.createProxy(OrderLegProxy.class);
		proxy.instrumentIdProperty().setValue(leg.getInstrumentId());
		proxy.ratioProperty().setValue(leg.getRatio());
		proxy.sideProperty().setValue(toSide(leg.getSide()));
		proxy.positionProperty().setValue(toPosition(leg.getPosition()));
		proxy.priceProperty().setValue(leg.getPrice());

		return proxy;
	}

    /**
     * Lenient mapping: null and any side other than buy or sell give null, not an exception.
     */
    private SideTypeProxy                 toSide(final Order.SideType value)
    {
        if (value == null)
        {
            return null;
        }

        switch (value)
        {
            case SELL:
                return SideTypeProxy.SELL;
            case BUY:
                return SideTypeProxy.BUY;
            default:
                return null;
        }
    }

    /**
     * Null and anything other than open or close give null.
     */
    private PositionTypeProxy toPosition(final ClientOrderLeg.PositionType position)
    {
        if (position == null)
        {
            return null;
        }
        switch (position)
        {
            case OPEN:
                return PositionTypeProxy.OPEN;
            case CLOSE:
                return PositionTypeProxy.CLOSE;
            default:
                return null;
        }
    }

    /**
     * Final step of the copy chain: writes the trigger, details, brokerage, advice, reference,
     * order and optional fields into the view. It keeps strategy, attributes and settlement
     * details in the presenter and its helpers, then runs the completion callback that starts the
     * pad.
     */
    private void setValues(final ClientConditionalOrder conditionalOrderBean, final Runnable completedCallback,
        final Instrument orderInstrument, final Instrument triggerInstrument, final UserProxy takenBy,
        final OrderPadData orderPadData, final OrderPadDefaultsProxy orderPadDefaultsProxy)
    {

        final ConditionalOrderView view = this.getView();

        // Trigger
        view.setTriggerInstrument(triggerInstrument);
        final ExchangeMarket exchangeMarket = conditionalOrderBean.exchangeMarketProperty().getValue();
        view.getTriggerExchangeMarket().setValue(exchangeMarket);

        final ConditionalOrderPriceTriggerType priceTriggerType = conditionalOrderBean.priceTriggerTypeProperty()
            .getValue();
        // A fixed trigger fills the first reference price and comparison controls. A trailing
        // trigger fills the second reference price combo with direction and offset. Any other
        // trigger type leaves both radios and their controls untouched.
        if (priceTriggerType == ConditionalOrderPriceTriggerType.FIXED)
        {
            view.getFixedPriceRadio().setSelected(true);
            view.getTrailingPriceRadio().setSelected(false);
            final ConditionalOrderReferencePriceType referencePriceType = conditionalOrderBean
                .referencePriceTypeProperty().getValue();
            view.getReferencePriceType1().setValue(referencePriceType);
            final ConditionalOrderComparisonType priceComparisonType = conditionalOrderBean
                .priceComparisonTypeProperty().getValue();
            view.getPriceComparisonType1().setValue(priceComparisonType);
            final BigDecimal referencePrice = conditionalOrderBean.referencePriceProperty().getValue();
            view.getReferencePrice().setText(FormatHelper.bigDecimalToString(referencePrice));

        }
        else if (priceTriggerType == ConditionalOrderPriceTriggerType.TRAILING)
        {
            view.getFixedPriceRadio().setSelected(false);
            view.getTrailingPriceRadio().setSelected(true);
            final ConditionalOrderReferencePriceType referencePriceType = conditionalOrderBean
                .referencePriceTypeProperty().getValue();
            view.getReferencePriceType2().setValue(referencePriceType);
            final ConditionalOrderTrailingDirectionType trailingDirectionType = conditionalOrderBean
                .trailingDirectionTypeProperty().getValue();
            view.getTrailingDirectionType().setValue(trailingDirectionType);
            final ConditionalOrderOffsetType offsetType = conditionalOrderBean.offsetTypeProperty().getValue();
            view.getOffsetType().setValue(offsetType);
            final BigDecimal offsetValue = conditionalOrderBean.offsetValueProperty().getValue();
            view.getOffsetValue().setText(FormatHelper.bigDecimalToString(offsetValue));
        }

        final ConditionalOrderComparisonType volumeComparisonType = conditionalOrderBean.volumeComparisonTypeProperty()
            .getValue();
        final BigDecimal referenceVolume = conditionalOrderBean.referenceVolumeProperty().getValue();
        // The volume box is ticked only when both the comparison and the volume are present. If
        // either is missing the box is cleared and the two controls are left as they are.
        if (volumeComparisonType == null || referenceVolume == null)
        {
            view.getReferenceVolumeCheckBox().setSelected(false);
        }
        else
        {
            view.getReferenceVolumeCheckBox().setSelected(true);
            view.getVolumeComparisonType().setValue(volumeComparisonType);
            view.getReferenceVolume().setText(FormatHelper.bigDecimalToString(referenceVolume));
        }

        // A stored start time is placed into a fresh calendar from TimeProviderAspect. A missing
        // one clears the picker, so no value from a previous order survives.
        final Date triggerStartTime = conditionalOrderBean.triggerStartTimeProperty().getValue();
        if (triggerStartTime != null)
        {
            // TimeProviderAspect is woven around this call and supplies a server-time calendar
            final Calendar triggerStartTimeCal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderPresenter$AjcClosure7(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
            triggerStartTimeCal.setTime(triggerStartTime);
            view.getTriggerStartTime().calendarProperty().setValue(triggerStartTimeCal);
        }
        else
        {
            view.getTriggerStartTime().calendarProperty().setValue(null);
        }

        final Date triggerStopTime = conditionalOrderBean.triggerStopTimeProperty().getValue();
        if (triggerStopTime != null)
        {
            // TimeProviderAspect is woven around this call and supplies a server-time calendar
            final Calendar triggerStopTimeCal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderPresenter$AjcClosure9(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
            triggerStopTimeCal.setTime(triggerStopTime);
            view.getTriggerStopTime().calendarProperty().setValue(triggerStopTimeCal);
        }
        else
        {
            view.getTriggerStopTime().calendarProperty().setValue(null);
        }

        // The expiry goes into the view as is, including null.
        final Date triggerExpiryTime = conditionalOrderBean.triggerExpiryTimestampProperty().getValue();
        view.getTriggerExpiryTimestamp().setDateValue(triggerExpiryTime);

        // Details
        final ClientAccount account = conditionalOrderBean.getAccount();
        // The copied account is rebuilt as a proxy and set into the view. Its account id is also
        // used below for brokerage.
        final AccountProxy accountProxy = account != null ? this.toAccountProxy(account) : null;
        view.setAccount(accountProxy);
        view.setTakenBy(takenBy);
        view.getPlacer().setText(conditionalOrderBean.placerProperty().getValue());

        // Brokerage
        brokerageHelper.configureData(orderPadData);
        final List<ClientOrderLegBrokerage> legBrokerages = conditionalOrderBean.getLegBrokerages();
        if (!legBrokerages.isEmpty())
        {
            final ClientOrderLegBrokerage legBrokerage = legBrokerages.get(0);
            final OrderPadDefaultsProxy newOrderPadDefaultsProxy = this.toOrderPadDefaults(legBrokerage,
                orderPadDefaultsProxy);
            brokerageHelper.updateBrokerage(newOrderPadDefaultsProxy,
                accountProxy != null ? accountProxy.getAccountId() : null);
        }

        // The advice helper gets order pad data before editAdvice, because toAdvice looks up
        // categories and natures of contact in that same data.
        adviceHelper.configureData(orderPadData);
        final ClientAdvice orderInstructionAdvice = conditionalOrderBean.getOrderInstructionAdvice();
        if (orderInstructionAdvice != null)
        {
            final AdviceBeanProxy advice = this.toAdvice(orderInstructionAdvice, orderPadData);
            adviceHelper.editAdvice(advice);
        }
        // Reference
        view.getPlacedDateTime().setDateValue(
            conditionalOrderBean.placedTimestampProperty().getValue());
        view.getOpInstruction().setText(conditionalOrderBean.opInstructionProperty().getValue());
        view.getSrn().setText(conditionalOrderBean.srnProperty().getValue());
        view.getCnoteComment().setText(conditionalOrderBean.cnoteCommentProperty().getValue());
        view.getBoInstruction().setText(conditionalOrderBean.boInstructionProperty().getValue());
        view.getOrderMethod().setValue(
            this.toOrderMethod(conditionalOrderBean.orderMethodProperty().getValue()));
        view.getRegulatoryWidget().setRegulatoryData(conditionalOrderBean.getRegulatoryData());

        // Order
        final Order.SideType side = conditionalOrderBean.getSide();
        // Only buy and sell tick a side box. A null side leaves both boxes as they are.
        if (side != null)
        {
            switch (side)
            {
                case BUY:
                    view.getBuyCheck().setSelected(true);
                    break;
                case SELL:
                    view.getSellCheck().setSelected(true);
                    break;
            }
        }
        view.getOrderOperation().setValue(conditionalOrderBean.getOrderStyle());
        view.setInstrument(orderInstrument);
        // The destination and order type are set with the order instrument and the copied market,
        // currency and validity, after the instrument itself so they refer to it.
        view.setDestinationAndOrderType(orderInstrument,
            conditionalOrderBean.getParamsExchangeMarket(), conditionalOrderBean.getParamsCurrencyCode(),
            this.toDestinationProxy(conditionalOrderBean.getDestination()),
            this.toClientOrderType(conditionalOrderBean.getOrderTypeParams()),
            conditionalOrderBean.getTimeValidityType()
                );
        view.getUnits().setText(FormatHelper.bigDecimalToString(conditionalOrderBean.getUnits()));
        // Without short sell permission the short sell text is set to null, so the quantity is
        // dropped from the copy.
        view.getShortSellQuantity().setText(
            this.canExecuteShortSells ? FormatHelper.bigDecimalToString(conditionalOrderBean
                .getShortSellQuantity()) : null);
        view.getPrice().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getPrice()));
        view.getExpiryDate().dateValueProperty().set(conditionalOrderBean.getExpiryDate());
        // The copied bulk flag stays only with bulk order permission.
        view.getBulkOrder().setSelected(this.canExecuteBulkOrders && conditionalOrderBean.getBulkOrder());

        // Optional fields
        view.getDisplayedUnits().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getDisplayedQuantity()));
        view.getUndisclosed().setSelected(conditionalOrderBean.getUndisclosed());
        view.getMinimumExecutionQuantity().setText(
            FormatHelper.bigDecimalToString(conditionalOrderBean.getMinimumExecutionQuantity()));
        view.getSingleFillMinimumQuantity().setSelected(conditionalOrderBean.getSingleFillMinimumQuantity());
        view.getPreferenceOnly().setSelected(conditionalOrderBean.getPreferenceOnly());
        view.getCrossReference().setText(conditionalOrderBean.getClientReference());

        // Strategy
        this.strategyType = this.toStrategyType(conditionalOrderBean.getStrategyType());

        // Attributes
        this.attributeValues = this.toAttributes(conditionalOrderBean.getInstructionAttributeValueBeans());

        // Order Settlement Details
        this.settlementHelper.setOrderRegistrationDetails(conditionalOrderBean.getOrderSettlementDetails());

        if (completedCallback != null)
        {
            completedCallback.run();
        }
    }

    /**
     * Builds an advice proxy from the copied advice. Category and nature of contact ids are
     * matched against the loaded order pad data, and an id with no match leaves that reference
     * null.
     */
    private AdviceBeanProxy toAdvice(final ClientAdvice clientAdvice, final OrderPadData orderPadData)
    {
        NatureOfContactProxy natureOfContact = null;
        final Integer natureOfContactId = clientAdvice.getNatureOfContactId();
        if (natureOfContactId != null)
        {
            for (final NatureOfContactProxy contact: orderPadData.getNaturesOfContact())
            {
                if (contact.idProperty().getValue().equals(natureOfContactId))
                {
                    natureOfContact = contact;
                    break;
                }
            }
        }
        final AdviceBeanProxy advice = EntityProxy.createProxy(AdviceBeanProxy.class);
        advice.personalAdviceUsagesProperty().setValue(
            this.toPersonalAdviceUsages(clientAdvice.getPersonalAdviceUsages(), orderPadData));
        advice.generalAdviceUsagesProperty().setValue(
            this.toGeneralAdviceUsages(clientAdvice.getGeneralAdviceUsages(), orderPadData));
        advice.disclosureUsagesProperty().setValue(
            this.toDisclosureUsages(clientAdvice.getDisclosureUsages(), orderPadData));
        advice.personalAdviceCommentsProperty().setValue(clientAdvice.getPersonalAdviceComments());
        advice.generalAdviceCommentsProperty().setValue(clientAdvice.getGeneralAdviceComments());
        advice.noAdviceGivenProperty().setValue(clientAdvice.getNoAdviceGiven());
        advice.bestInterestProperty().setValue(clientAdvice.getBestInterest());
        advice.circumstancesChangedProperty().setValue(clientAdvice.getCircumstancesChanged());
        advice.natureOfContactProperty().setValue(natureOfContact);
        advice.contactInitiatedByProperty().setValue(this.toContactInitiatedBy(clientAdvice.getContactInitiatedBy()));
        advice.durationProperty().setValue(clientAdvice.getDuration());
        advice.adviceTimestampProperty().setValue(clientAdvice.getAdviceTimestamp());
        advice.contactProperty().setValue(clientAdvice.getContact());
        return advice;
    }

    /**
     * Maps each copied usage in order and wraps the result in an observable list for the advice
     * proxy property. The general and disclosure variants below work the same way.
     */
    private ObservableList<PersonalAdviceUsageProxy> toPersonalAdviceUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<PersonalAdviceUsageProxy> personalAdviceUsages = new ArrayList<PersonalAdviceUsageProxy>(value.size());
        for (final ClientAdviceUsage entry: value)
        {
            personalAdviceUsages.add(this.toPersonalAdviceUsage(entry, orderPadData));
        }
        return FXCollections.observableList(personalAdviceUsages);
    }

    /**
     * Finds the personal advice category whose id equals the usage's category id. The first match
     * wins, and with no match the usage gets a null category.
     */
    private PersonalAdviceUsageProxy toPersonalAdviceUsage(final ClientAdviceUsage value,
        final OrderPadData orderPadData)
    {
        PersonalAdviceCategoryProxy adviceCategory = null;
        final Integer adviceCategoryId = value.getAdviceCategoryId();
        for (final PersonalAdviceCategoryProxy category: orderPadData.getPersonalAdviceCategories())
        {
            if (category.idProperty().getValue().equals(adviceCategoryId))
            {
                adviceCategory = category;
                break;
            }
        }
        final PersonalAdviceUsageProxy usage = EntityProxy.createProxy(PersonalAdviceUsageProxy.class);
        usage.adviceCategoryProperty().setValue(adviceCategory);
        return usage;
    }

    private ObservableList<GeneralAdviceUsageProxy> toGeneralAdviceUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<GeneralAdviceUsageProxy> generalAdviceUsages = new ArrayList<GeneralAdviceUsageProxy>(value.size());
        for (final ClientAdviceUsage entry: value)
        {
            generalAdviceUsages.add(this.toGeneralAdviceUsage(entry, orderPadData));
        }
        return FXCollections.observableList(generalAdviceUsages);
    }

    /**
     * Same lookup as the personal variant, over the general advice categories.
     */
    private GeneralAdviceUsageProxy toGeneralAdviceUsage(final ClientAdviceUsage value,
        final OrderPadData orderPadData)
    {
        GeneralAdviceCategoryProxy adviceCategory = null;
        final Integer adviceCategoryId = value.getAdviceCategoryId();
        for (final GeneralAdviceCategoryProxy category: orderPadData.getGeneralAdviceCategories())
        {
            if (category.idProperty().getValue().equals(adviceCategoryId))
            {
                adviceCategory = category;
                break;
            }
        }
        final GeneralAdviceUsageProxy usage = EntityProxy.createProxy(GeneralAdviceUsageProxy.class);
        usage.adviceCategoryProperty().setValue(adviceCategory);
        return usage;
    }

    private ObservableList<DisclosureUsageProxy> toDisclosureUsages(final List<ClientAdviceUsage> value,
        final OrderPadData orderPadData)
    {
        final List<DisclosureUsageProxy> disclosureUsages = new ArrayList<DisclosureUsageProxy>(value.size());
        for (final ClientAdviceUsage usage: value)
        {
            disclosureUsages.add(this.toDisclosureUsage(usage, orderPadData));
        }
        return FXCollections.observableList(disclosureUsages);
    }

    /**
     * Matches the disclosure category by id like the other usages and also copies the usage's
     * comments, which only disclosure usages carry.
     */
    private DisclosureUsageProxy toDisclosureUsage(final ClientAdviceUsage adviceUsage, final OrderPadData data) {
        final Integer adviceCategoryId = adviceUsage.getAdviceCategoryId();
        DisclosureCategoryProxy selected = null;
        for (DisclosureCategoryProxy p : data.getDisclosureCategories()) {
            if (p.idProperty().getValue().equals(adviceCategoryId)) {
                selected = p;
                break;
            }
        }

        DisclosureUsageProxy proxy = EntityProxy.createProxy(DisclosureUsageProxy.class);
        proxy.adviceCategoryProperty().setValue(selected);
        proxy.commentsProperty().setValue(adviceUsage.getComments());
        return proxy;
    }

    /**
     * Null and any value other than adviser or client give null.
     */
    private ContactInitiatedByTypeProxy toContactInitiatedBy(final ClientAdvice.ContactInitiatedByType contactInitiatedBy) {
        if (contactInitiatedBy == null) {
            return null;
        }

        switch (contactInitiatedBy) {
            case ADVISER:
                return ContactInitiatedByTypeProxy.ADVISER;
            case CLIENT:
                return ContactInitiatedByTypeProxy.CLIENT;
            default:
                return null;
        }
    }

    /**
     * Merges two sources into a new defaults proxy: the code, value, class, tax, stamp duty,
     * minimum and admin fee come from the copied leg brokerage, while scale, percentage, scale
     * type and option come from the server defaults.
     */
    private OrderPadDefaultsProxy toOrderPadDefaults(final ClientOrderLegBrokerage orderBrokerage, final OrderPadDefaultsProxy orderPadDefaults) {
        final OrderPadDefaultsProxy proxy = EntityProxy.createProxy(OrderPadDefaultsProxy.class);

        proxy.minimumBrokerageProperty().setValue(orderBrokerage.getMinimumBrokerage());
        proxy.brokerageValueProperty().setValue(orderBrokerage.getBrokerageValue());
        proxy.adminFeeCodeProperty().setValue(orderBrokerage.getAdminFeeCode());
        proxy.brokerageCodeProperty().setValue(orderBrokerage.getBrokerageCode());
        proxy.brokerageClassProperty().setValue(orderBrokerage.getBrokerageClass());
        proxy.gstTypeProperty().setValue(orderBrokerage.getGstType());
        proxy.stampDutyTypeProperty().setValue(orderBrokerage.getStampDutyType());
        proxy.supportsScaleProperty().setValue(orderPadDefaults.supportsScaleProperty().getValue());
        proxy.supportsPercentageProperty().setValue(orderPadDefaults.supportsPercentageProperty().getValue());
        proxy.brokerageScaleTypeProperty().setValue(orderPadDefaults.brokerageScaleTypeProperty().getValue());
        proxy.optionProperty().setValue(orderPadDefaults.optionProperty().getValue());

        return proxy;
    }

    /**
     * Reverses mapOrderMethod for the same five methods. Null gives null, and any other constant
     * throws.
     */
    private OrderMethodTypeProxy toOrderMethod(final ClientConditionalOrder.OrderMethodType orderMethodType) {
        if (orderMethodType == null) {
            return null;
        }

        switch (orderMethodType) {
            case EMAIL:
                return OrderMethodTypeProxy.EMAIL;
            case FAX:
                return OrderMethodTypeProxy.FAX;
            case MAIL:
                return OrderMethodTypeProxy.MAIL;
            case MEETING:
                return OrderMethodTypeProxy.MEETING;
            case PHONE:
                return OrderMethodTypeProxy.PHONE;
            default:
                throw new IllegalArgumentException(String.valueOf(orderMethodType));
        }
    }

    /**
     * Converts each copied attribute in order. The result is the list buildParams sends when the
     * destination supports algos.
     */
    private List<AttributeValueBeanProxy> toAttributes(final List<ClientAttributeValue> attributeValueBeans) {
        final List<AttributeValueBeanProxy> list = new ArrayList<AttributeValueBeanProxy>(attributeValueBeans.size());
        for (ClientAttributeValue attributeValueBean : attributeValueBeans) {
            list.add(toAttributeValue(attributeValueBean));
        }

        return list;
    }

    /**
     * The key name is turned back into a key constant with valueOf, which throws
     * IllegalArgumentException for a name that no constant has. Value fields are set only when
     * present, as in mapAttribute.
     */
    private AttributeValueBeanProxy toAttributeValue(final ClientAttributeValue attributeValueBean) {
        final AttributeValueBeanProxy proxy = EntityProxy.createProxy(AttributeValueBeanProxy.class);

        final String keyName = attributeValueBean.getAttributeKeyName();
        if(keyName != null) {
            proxy.attributeKeyProperty().setValue(AttributeKeyProxy.valueOf(keyName));
        }
        final Boolean booleanValue = attributeValueBean.getBooleanValue();
        if (booleanValue != null) {
            proxy.booleanValueProperty().setValue(booleanValue);
        }
        final BigDecimal numberValue = attributeValueBean.getNumberValue();
        if (numberValue != null) {
            proxy.numberValueProperty().setValue(numberValue);
        }
        final String stringValue = attributeValueBean.getStringValue();
        if (stringValue != null) {
            proxy.stringValueProperty().setValue(stringValue);
        }
        final Date timestampValue = attributeValueBean.getTimestampValue();
        if (timestampValue != null) {
            proxy.timestampValueProperty().setValue(timestampValue);
        }

        return proxy;
    }

    /**
     * Null gives null, which makes buildParams fall back to the destination default. The one known
     * strategy maps across, and anything else throws.
     */
    private StrategyTypeProxy toStrategyType(final ClientConditionalOrder.OrderStrategyType orderStrategy) {
        if (orderStrategy == null) {
            return null;
        }

        switch (orderStrategy) {
            case INSTINET_VWAP:
                return StrategyTypeProxy.INSTINET_VWAP;
            default:
                throw new IllegalArgumentException(String.valueOf(orderStrategy));
        }
    }

    /**
     * Reverses mapOrderDestination for the same six destinations. Null gives null, and any other
     * constant throws.
     */
    private OrderDestinationTypeProxy toDestinationProxy(final ClientConditionalOrder.OrderDestinationType destination) {
        if (destination == null) {
            return null;
        }

        switch (destination) {
            case INSTINET:
                return OrderDestinationTypeProxy.INSTINET;
            case SOR:
                return OrderDestinationTypeProxy.SOR;
            case UBS:
                return OrderDestinationTypeProxy.UBS;
            case IRESS44:
                return OrderDestinationTypeProxy.IRESS44;
            case FIX_SERVICE:
                return OrderDestinationTypeProxy.FIX_SERVICE;
            case VELOCITY_TRADE:
                return OrderDestinationTypeProxy.VELOCITY_TRADE;
            default:
                throw new IllegalArgumentException(String.valueOf(destination));
        }
    }

    /**
     * Rebuilds an account proxy from the copied account's id, account type, adviser, branch and
     * name. Each id part goes through its own converter, which returns null for a missing part.
     */
    private AccountProxy toAccountProxy(final ClientAccount clientAccount) {
        final AccountProxy proxy = EntityProxy.createProxy(AccountProxy.class);

        final ClientAccountId clientAccountId = clientAccount.getAccountId();
        final AccountIdProxy accountIdProxy = toAccountId(clientAccountId);
        proxy.accountIdProperty().setValue(accountIdProxy);

        final ClientAccountTypeId clientAccountTypeId = clientAccount.getAccountTypeId();
        final AccountTypeIdProxy accountTypeIdProxy = toAccountTypeId(clientAccountTypeId);
        proxy.accountTypeIdProperty().setValue(accountTypeIdProxy);

        final ClientAdviserCodeId clientAdviserCodeId = clientAccount.getAdviserCodeId();
        final AdviserCodeIdProxy adviserCodeIdProxy = toAdviserCodeId(clientAdviserCodeId);
        proxy.adviserCodeIdProperty().setValue(adviserCodeIdProxy);

        final ClientBranchId clientBranchId = clientAccount.getBranchId();
        final BranchIdProxy branchIdProxy = toBranchId(clientBranchId);
        proxy.branchIdProperty().setValue(branchIdProxy);

        final String accountName = clientAccount.getAccountName();
        proxy.accountNameProperty().setValue(accountName);

        return proxy;
    }

    /**
     * Null in gives null out. Otherwise the organisation code and branch code are copied.
     */
    private BranchIdProxy toBranchId(final ClientBranchId clientBranchId) {
        if (clientBranchId == null) {
            return null;
        }

        final BranchIdProxy proxy = EntityProxy.createProxy(BranchIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientBranchId.getOrganisationCode());
        proxy.branchCodeProperty().setValue(clientBranchId.getBranchCode());
        return proxy;
    }

    /**
     * Null gives null. Otherwise the organisation code and adviser code are copied.
     */
    private AdviserCodeIdProxy toAdviserCodeId(final ClientAdviserCodeId clientAdviserCodeId) {
        if (clientAdviserCodeId == null) {
            return null;
        }

        final AdviserCodeIdProxy proxy = EntityProxy.createProxy(AdviserCodeIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientAdviserCodeId.getOrganisationCode());
        proxy.adviserCodeProperty().setValue(clientAdviserCodeId.getAdviserCode());
        return proxy;
    }

    /**
     * Null gives null. Otherwise the organisation code and account type are copied.
     */
    private AccountTypeIdProxy toAccountTypeId(final ClientAccountTypeId clientAccountTypeId) {
        if (clientAccountTypeId == null) {
            return null;
        }

        final AccountTypeIdProxy proxy = EntityProxy.createProxy(AccountTypeIdProxy.class);
        proxy.organisationCodeProperty().setValue(clientAccountTypeId.getOrganisationCode());
        proxy.accountTypeProperty().setValue(clientAccountTypeId.getAccountType());
        return proxy;
    }

    /**
     * Null gives null. The account source is set only when present, while organisation code and
     * account number are always copied.
     */
    private AccountIdProxy toAccountId(final ClientAccountId clientAccountId) {
        if (clientAccountId == null) {
            return null;
        }

        final AccountIdProxy proxy = EntityProxy.createProxy(AccountIdProxy.class);
        if (clientAccountId.getAccountSource() != null) {
            proxy.accountSourceProperty().setValue(toAccountSource(clientAccountId.getAccountSource()));
        }
        proxy.organisationCodeProperty().setValue(clientAccountId.getOrganisationCode());
        proxy.accountNumberProperty().setValue(clientAccountId.getAccountNumber());
        return proxy;
    }

    /**
     * Seven sources map by name to their proxy constants, mirroring mapAccountSource. Any other
     * constant throws.
     */
    private AccountSourceProxy toAccountSource(final ClientAccountId.AccountSource accountSource) {
        switch (accountSource) {
            case BROKER:
                return AccountSourceProxy.BROKER;
            case DCA:
                return AccountSourceProxy.DCA;
            case GENERIC:
                return AccountSourceProxy.GENERIC;
            case PIMS_DCA:
                return AccountSourceProxy.PIMS_DCA;
            case PIMS_SHARES:
                return AccountSourceProxy.PIMS_SHARES;
            case SHARES:
                return AccountSourceProxy.SHARES;
            case SUMMIT:
                return AccountSourceProxy.SUMMIT;
            default:
                throw new IllegalArgumentException(String.valueOf(accountSource));
        }
    }

    /**
     * Legs always come from the view's selected order instrument, so defaults, brokerage estimates
     * and the built message all use the same single leg.
     */
    private List<OrderLegProxy> getLegs(final SideTypeProxy side) {
        return asInstrumentLegs(side, getView().getInstrument());
    }

    /**
     * No instrument gives an empty immutable list. Otherwise it gives one immutable leg built from
     * the instrument's id, listing exchange, security code and the given side.
     */
    private List<OrderLegProxy> asInstrumentLegs(final SideTypeProxy side, final InstrumentSearchResultProxy instrument) {
        if (instrument == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(MarketData.buildLeg(
                InstrumentId.forId(instrument.getInstrumentId()),
                instrument.getListingExchange(),
                instrument.getSecurityCode(),
                side,
                null,
                1,
                null));
    }

    /**
     * Reports the short sell permission read at construction.
     */
    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * Moving to a destination without algo support empties the attribute values. The strategy is
     * kept, but buildParams still sends nothing for such a destination.
     */
    public void onDestinationChanged(final OrderDestinationTypeProxy destination) {
        // algorithm parameters only apply to destinations that support algos
        if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
            attributeValues = Collections.emptyList();
        }
    }

    /**
     * Opens the algorithm parameters dialog for the selected destination, seeded with the current
     * strategy and attributes. A save replaces both fields, which the next build then sends.
     */
    public void showDestinationParameters() {
        OrderDestinationTypeProxy orderDestination = getView().getOrderDestination().getSelectionModel().getSelectedItem();
        presenterFactory.getAlgorithmParametersPresenter(orderDestination,
                true,
                strategyType,
                attributeValues,
                new AlgorithmParametersPresenter.OnSaveCallback() {
            @Override
            public void onSave(final StrategyTypeProxy strategy,
                               final List<AttributeValueBeanProxy> valueBeans) {

                ConditionalOrderPresenter.this.strategyType = strategy;
                ConditionalOrderPresenter.this.attributeValues = valueBeans;
            }
        }).start(getView().asNode());
    }

    /**
     * Clears the view and the defaults helper's state together.
     */
    public void onClear() {
        getView().clear();

        defaultsHelper.clear();
    }

    public void initFocus() {
        getView().initFocus();
    }

    /**
     * The plain clock reads that TimeProviderAspect proceeds to through this presenter's closures.
     */
    static final Date init$_aroundBody0(ConditionalOrderPresenter presenter, JoinPoint joinPoint) {
        return new Date();
    }

    /**
     * Returns an unadjusted Calendar.getInstance() for the current time in the default time zone
     * and locale. The three bodies below return the same.
     */
    static final Calendar getInstance_aroundBody2(ConditionalOrderPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    static final Calendar getInstance_aroundBody4(ConditionalOrderPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    static final Calendar getInstance_aroundBody6(ConditionalOrderPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    static final Calendar getInstance_aroundBody8(ConditionalOrderPresenter presenter, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }
}
