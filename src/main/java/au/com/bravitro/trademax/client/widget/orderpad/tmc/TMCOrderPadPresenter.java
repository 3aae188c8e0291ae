/*
 * Drives a non-modal dialog that builds and submits a TMC order. Each of the three start variants
 * opens the pad through startOrderPad, which wires the searches, loads data for the user's
 * organisation and records a start time; two of them then fill fields from a cloned order or from
 * parameters. User actions reach configureAccountDetails, placeOrder or cancel, and placeOrder
 * gathers the view's fields into a CreateOrderParametersProxy and sends it through the adviser
 * trading context, with the buttons disabled until a result or failure arrives. The selected
 * account's organisation decides which cached order pad data and default order style are loaded,
 * tracked in organisationCodeForDependentData. While started, the presenter listens on the event
 * bus for instruments to add as legs, and onStop undoes that registration, the instrument
 * subscription and the defaults helper.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.events.AddInstrumentToTMCOrderPadEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.DefaultsHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TMCOrderPadPresenter extends AbstractDialogFXPresenter<TMCOrderPadView> {
    /**
     * The contexts are fetched with get() at the point where each request is built, rather than
     * being held directly.
     */
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    private final Provider<OrderPadContext> orderPadContextProvider;

    private final TradingResultHelper tradingResultHelper;
    private final OrderPadCache orderPadCache;
    private final AppContext appContext;
    /**
     * Holds this pad's instrument subscription; doSafeSubscribe adds to it and onStop releases it
     * through unsubscribe.
     */
    private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final ComplianceHelper complianceHelper;
    /**
     * Both permission flags are read once, in the constructor, from the current Shiro subject and
     * are final, so a permission change while the dialog is open is not seen by this presenter.
     */
    private final boolean canExecuteBulkOrders;
    private final EventBus eventBus;
    private final boolean canExecuteShortSells;
    /**
     * Set by startOrderPad from the time provider aspect and later passed to createOrderAdvice
     * when an order is placed; it stays null until a start variant has opened the pad.
     */
    private Date startTime;
    /**
     * Set by onStop; once true, doSafeSubscribe drops new subscriptions, so a subscribe requested
     * after the dialog closes never reaches the manager.
     */
    private boolean stopped = false;
    /**
     * Organisation whose order pad data was last requested; configureData compares against it to
     * avoid reloading the cache for the same organisation, and it is null until the first call.
     */
    private OrganisationIdProxy organisationCodeForDependentData;
    private final DefaultsHelper defaultsHelper;

    /**
     * Builds the helpers against widgets taken from the given view, so the view must already
     * expose its advice, settlement, regulatory, account, cross reference and placer widgets; the
     * permission flags are decided here and pushed straight to the view.
     */
    @Inject
    public TMCOrderPadPresenter(TMCOrderPadView view, SceneFactory sceneFactory, Provider<AdviserTradingContext> adviserTradingContextProvider,
                                Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, Provider<OrderPadContext> orderPadContextProvider,
                                TradingResultHelper tradingResultHelper, OrderPadCache orderPadCache, EventBus eventBus,
                                InstrumentSubscriptionManager instrumentSubscriptionManager, AppContext appContext) {
        super(view, sceneFactory);

        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.orderPadContextProvider = orderPadContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.orderPadCache = orderPadCache;
        this.appContext = appContext;

        // Each presenter gets its own wrapper around the shared subscription manager, which onStop
        // releases through unsubscribe.
        instrumentSubscription = new SubscriptionWrapper<>(instrumentSubscriptionManager);

        adviceHelper = new AdviceHelper(view.getAdviceWidget(), true);
        settlementHelper = new SettlementHelper(view.getSettlementWidget());
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);

        this.eventBus = eventBus;
        canExecuteBulkOrders = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
        getView().setBulkOrderEnabled(canExecuteBulkOrders);
        canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);

        // The defaults helper is handed the account box and the regulatory, cross reference and
        // placer properties; clear() and onStop delegate to it.
        defaultsHelper = new DefaultsHelper(orderPadContextProvider, getView().asNode(), getView().getAccountSuggestBox(),
                getView().getRegulatoryWidget().regulatoryDataProperty(), getView().getCrossReference().textProperty(), getView().getPlacer()
                        .textProperty());
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Create TMC Order");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    @Override
    @Span
    public void start(Node parent) {
        startOrderPad(parent);
    }

    /**
     * Opens the pad and then copies the cloned order's fields into the view; a null order leaves
     * the freshly started pad as it is.
     */
    @Span
    public void start(final Order orderToClone, Node parent) {
        startOrderPad(parent);
        setValuesForClone(orderToClone);
    }

    /**
     * When the parameters name an instrument, the pad is opened only once the subscription
     * delivers that instrument, so the legs can be built from it; on a presenter that is already
     * stopped the subscription is dropped and the pad never opens. Without an instrument id the
     * pad opens at once with a null instrument.
     */
    @Span
    public void start(final OrderPadParameters parameters, final Node parent) {
        if (parameters.getInstrumentId() != null) {
            doSafeSubscribe(parameters.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
                @Override
                public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                    startOrderPad(parent);
                    setInitialValues(parameters, instrument);
                }
            });
        }
        else {
            startOrderPad(parent);
            setInitialValues(parameters, null);
        }
    }

    /**
     * Shared by every start variant: shows the dialog, registers for event bus callbacks such as
     * onAddInstrument, wires the account searches and loads data for the user's own organisation
     * until an account is chosen.
     */
    private void startOrderPad(Node parent) {
        super.start(parent);
        eventBus.register(this);

        configureSearches();
        configureData(appContext.getUserOrganisationId());
        // The start time is obtained through the time provider aspect so it carries the server time offset
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        startTime = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new TMCOrderPadPresenter$AjcClosure1(new Object[] { this, point }).linkClosureAndJoinPoint(4096));
    }

    /**
     * Unregisters from the event bus before the view is destroyed, so onAddInstrument cannot reach
     * a destroyed view; stopped is set before the subscription is released, so any later
     * doSafeSubscribe call is ignored.
     */
    @Override
    public void onStop() {
        eventBus.unregister(this);
        getView().destroy();
        super.onStop();
        stopped = true;
        unsubscribe();
        defaultsHelper.dispose();
    }

    private void unsubscribe() {
        instrumentSubscription.unsubscribe();
    }

    /**
     * A call on a stopped presenter is silently dropped, and its subscriber is never invoked.
     */
    private void doSafeSubscribe(final InstrumentId instrumentId, final Subscriber<InstrumentId, Instrument> subscriber) {
        if (!stopped) {
            instrumentSubscription.subscribe(instrumentId, subscriber);
        }
    }

    /**
     * A modality of NONE leaves other application windows usable while the pad is open.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    /**
     * Shows the account name and number at once, then fetches the order pad account details
     * asynchronously to build the details line. A null account clears the name and details but
     * leaves the account number text as it was. In both cases the dependent data is reconfigured
     * for the account's organisation or, without an account, for the user's organisation.
     */
    public void configureAccountDetails(final AccountProxy account) {
        final TMCOrderPadView view = getView();

        if (account != null) {
            final String accountNumber = account.getAccountId().getAccountNumber();

            view.getAccountName().textProperty().set(account.accountNameProperty().get());
            view.getAccountNumber().textProperty().set(accountNumber);
            orderPadContextProvider.get().getAccountDetails(account.getAccountId())
                    .fire(new AbstractReceiver<OrderPadAccountDetailsProxy>() {
                        @Override
                        public void onSuccess(OrderPadAccountDetailsProxy response) {
                            // The line is the adviser code, then the account type description if
                            // present, then the account type, then " HIN: " and the HIN. For
                            // example, adviser AB1, description Individual, type C and HIN 123
                            // give "AB1 Individual C HIN: 123"; a null response gives just "AB1
                            // C", and a null HIN leaves the line ending in "HIN: ".
                            StringBuilder detailLine = new StringBuilder();

                            detailLine.append(account.getAdviserCodeId().getAdviserCode());
                            if (response != null) {
                                String accountTypeDescription = response.accountTypeDescriptionProperty().get();
                                if (accountTypeDescription != null) {
                                    detailLine.append(' ').append(accountTypeDescription);
                                }
                            }
                            detailLine.append(' ').append(account.getAccountTypeId().getAccountType());
                            if (response != null) {
                                detailLine.append(" HIN: ");
                                String hin = response.hinProperty().get();
                                if (hin != null) {
                                    detailLine.append(hin);
                                }
                            }
                            view.getAccountDetails().textProperty().set(detailLine.toString());
                        }
                    });
        }
        else {
            view.getAccountName().textProperty().set("");
            view.getAccountDetails().textProperty().set("");
        }

        // Runs without waiting for the details request, so the cache and the default order style
        // follow the selected organisation straight away.
        final OrganisationIdProxy organisationId = account != null ? account.getAccountId().getOrganisationId() : appContext
                .getUserOrganisationId();
        configureData(organisationId);
    }

    /**
     * Nothing is sent if the advice section fails validation. Otherwise the buttons are disabled,
     * and they are restored either by the result helper through finallyHandler or by onFailure;
     * dismiss runs only through successHandler.
     */
    public void placeOrder(TransactionTypeProxy txnType) {
        if (!adviceHelper.isValid()) {
            return;
        }

        final TMCOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        buttonState.disable();

        final Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        final Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        // expiryDate is never reassigned, so every order from this pad is sent with a null expiry.
        Date expiryDate = null;
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        List<OrderLegProxy> legs = getView().getOrderLegs();
        UserProxy takenBy = view.getTakenBy();
        // A missing taken-by user or a missing selected account becomes a null id here instead of
        // raising an error.
        EntityId takenById = takenBy != null ? takenBy.entityId() : null;
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Order.OrderStyleType orderStyle = view.getOrderOperation().getValue();
        // The exchange market is one fixed constant, and the currency and settlement currency are
        // fixed literals below, whatever the legs hold.
        ExchangeMarket exchangeMarket = ExchangeMarket.ASX;
        OrderDestinationTypeProxy orderDestination = view.getOrderDestination().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        String srn = FormatHelper.nullIfEmpty(view.getSrn().getText());
        String cnoteComment = FormatHelper.nullIfEmpty(view.getCnoteComment().getText());
        String boInstruction = FormatHelper.nullIfEmpty(view.getBoInstruction().getText());
        String crossReference = FormatHelper.nullIfEmpty(view.getCrossReference().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        AccountIdProxy accountId = view.selectedAccountProperty().getValue() != null ? view.selectedAccountProperty().getValue().getAccountId()
                : null;
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        OrderSettlementDetailsProxy settlementDetails = settlementHelper.getOrderRegistrationDetails();
        // Bulk is sent only when the permission was granted at construction, so a ticked checkbox
        // without that permission still sends false.
        boolean bulkOrder = canExecuteBulkOrders && getView().getBulkOrder().isSelected();
        RegulatoryDataProxy regulatoryData = getView().getRegulatoryWidget().regulatoryDataProperty().getValue();

        // These cannot change from the default
        BigDecimal displayedQuantity = null;
        boolean undisclosed = false;
        BigDecimal minimumExecutionQuantity = null;
        boolean preferenceOnly = false;

        // A fresh parameters proxy is filled field by field below, and the whole object is the
        // single argument to createOrder.
        CreateOrderParametersProxy params = EntityProxy.createProxy(CreateOrderParametersProxy.class);

        params.setAccountId(accountId);
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setExchangeMarket(exchangeMarket);
        params.setCurrencyCode("AUD");
        params.setSettlementCurrencyCode("AUD");
        params.setOrderDestination(orderDestination);

        // Side is left null and the transaction type comes from the caller, so direction is
        // carried by txnType and by each leg's own side.
        params.setSide(null);
        params.setTransactionType(txnType);
        params.setExpiryDate(expiryDate);

        // View enums are mapped to proxy enums by constant name, so both must share names; valueOf
        // throws IllegalArgumentException for a name with no match, and a null selection leaves
        // the parameter unset.
        if (orderType != null) {
            ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }

        params.setPrice(price);

        if (timeValidityType != null) {
            TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
            params.setTimeValidity(timeValidityTypeProxy);
        }

        params.setUnits(units);
        params.setShortSellQuantity(shortSellQuantity);
        params.setDisplayedQuantity(displayedQuantity);
        params.setUndisclosed(undisclosed);
        params.setMinimumExecutionQuantity(minimumExecutionQuantity);

        if (orderStyle != null) {
            OrderStyleTypeProxy orderStyleTypeProxy = OrderStyleTypeProxy.valueOf(orderStyle.name());
            params.setOrderStyle(orderStyleTypeProxy);
        }

        params.setLegs(legs);
        params.setLegBrokerage(null);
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
        params.setSingleFillMinimumQuantity(false);
        params.setStrategyType(null);
        params.setAttributeValues(Collections.emptyList());
        params.setClientReference(crossReference);

        // On success the result helper chooses between successHandler and finallyHandler for the
        // returned result; on an invocation failure the base receiver handles the failure first
        // and the buttons are then restored.
        adviserTradingContextProvider.get().createOrder(params)
                .fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
                    @Override
                    public void onSuccess(TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response,
                                successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        super.onFailure(failure);
                        buttonState.restore();
                    }
                });
    }

    public void cancel() {
        dismiss();
    }

    /**
     * Reloads the cached order pad data only when the organisation changes: picking two accounts
     * of the same organisation loads once, while switching organisation loads again. A null
     * organisation never matches the stored one, so it reloads on each call. The default order
     * style request sits outside that check and is sent on every call.
     */
    private void configureData(final OrganisationIdProxy organisationId) {
        if (organisationCodeForDependentData == null || !organisationCodeForDependentData.equals(organisationId)) {
            organisationCodeForDependentData = organisationId;
            orderPadCache.loadData(organisationId, new AbstractReceiver<OrderPadData>() {
                @Override
                public void onSuccess(OrderPadData response) {
                    adviceHelper.configureData(response);
                    complianceHelper.configureData(response, null);
                }
            });
        }
        orderPadContextProvider.get().getTMCDefaultOrderStyle(organisationId).fire(new AbstractReceiver<OrderStyleTypeProxy>() {
            @Override
            public void onSuccess(OrderStyleTypeProxy response) {
                if (response != null) {
                    // The server style is mapped to the view enum by name, so a name with no
                    // matching constant throws; a null response leaves the current selection
                    // alone.
                    Order.OrderStyleType defaultOrderStyle = Order.OrderStyleType.valueOf(response.name());
                    getView().getOrderOperation().setValue(defaultOrderStyle);
                }
            }
        });
    }

    /**
     * The account suggest box searches back office accounts, and the compliance helper is given
     * the selected account property to follow.
     */
    private void configureSearches() {
        getView().setAccountSearches(getAccountSearches());
        complianceHelper.configureSearches(getView().selectedAccountProperty());
    }

    private List<SuggestBoxSearchCategory<AccountProxy>> getAccountSearches() {
        return Arrays.asList(new SuggestBoxSearchCategory<>("Accounts",
                new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 15));
    }

    /**
     * A full account object is selected directly; with only an account id, the account is looked
     * up asynchronously and selected only if the lookup returns one. Every other field is written
     * only when the parameter is present, so absent values keep the view's defaults.
     */
    private void setInitialValues(OrderPadParameters parameters, Instrument instrument) {
        final TMCOrderPadView view = getView();
        if (parameters.getAccount() != null) {
            getView().getAccountSuggestBox().setSelectedSuggestion(
                    new BackOfficeAccountSuggestion(parameters.getAccount(), 1));
        }
        else if (parameters.getAccountId() != null) {
            backOfficeAccountContextProvider.get().findAccountWithTradePermission(parameters.getAccountId())
                    .fire(new AbstractReceiver<AccountProxy>() {
                        @Override
                        public void onSuccess(AccountProxy response) {
                            if (response != null) {
                                view.getAccountSuggestBox().setSelectedSuggestion(
                                        new BackOfficeAccountSuggestion(response, 1));
                            }
                        }
                    });
        }
        if (parameters.getPrice() != null) {
            getView().getPrice().setText(FormatHelper.bigDecimalToString(parameters.getPrice()));
        }
        if (parameters.getUnits() != null) {
            getView().getUnits().setText(FormatHelper.bigDecimalToString(parameters.getUnits()));
        }
        if (parameters.getOrderType() != null) {
            getView().getOrderType().setValue(parameters.getOrderType());
        }
        if (parameters.getTimeValidityType() != null) {
            getView().getValidity().setValue(parameters.getTimeValidityType());
        }
        if (parameters.getOrderStyle() != null) {
            getView().getOrderOperation().setValue(parameters.getOrderStyle());
        }
        // Legs are built only when side, instrument id and the subscribed instrument are all
        // present and the instrument is a combination. A non-combination instrument with a side
        // sets no legs, and newInstrumentId is not consulted then, because the else branch is
        // skipped.
        if (parameters.getSide() != null && parameters.getInstrumentId() != null && instrument != null) {
            // Parameters include side and instrument therefore we can create the legs.
            if (instrument.isCombination()) {
                ObservableList<OrderLeg> orderLegs = FXCollections.observableArrayList();
                for (InstrumentLeg instrumentLeg : instrument.getLegs()) {
                    // Each leg takes its side-if-buy or side-if-sell according to the overall
                    // side; a leg that resolves to BUY becomes a BUY, OPEN leg and anything else a
                    // SELL, CLOSE leg. For example, an overall SELL on a leg whose sell side is
                    // BUY yields BUY and OPEN. Each leg starts with a zero quantity.
                    Side side = (parameters.getSide() == SideTypeProxy.BUY) ? instrumentLeg.getSideIfBuy() : instrumentLeg.getSideIfSell();
                    Order.PositionType position = side == Side.BUY ? Order.PositionType.OPEN : Order.PositionType.CLOSE;
                    orderLegs.add(new OrderLeg(instrumentLeg.getInstrumentId(), instrumentLeg.getExchange(), instrumentLeg.getSecurityCode(), null,
                            instrumentLeg.getRatio(), (side == Side.BUY) ? Order.SideType.BUY : Order.SideType.SELL, position, BigDecimal.ZERO));
                }
                getView().setOrderLegs(orderLegs, null, null);
            }
        }
        else if (parameters.getNewInstrumentId() != null) {
            getView().setLegId(parameters.getNewInstrumentId());
        }

        // Explicit legs are set last, after any legs derived from the instrument, and are first
        // copied into a new observable list.
        if (parameters.getLegs() != null) {
            getView().setOrderLegs(FXCollections.observableArrayList(new ArrayList<OrderLeg>(parameters.getLegs())), null, null);
        }

        if (parameters.getInitialFocus() != null) {
            // ORDER_PLACER is the only focus target handled; any other value leaves focus where
            // initFocus put it.
            switch (parameters.getInitialFocus()) {
            case ORDER_PLACER:
                getView().getPlacer().requestFocus();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Called by the event bus only while the presenter is registered, that is between
     * startOrderPad and onStop; the event is consumed and its instrument is placed in the leg
     * input.
     */
    @Subscribe
    public void onAddInstrument(AddInstrumentToTMCOrderPadEvent event) {
        event.consume();
        getView().setLegId(event.getInstrumentId());
    }

    /**
     * Copies the order's account, type, quantities, legs with its transaction type and price,
     * validity, style, destination and settlement registration. Bulk is ticked only if this user
     * may execute bulk orders, and a null order copies nothing.
     */
    private void setValuesForClone(final Order orderToClone) {
        if (orderToClone != null) {
            TMCOrderPadView view = getView();

            AccountProxy account = orderToClone.getAccountProxy();
            getView().setAccount(account);
            view.getOrderType().setValue(orderToClone.orderTypeProperty().getValue());
            view.getUnits().setText(FormatHelper.bigDecimalToString(orderToClone.unitsProperty().getValue()));
            view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(orderToClone.shortSellQuantityProperty().getValue()));
            getView().setOrderLegs(orderToClone.legsProperty(), orderToClone.transactionTypeProperty().getValue(), orderToClone.priceProperty().getValue());
            view.getValidity().setValue(orderToClone.timeValidityTypeProperty().getValue());
            view.getBulkOrder().setSelected(canExecuteBulkOrders && orderToClone.bulkOrderProperty().getValue());
            view.getOrderOperation().setValue(orderToClone.orderStyleTypeProperty().getValue());
            view.getOrderDestination().setValue(orderToClone.destinationProperty().getValue());
            settlementHelper.setOrderRegistrationDetails(orderToClone);
        }
    }

    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * Delegates to the defaults helper, which was given the account box and the regulatory, cross
     * reference and placer properties at construction.
     */
    public void clear() {
        defaultsHelper.clear();
    }

    /**
     * Static description of the Date constructor call used by startOrderPad's join point; it is
     * assigned by ajc$preClinit in the static initializer, before any instance exists.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    private static void ajc$preClinit() {
        Factory factory = new Factory("TMCOrderPadPresenter.java", TMCOrderPadPresenter.class);
        ajc$tjp_0 = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 184);
    }

    /**
     * Both arguments are ignored and the local clock time is returned; any server offset comes
     * from TimeProviderAspect's handling of the closure, not from here.
     */
    static final Date createDate(TMCOrderPadPresenter object, JoinPoint joinPoint) {
        return new Date();
    }

    static {
        ajc$preClinit();
    }
}
