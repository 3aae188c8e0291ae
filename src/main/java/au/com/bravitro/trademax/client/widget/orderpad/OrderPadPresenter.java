/*
 * Runs the non-modal "Create Order" dialog. It ties the order pad view to a set of helpers (order,
 * advice, settlement, compliance, brokerage, defaults and market info), keeps one live instrument
 * subscription, and turns the form into a CreateOrderParametersProxy that it sends to the trading
 * context. Every start overload first calls startOrderPad. The clone and parameter overloads then
 * fill the form once instrument data arrives, which can mean first finding the instrument by its
 * code. State kept between calls includes the stopped flag that blocks late subscriptions, the
 * repeat mode from the last successful placement, the algorithm strategy and attribute values, and
 * the organisation whose order pad data was last loaded.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AttributeValuesHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.BrokerageHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.DefaultsHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.InstrumentSearchResultToInstrumentIdBinding;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class OrderPadPresenter extends AbstractDialogFXPresenter<OrderPadView>
{
    /**
     * Contexts are held as providers and resolved with get() at each server call, not kept as
     * instances.
     */
    private final Provider<AdviserTradingContext> tradingContextProvider;
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final PresenterFactory presenterFactory;
    private final TradingResultHelper tradingResultHelper;
    private final OrderPadCache orderPadCache;
    private final AppContext appContext;
    /**
     * One subscription wrapper serves the instrument-change, initial-values and clone flows. New
     * subscriptions go through doSafeSubscribe, and unsubscribe() cancels whatever the wrapper
     * holds.
     */
    private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final ComplianceHelper complianceHelper;
    private final BrokerageHelper brokerageHelper;
    private final MarketInfoHelper marketInfoHelper;
    /**
     * Both permission flags are read once from the Shiro subject in the constructor, so a
     * permission change while the dialog is open is not seen. They gate the view controls, the
     * bulk flag sent by placeOrder and the cloned short-sell and bulk values.
     */
    private final boolean canExecuteBulkOrders;
    private final boolean canExecuteShortSells;
    /**
     * Union of the listing exchanges of every permitted exchange market. It limits which
     * instruments the instrument search returns.
     */
    private final Set<Exchange> listingExchangesForSearch;

    /**
     * Algorithm attribute values, set by the parameters dialog, by a clone, or emptied when the
     * destination loses algo support. placeOrder sends them only for destinations that support
     * algos.
     */
    private List<AttributeValueBeanProxy> attributeValueBeans;
    /**
     * Chosen algorithm strategy. Null means placeOrder falls back to the destination's default
     * strategy.
     */
    private StrategyTypeProxy strategyType;


    /**
     * Time the order pad was started. placeOrder passes it to the advice helper when it builds the
     * order advice.
     */
    private Date startTime;
    /**
     * Set by onStop. Subscription requests from async callbacks that arrive after the dialog
     * closed are then dropped.
     */
    private boolean stopped = false;
    /**
     * Repeat mode from the most recent successful placement. It is null after a plain placement or
     * onClear. updateDefaultValues overwrites brokerage only while this is null or REPEAT_BOOKING.
     */
    private RepeatType repeatType = null;
    /**
     * Organisation whose OrderPadData was last requested. configureData compares against it so the
     * data is reloaded only when the organisation changes.
     */
    private OrganisationIdProxy organisationCodeForDependentData;

    /**
     * Manages the defaults for the account box, regulatory data, cross reference and placer text.
     * It is cleared on repeat and clear, and disposed in onStop.
     */
    private final DefaultsHelper defaultsHelper;

    /**
     * Chooses which form fields view.clearFieldsForRepeat resets after a successful placement that
     * keeps the dialog open. REPEAT_ACCOUNT resets only the security code and side, so the same
     * account can order another instrument. REPEAT_BOOKING resets account, brokerage and time but
     * keeps instrument and side. REPEAT_INSTO resets only account and brokerage. The placer and
     * taker flags are false in all three constants.
     */
    enum RepeatType
    {
        REPEAT_ACCOUNT(false, false, false, false, false, true, true),
        REPEAT_BOOKING(true, true, false, false, true, false, false),
        REPEAT_INSTO(true, true, false, false, false, false, false);

        /**
         * The flags are positional constructor booleans in this exact order. Swapping two
         * arguments in a constant would silently swap their meanings.
         */
        final boolean resetAccount, resetBrokerage, resetPlacer, resetTaker, resetTime, resetSecurityCode, resetSide;
        
        RepeatType(boolean resetAccount, boolean resetBrokerage, boolean resetPlacer, boolean resetTaker,
                   boolean resetTime, boolean resetSecurityCode, boolean resetSide)
        {
            this.resetAccount = resetAccount;
            this.resetBrokerage = resetBrokerage;
            this.resetPlacer = resetPlacer;
            this.resetTaker = resetTaker;
            this.resetTime = resetTime;
            this.resetSecurityCode = resetSecurityCode;
            this.resetSide = resetSide;
        }

        public boolean isResetAccount()
        {
            return resetAccount;
        }

        public boolean isResetBrokerage()
        {
            return resetBrokerage;
        }

        public boolean isResetPlacer()
        {
            return resetPlacer;
        }

        public boolean isResetTaker()
        {
            return resetTaker;
        }

        public boolean isResetTime()
        {
            return resetTime;
        }

        public boolean isResetSecurityCode()
        {
            return resetSecurityCode;
        }

        public boolean isResetSide()
        {
            return resetSide;
        }
    }

    /**
     * The helpers are bound to view widgets here, so the view must already expose those widgets.
     * The permitted exchange markets are read synchronously through
     * permittedOrderTypesCache.getData() while the search exchange set is built.
     */
    @Inject
    public OrderPadPresenter(OrderPadView view,
                             SceneFactory sceneFactory,
                             Provider<AdviserTradingContext> tradingContextProvider,
                             Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                             Provider<OrderPadContext> orderPadContextProvider,
                             Provider<ClientContext> clientContextProvider,
                             PresenterFactory presenterFactory,
                             TradingResultHelper tradingResultHelper,
                             OrderPadCache orderPadCache,
                             MessageBox messageBox, AppContext appContext,
                             InstrumentSubscriptionManager instrumentSubscriptionManager,
                             PermittedOrderTypesCache permittedOrderTypesCache,
                             MarketInfoHelperFactory marketInfoHelperFactory,
                             ClientSettings clientSettings)
    {
        super(view, sceneFactory);

        this.tradingContextProvider = tradingContextProvider;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.orderPadContextProvider = orderPadContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.presenterFactory = presenterFactory;
        this.tradingResultHelper = tradingResultHelper;
        this.orderPadCache = orderPadCache;
        this.appContext = appContext;
        // The wrapper is created here around the shared manager. Every later subscribe and
        // unsubscribe call goes through it.
        instrumentSubscription = new SubscriptionWrapper<InstrumentId, Instrument>(instrumentSubscriptionManager);

        orderHelper = new OrderHelper(view, orderPadContextProvider);
        adviceHelper = new AdviceHelper(view.getAdviceWidget(), true);
        settlementHelper = new SettlementHelper(view.getSettlementWidget());
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        brokerageHelper = new BrokerageHelper(view, messageBox, clientSettings);
        marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());

        // Brokerage display setup runs once, before any account or instrument is chosen.
        getView().configureBrokerage();

        canExecuteBulkOrders = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
        getView().setBulkOrderEnabled(canExecuteBulkOrders);

        canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);

        // Starts from an empty EnumSet. An exchange listed by several permitted markets is stored
        // only once.
        listingExchangesForSearch = EnumSet.noneOf(Exchange.class);
        for (ExchangeMarket exchangeMarket : permittedOrderTypesCache.getData().getPermittedExchangeMarkets())
        {
            listingExchangesForSearch.addAll(exchangeMarket.getMatchingListingExchanges());
        }

        // Starts with no algorithm attribute values and no explicit strategy, so a first algo
        // order uses the destination's default strategy.
        attributeValueBeans = Collections.emptyList();
        strategyType = null;

        // The defaults helper is built last and observes the account box, regulatory data, cross
        // reference and placer text properties of the view.
        defaultsHelper = new DefaultsHelper(orderPadContextProvider,
                                            getView().asNode(),
                                            getView().getAccountSuggestBox(),
                                            getView().getRegulatoryWidget().regulatoryDataProperty(),
                                            getView().getCrossReference().textProperty(),
                                            getView().getPlacer().textProperty());
    }

    @Override
    protected void configureDialogStage(Stage stage)
    {
        // Fixed title and a non-resizable dialog stage.
        stage.setTitle("Create Order");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow()
    {
        // Focus is set only once the view is showing.
        getView().initFocus();
    }

    @Span
    @Override
    public void start(Node parent)
    {
        // Opens an empty pad. No prefill follows.
        startOrderPad(parent);
    }

    /**
     * Opens the pad, then clones an existing order. The form is filled asynchronously once the
     * subscription to the order's first-leg instrument delivers data.
     */
    @Span
    public void start(Order orderToClone, Node parent)
    {
        startOrderPad(parent);
        setValuesForClone(orderToClone);
    }

    /**
     * Opens the pad, then prefills it from the given parameters, possibly after an instrument
     * lookup.
     */
    @Span
    public void start(OrderPadParameters parameters, Node parent)
    {
        startOrderPad(parent);
        setInitialValues(parameters);
    }

    /**
     * Shared setup for every start overload. Order pad data is first loaded for the user's own
     * organisation and reloaded later if an account from another organisation is chosen. Market
     * info is bound to the selected instrument, exchange market and currency code.
     */
    @Span
    private void startOrderPad(Node parent)
    {
        super.start(parent);
        configureSearches();
        configureData(appContext.getUserOrganisationId());
        marketInfoHelper.configureMarketInfo(
                new InstrumentSearchResultToInstrumentIdBinding(getView().selectedInstrumentProperty()),
                getView().getExchangeMarket().valueProperty(),
                getView().getCurrencyCode().valueProperty());
        // shifted to server time by TimeProviderAspect
        startTime = new Date();
    }

    /**
     * Marks the presenter stopped, tears down the market info, brokerage and destination helpers
     * and the view, cancels the instrument subscription and disposes the defaults helper.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopped = true;
        marketInfoHelper.destroy();
        brokerageHelper.destroy();
        getView().getOrderDestinationHelper().destroy();
        getView().cleanup();
        unsubscribe();
        defaultsHelper.dispose();
    }

    private void unsubscribe()
    {
        instrumentSubscription.unsubscribe();
    }

    private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber)
    {
        // Does nothing after onStop. Callbacks from lookups started earlier can still arrive after
        // the dialog closes.
        if (!stopped)
        {
            instrumentSubscription.subscribe(instrumentId, subscriber);
        }
    }

    @Override
    protected Modality getDialogStageModality()
    {
        // Non-modal, so other windows stay usable while the order pad is open.
        return Modality.NONE;
    }

    @Override
    protected boolean isPseudoSingleton()
    {
        return true;
    }

    /**
     * Cancels the previous subscription and clears the price spinner's instrument before
     * subscribing. Until the new data arrives the spinner holds no instrument. When
     * updateSuggestBox is false the view's instrument is left untouched and only the spinner and
     * destination helper are updated.
     */
    public void onInstrumentChanged(final InstrumentId instrumentId, final boolean updateSuggestBox)
    {
        unsubscribe();
        getView().getPriceSpinner().setInstrument(null);
        if (instrumentId != null)
        {
            doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>()
            {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument data)
                {
                    if (updateSuggestBox)
                    {
                        getView().setInstrument(data);
                    }
                    getView().getPriceSpinner().setInstrument(data);
                    getView().getOrderDestinationHelper().onInstrumentChanged(data);
                }
            });
        }
        else
        {
            // No instrument: the destination helper is told right away, with no subscription made.
            getView().getOrderDestinationHelper().onInstrumentChanged(null);
        }
    }

    public void configureInstrumentDetails(InstrumentSearchResultProxy newValue)
    {
        // Both overloads only delegate to the order helper, one for a search result and one for
        // subscribed instrument data.
        orderHelper.configureInstrumentDetails(newValue);
    }

    public void configureInstrumentDetails(Instrument instrument)
    {
        orderHelper.configureInstrumentDetails(instrument);
    }

    /**
     * Besides account details, this switches organisation-dependent data. A null account falls
     * back to the user's organisation. For example, choosing an account from organisation B while
     * the user belongs to A loads B's data, and clearing the account triggers a reload for A.
     */
    public void configureAccountDetails(AccountProxy account)
    {
        orderHelper.configureAccountDetails(account);
        OrganisationIdProxy organisationId = (account != null)
            ? account.getAccountId().getOrganisationId() : appContext.getUserOrganisationId();
        configureData(organisationId);
    }

    /**
     * Returns at once, before the buttons are disabled, if the advice widget is invalid. The
     * buttons stay disabled until the trading result helper runs the finally handler or the
     * request fails.
     */
    public void placeOrder(final RepeatType repeatType)
    {
        if (!adviceHelper.isValid())
        {
            return;
        }

        final OrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();

        buttonState.disable();

        // Handed to the trading result helper. The onFailure path below restores the buttons
        // itself because that helper is not called on failure.
        Runnable finallyHandler = new Runnable() {
            @Override
            public void run()
            {
                buttonState.restore();
            }
        };

        // On success the repeat mode is stored for later default lookups. A null mode closes the
        // dialog. Otherwise the fields named by the mode are cleared, together with cross
        // reference and regulatory data, for the next order.
        Runnable successHandler = new Runnable() {
            @Override
            public void run()
            {
                OrderPadPresenter.this.repeatType = repeatType;

                if (repeatType == null)
                {
                    dismiss();
                }
                else
                {
                    view.clearFieldsForRepeat(repeatType);
                    defaultsHelper.clearCrossReference();
                    defaultsHelper.clearRegulatoryData();
                }
            }
        };

        Date expiry = view.getExpiryDate().getDateValue();
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
        BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
        SideTypeProxy side = view.getSide();
        List<OrderLegProxy> legs = getLegs(side);
        UserProxy takenBy = view.getTakenBy();
        // No taker selected sends a null taker id.
        EntityId takenById = (takenBy != null) ? takenBy.<EntityId>entityId() : null;
        // nullIfEmpty turns blank text fields into null before they are sent.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        ExchangeMarket exchangeMarket = getView().getExchangeMarket().getValue();
        String currencyCode = getView().getCurrencyCode().getValue();
        String settlementCurrencyCode = getView().getSettlementCurrencyCode().getValue();
        OrderDestinationTypeProxy orderDestination = view.getOrderDestination().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Order.OrderStyleType orderStyle = view.getOrderOperation().getValue();
        boolean undisclosed = view.getUndisclosed().isSelected();
        boolean preferenceOnly = view.getPreferenceOnly().isSelected();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        String crossReference = FormatHelper.nullIfEmpty(view.getCrossReference().getText());
        String srn = FormatHelper.nullIfEmpty(view.getSrn().getText());
        String cnoteComment = FormatHelper.nullIfEmpty(view.getCnoteComment().getText());
        String boInstruction = FormatHelper.nullIfEmpty(view.getBoInstruction().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        // Brokerage legs come from the same legs list as the order, so they match the selected
        // instrument and side.
        List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
        // A null account is sent as a null account id.
        AccountIdProxy accountId = (view.selectedAccountProperty().getValue() != null)
            ? view.selectedAccountProperty().getValue().getAccountId()
            : null;
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        OrderSettlementDetailsProxy settlementDetails = settlementHelper.getOrderRegistrationDetails();
        // Bulk is sent only when the user has the bulk permission, even if the checkbox is
        // selected.
        boolean bulkOrder = canExecuteBulkOrders && view.getBulkOrder().isSelected();
        RegulatoryDataProxy regulatoryData = view.getRegulatoryWidget().regulatoryDataProperty().getValue();
        // These locals shadow the fields and default to null and empty. Destinations without algo
        // support therefore never send stored strategy or attribute values.
        StrategyTypeProxy strategyType = null;
        List<AttributeValueBeanProxy> attributeValueBeans = Collections.emptyList();

        if (OrderDestinationTypeProxy.supportsAlgos(orderDestination))
        {
            // Uses the strategy chosen in the parameters dialog or copied from a clone, else the
            // destination's default.
            strategyType = (this.strategyType != null) ? this.strategyType : OrderDestinationTypeProxy.getDefaultAlgoStrategy(orderDestination);
            attributeValueBeans = this.attributeValueBeans;
        }

        CreateOrderParametersProxy params = EntityProxy.createProxy(CreateOrderParametersProxy.class);
        params.setAccountId(accountId);
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setExchangeMarket(exchangeMarket);
        params.setCurrencyCode(currencyCode);
        params.setSettlementCurrencyCode(settlementCurrencyCode);
        params.setOrderDestination(orderDestination);
        params.setSide(side);
        // Transaction type is sent explicitly as null.
        params.setTransactionType(null);
        params.setExpiryDate(expiry);
        // Client-side enums map to proxy enums by constant name. valueOf throws
        // IllegalArgumentException if the proxy enum has no constant of that name. A null order
        // type leaves the field unset.
        if (orderType != null)
        {
            ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }
        params.setPrice(price);
        if (timeValidityType != null)
        {
            TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
            params.setTimeValidity(timeValidityTypeProxy);
        }
        params.setUnits(units);
        params.setShortSellQuantity(shortSellQuantity);
        params.setDisplayedQuantity(displayedQuantity);
        params.setUndisclosed(undisclosed);
        params.setMinimumExecutionQuantity(minimumExecutionQuantity);
        if (orderStyle != null)
        {
            OrderStyleTypeProxy orderStyleTypeProxy = OrderStyleTypeProxy.valueOf(orderStyle.name());
            params.setOrderStyle(orderStyleTypeProxy);
        }
        params.setLegs(legs);
        params.setLegBrokerage(orderBrokerage);
        params.setOrderInstructionAdvice(advice);
        params.setPlacedTimestamp(placedTimestamp);
        params.setOpInstruction(opInstruction);
        params.setSrn(srn);
        params.setCnoteComment(cnoteComment);
        params.setBoInstruction(boInstruction);
        params.setOrderMethod(orderMethod);
        params.setSettlementDetails(settlementDetails);
        params.setRegulatoryData(regulatoryData);
        params.setBulkOrder(bulkOrder);
        params.setPreferenceOnly(preferenceOnly);
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributeValueBeans);
        params.setClientReference(crossReference);

        // Async request. Success goes to the trading result helper in ADVISER mode, which gets
        // both handlers. Failure gets the base receiver's handling and then restores the buttons.
        tradingContextProvider.get().createOrder(params).fire(new AbstractReceiver<TradingResultProxy>(getView().asNode())
        {
            @Override
            public void onSuccess(TradingResultProxy response)
            {
                tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response,
                                                                   successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure)
            {
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    public void cancel()
    {
        // Closes the dialog without sending anything.
        dismiss();
    }

    /**
     * Asks the server for defaults matching the current exchange market, account, legs, side,
     * order type and destination. The account id and the brokerage flag are taken when the request
     * is made, not when the response arrives. The flag is false only for REPEAT_ACCOUNT and
     * REPEAT_INSTO, where the helper is told not to update brokerage.
     */
    public void updateDefaultValues()
    {
        final SideTypeProxy side = getView().getSide();
        boolean updateBrokerage = (repeatType == null || repeatType == RepeatType.REPEAT_BOOKING);
        final AccountIdProxy accountId = (getView().getAccount() != null) ? getView().getAccount().getAccountId() : null;
        OrderPadDefaultsRequestParamProxy requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty().setValue(getLegs(side));
        requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());
        orderPadContextProvider.get().getDefaults(requestParam).fire(new AbstractReceiver<OrderPadDefaultsProxy>()
        {
            @Override
            public void onSuccess(OrderPadDefaultsProxy defaults)
            {
                // A null response changes nothing in the form.
                if (defaults != null)
                {
                    brokerageHelper.configureDefaultValues(accountId, defaults, getView().getCurrencyCode().getValue(), updateBrokerage);
                    getView().updateDefaultValues(defaults);
                }
            }
        });
    }

    /**
     * Requests a brokerage estimate for the current account, side, units and price. Only the first
     * brokerage leg is sent, or null when there are no legs, for example when no instrument is
     * selected.
     */
    public void calculateBrokerage()
    {
        final OrderPadView view = getView();
        SideTypeProxy side = view.getSide();
        List<OrderLegProxy> legs = getLegs(side);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        List<OrderLegBrokerageBeanProxy> orderBrokerage = brokerageHelper.createOrderBrokerage(legs);
        OrderLegBrokerageBeanProxy singleLeg = orderBrokerage != null && !orderBrokerage.isEmpty() ?
                orderBrokerage.get(0) : null;
        AccountProxy account = view.getAccount();
        AccountIdProxy accountId = account != null ? account.getAccountId() : null;
        // The branch code is null when there is no account or the account has no branch.
        BranchIdProxy branchId = account != null ? account.getBranchId() : null;
        String branch = branchId != null ? branchId.getBranchCode() : null;

        orderPadContextProvider.get().getBrokerageEstimate(accountId, side, branch, units, price, singleLeg)
                .fire(new AbstractReceiver<OrderPadBrokerageCalculationProxy>()
                {
                    @Override
                    public void onSuccess(OrderPadBrokerageCalculationProxy response)
                    {
                        // Each returned amount is shown with grouping. A null response clears all
                        // estimate fields.
                        if (response != null)
                        {
                            view.getTradeValue().setText(FormatHelper.bigDecimalToStringGrouped(response.tradeValueProperty().getValue()));
                            view.getEstimatedValue().setText(FormatHelper.bigDecimalToStringGrouped(response.totalValueProperty().getValue()));
                            view.getAdminFeeValue().setText(FormatHelper.bigDecimalToStringGrouped(response.adminFeeProperty().getValue()));
                            view.getGst().setText(FormatHelper.bigDecimalToStringGrouped(response.gstProperty().getValue()));
                            view.getCommission().setText(FormatHelper.bigDecimalToStringGrouped(response.commissionProperty().getValue()));
                            view.getMiscFee().setText(FormatHelper.bigDecimalToStringGrouped(response.miscFeeProperty().getValue()));
                        }
                        else
                        {
                            view.clearBrokerageEstimateFields();
                        }
                    }
                });
    }

    /**
     * Loads order pad data only when the organisation differs from the last one requested. The
     * first call always loads. The field is updated before the async load returns, so a second
     * call for the same organisation does not start another request. A null organisation is stored
     * as null, so every later call with null loads again.
     */
    private void configureData(OrganisationIdProxy organisationId)
    {
        if (organisationCodeForDependentData == null || !organisationCodeForDependentData.equals(organisationId))
        {
            organisationCodeForDependentData = organisationId;
            orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>()
            {
                @Override
                public void onSuccess(OrderPadData response)
                {
                    // The loaded data configures the advice, compliance and brokerage helpers.
                    // Compliance gets null as its second argument.
                    adviceHelper.configureData(response);
                    complianceHelper.configureData(response, null);
                    brokerageHelper.configureData(response);
                }
            });
        }
    }

    /**
     * Installs the instrument and account search categories and lets the compliance helper follow
     * the selected account.
     */
    private void configureSearches()
    {
        getView().setInstrumentSearches(getInstrumentSearches());
        getView().setAccountSearches(getAccountSearches());
        complianceHelper.configureSearches(getView().selectedAccountProperty());
    }

    /**
     * Single instrument category that excludes combinations and is limited to the permitted
     * listing exchanges.
     */
    private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getInstrumentSearches()
    {
        InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
        instrumentSearch.setIncludeCombinations(false);
        instrumentSearch.setListingExchanges(listingExchangesForSearch);
        return Collections.singletonList(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", instrumentSearch, 25));
    }

    /**
     * Single account category backed by the back-office account search.
     */
    private List<SuggestBoxSearchCategory<AccountProxy>> getAccountSearches()
    {
        return Collections.singletonList(new SuggestBoxSearchCategory<AccountProxy>(
            "Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 15));
    }

    /**
     * Prefill paths, in order of preference: a given instrument id is subscribed directly.
     * Otherwise a security code together with an exchange is looked up by exact code across all
     * instrument types and exchange markets. Otherwise the form is filled with no instrument. When
     * a subscription is made, filling waits until its data arrives.
     */
    private void setInitialValues(final OrderPadParameters parameters)
    {
        if (parameters.getInstrumentId() != null)
        {
            doSafeSubscribe(parameters.getInstrumentId(), new Subscriber<InstrumentId,Instrument>()
            {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument data)
                {
                    doSetInitialValues(parameters, data);
                }
            });
        }
        else if (parameters.getSecurityCode() != null && parameters.getExchange() != null)
        {
            // Builds the lookup key as security code, a dot, then the exchange constant name.
            // Security code X with exchange constant Y gives "X.Y".
            String securityAndExchangeCode = new StringBuilder(String.valueOf(parameters.getSecurityCode())).append('.')
                .append(parameters.getExchange().name()).toString();
            clientContextProvider.get().findInstrumentCodeWithExactCode(securityAndExchangeCode, false,
                                                                        EnumSet.allOf(InstrumentType.class),
                                                                        EnumSet.allOf(ExchangeMarket.class))
                .fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>()
                {
                    @Override
                    public void onSuccess(InstrumentCodeSearchResultProxy response)
                    {
                        if (response != null)
                        {
                            doSafeSubscribe(InstrumentId.forId(response.getInstrumentId()), new Subscriber<InstrumentId,Instrument>()
                            {
                                @Override
                                public void subscribed(InstrumentId instrumentId, Instrument data)
                                {
                                    doSetInitialValues(parameters, data);
                                }
                            });
                        }
                        else
                        {
                            // No matching instrument: fill in the remaining fields without one
                            unsubscribe();
                            doSetInitialValues(parameters, null);
                        }
                    }
                });
        }
        else
        {
            // No instrument given: fill in the remaining fields without one
            unsubscribe();
            doSetInitialValues(parameters, null);
        }
    }

    /**
     * Defaults are switched off while the fields are set and switched back on at the end. A null
     * instrument clears the instrument id text.
     */
    private void doSetInitialValues(final OrderPadParameters parameters, Instrument instrument)
    {
        final OrderPadView view = getView();
        view.setDefaultsEnabled(false);

        if (instrument != null)
        {
            configureInstrumentDetails(instrument);
            view.setInstrument(instrument);
        }
        else
        {
            view.getInstrumentId().setText("");
        }

        // Only BUY and SELL select a checkbox. Any other side leaves both checkboxes as they are.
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
            }
        }

        // A supplied account proxy is used directly. Failing that, an account id is resolved
        // through a trade-permission lookup. That lookup is async and may finish after defaults
        // are switched back on. A null result leaves the account box unchanged.
        if (parameters.getAccount() != null)
        {
            Suggestion suggestion = new BackOfficeAccountSuggestion(parameters.getAccount(), 1f);
            view.getAccountSuggestBox().setSelectedSuggestion(suggestion);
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
                                Suggestion<AccountProxy> suggestion = new BackOfficeAccountSuggestion(response, 1f);
                                view.getAccountSuggestBox().setSelectedSuggestion(suggestion);
                            }
                        }
                    });
        }

        if (parameters.getOrderStyle() != null)
        {
            view.getOrderOperation().setValue(parameters.getOrderStyle());
        }

        // Destination, order type, validity and currency code are applied only when an exchange
        // market is given, and are ignored otherwise.
        if (parameters.getExchangeMarket() != null)
        {
            view.setDestinationAndOrderType(instrument,
                                            parameters.getExchangeMarket(),
                                            parameters.getCurrencyCode(),
                                            parameters.getOrderDestination(),
                                            parameters.getOrderType(),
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

        // Only account number and order placer focus targets are handled.
        if (parameters.getInitialFocus() != null)
        {
            switch (parameters.getInitialFocus())
            {
                case ACCOUNT_NUMBER:    view.getAccountNumber().requestFocus(); break;
                case ORDER_PLACER:      view.getPlacer().requestFocus(); break;
            }
        }

        view.setDefaultsEnabled(true);
    }

    /**
     * A null order is ignored. Only the first leg's instrument is used, so the order must have at
     * least one leg. Fields are filled once that instrument's data arrives.
     */
    private void setValuesForClone(final Order orderToClone)
    {
        if (orderToClone != null)
        {
            OrderLeg firstLeg = orderToClone.legsProperty().iterator().next();
            doSafeSubscribe(firstLeg.getInstrumentId(), new Subscriber<InstrumentId,Instrument>()
            {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument data)
                {
                    doSetValuesForClone(orderToClone, data);
                }
            });
        }
    }

    /**
     * Copies account, side, style, instrument, destination and order type, quantities, price,
     * expiry, flags, algorithm settings and settlement details from the order. Placer, taker,
     * cross reference, regulatory data and advice are not copied. Defaults are off while the
     * fields are set.
     */
    private void doSetValuesForClone(Order orderToClone, Instrument instrument)
    {
        OrderPadView view = getView();
        view.setDefaultsEnabled(false);

        AccountProxy account = orderToClone.getAccountProxy();

        getView().setAccount(account);

        Order.SideType side = orderToClone.orderSideProperty().getValue();
        // Only BUY and SELL select a checkbox.
        switch (side)
        {
            case BUY:
                view.getBuyCheck().setSelected(true);
                break;
            case SELL:
                view.getSellCheck().setSelected(true);
                break;
        }

        view.getOrderOperation().setValue(orderToClone.orderStyleTypeProperty().getValue());
        view.setInstrument(instrument);
        view.setDestinationAndOrderType(
                instrument,
                orderToClone.exchangeMarketProperty().getValue(),
                orderToClone.currencyCodeProperty().getValue(),
                orderToClone.destinationProperty().getValue(),
                orderToClone.orderTypeProperty().getValue(),
                orderToClone.timeValidityTypeProperty().getValue());

        view.getUnits().setText(FormatHelper.bigDecimalToString(orderToClone.unitsProperty().getValue()));
        // The short-sell quantity is copied only with the short-sell permission. Without it the
        // field is set to null.
        view.getShortSellQuantity().setText(canExecuteShortSells ? FormatHelper.bigDecimalToString(orderToClone.shortSellQuantityProperty().getValue()) : null);
        view.getPrice().setText(FormatHelper.bigDecimalToString(orderToClone.priceProperty().getValue()));
        view.getExpiryDate().dateValueProperty().set(orderToClone.expiryDateProperty().getValue());

        // Bulk stays unchecked without the bulk permission, whatever the source order had.
        view.getBulkOrder().setSelected(canExecuteBulkOrders && orderToClone.bulkOrderProperty().getValue());

        BigDecimal displayQuantity = orderToClone.displayedUnitsProperty().getValue();
        // Iceberg is checked only for a non-null, non-zero displayed quantity. For example, 500
        // checks it, while 0 or null leaves it unchecked.
        view.getIceberg().setSelected(displayQuantity != null && displayQuantity.signum() != 0);
        view.getDisplayedUnits().setText(FormatHelper.bigDecimalToString(displayQuantity));

        view.getUndisclosed().setSelected(orderToClone.undisclosedProperty().getValue());
        view.getMinimumExecutionQuantity().setText(FormatHelper.bigDecimalToString(orderToClone.minimumExecutionQuantityProperty().getValue()));
        view.getSingleFillMinimumQuantity().setSelected(orderToClone.singleFillMinimumQuantityProperty().getValue());

        view.getPreferenceOnly().setSelected(orderToClone.preferenceOnlyProperty().getValue());

        // Stored in the fields so placeOrder sends them if the chosen destination supports algos.
        strategyType = orderToClone.strategyTypeProperty().getValue();
        attributeValueBeans = AttributeValuesHelper.asProxies(orderToClone.attributeValuesProperty());

        settlementHelper.setOrderRegistrationDetails(orderToClone);
        
        view.setDefaultsEnabled(true);
    }

    /**
     * Builds legs from the instrument selected in the view. The result is empty when none is
     * selected.
     */
    private List<OrderLegProxy> getLegs(SideTypeProxy side)
    {
        return asInstrumentLegs(side, getView().getInstrument());
    }

    private List<OrderLegProxy> asInstrumentLegs(SideTypeProxy side,
                                                 InstrumentSearchResultProxy instrumentSearchResult)
    {
        if (instrumentSearchResult == null)
        {
            return Collections.emptyList();
        }

        // One leg made from the search result's instrument id, listing exchange and security code,
        // with the given side. The remaining builder arguments are fixed.
        return Collections.singletonList(MarketData.buildLeg(InstrumentId.forId(instrumentSearchResult.getInstrumentId()),
                instrumentSearchResult.getListingExchange(),
                instrumentSearchResult.getSecurityCode(), side, null, 1, null));
    }

    public boolean canExecuteShortSells()
    {
        // Exposes the permission read at construction.
        return canExecuteShortSells;
    }

    /**
     * Leaving algo support drops the attribute values but keeps strategyType. Switching back to an
     * algo destination reuses the strategy with empty attributes.
     */
    public void onDestinationChanged(OrderDestinationTypeProxy newValue)
    {
        if (!OrderDestinationTypeProxy.supportsAlgos(newValue))
        {
            attributeValueBeans = Collections.emptyList();
        }
    }

    /**
     * Opens the algorithm parameters dialog for the currently selected destination, seeded with
     * the current strategy and attributes. Only the onSave callback writes both fields back.
     */
    public void showDestinationParameters()
    {
        OrderDestinationTypeProxy orderDestination = getView().getOrderDestination().getSelectionModel().getSelectedItem();
        presenterFactory.getAlgorithmParametersPresenter(
                orderDestination, true, strategyType, attributeValueBeans,
                new AlgorithmParametersPresenter.OnSaveCallback() {
                    @Override
                    public void onSave(StrategyTypeProxy strategy, List<AttributeValueBeanProxy> valueBeans)
                    {
                        OrderPadPresenter.this.strategyType = strategy;
                        OrderPadPresenter.this.attributeValueBeans = valueBeans;
                    }
                }).start(getView().asNode());
    }

    /**
     * Clearing the repeat mode lets the next default lookup update brokerage again. The view and
     * defaults helper are then cleared.
     */
    public void onClear()
    {
        repeatType = null;
        getView().clear();
        defaultsHelper.clear();
    }
}
