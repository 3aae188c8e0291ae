/*
 * Runs a JavaFX order entry pad that collects a single-instrument order, keeps its dependent
 * fields consistent and sends the order to the trading context. The constructor builds one suggest
 * box per coded field and wires change listeners between them. It also hands the market,
 * destination, type and validity boxes to a destination helper, which calls back into
 * updateOrderTypeState. Instrument and account changes send a defaults request, and the instrument
 * also starts a market data subscription whose result feeds the price spinner, the destination
 * helper and the currency codes. A fast code chosen in the cross reference box fills placer and
 * account unless the placer has been edited. Callers call init after construction, use placeOrder
 * or the button handlers while the pad is live, and call destroy at the end.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstoFastCodeOrderPlacerProxy;
import au.com.bravitro.trademax.client.domain.InstoFastCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.MarketDirectTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.ExchangeMarketSearch;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.OrderTypeSearch;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.SideSearch;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.DefaultsHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.TimeValidityTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory.RegulatoryHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.sun.javafx.scene.ParentHelper;
import com.sun.javafx.scene.traversal.ParentTraversalEngine;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

import org.apache.shiro.SecurityUtils;

/**
 * Extends StackPane so the pad is its own root node: FXBinder binds the UI onto this instance, and
 * the key filter and traversal engine are installed on it.
 */
public class MarketDirectOrderPadComponent extends StackPane implements OrderView {

	@FXML
	private GridPane orderPane;
	@FXML
	private TextField crossReference;
	@FXML
	private TextField accountNumber;
	@FXML
	private DateTextField expiryDate;
	@FXML
	private TextField placer;
	@FXML
	private TextField orderTypeTextField;
	@FXML
	private CheckBox bulkOrder;
	@FXML
	private PriceSpinner price;
	@FXML
	private TextField instrumentId;
	@FXML
	private TextField sideTextField;
	@FXML
	private TextField units;
	@FXML
	private TextField validityTextField;
	@FXML
	private TextField exchangeMarketTextField;
	@FXML
	private TextField currencyCodeTextField;
	@FXML
	private TextField orderDestinationTextField;
	@FXML
	private TextField displayedUnits;
	@FXML
	private CheckBox undisclosed;
	@FXML
	private TextField minimumExecutionQuantity;
	@FXML
	private CheckBox singleFillMinimumQuantity;
	@FXML
	private ComboBox<CapacityOfParticipantTypeProxy> capacityOfParticipant;
	@FXML
	private CheckBox directedWholesale;
	@FXML
	private TextField orderOrigin;
	@FXML
	private TextField intermediaryId;
	@FXML
	private Button destinationParametersButton;
	@FXML
	private HBox buttonPane;
	@FXML
	private Button cancelButton;
	@FXML
	private Button clearButton;
	@FXML
	private Button submitOrderButton;
	private ChangeListener<Boolean> undisclosedChangeListener;
	private final OrderPadFieldRules orderPadFieldRules;
	private final SuggestBoxOrderDestinationHelper orderDestinationHelper;
	private final Provider<MarketDirectTradingContext> tradingContextProvider;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<ClientContext> clientContextProvider;
	private final Provider<OrderPadContext> orderPadContextProvider;
	private final PresenterFactory presenterFactory;

	private final TradingResultHelper tradingResultHelper;

	private final InstoFastCodeCache instoFastCodeCache;

	private final SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
	private final OrderHelper orderHelper;

	/**
	 * Read once from the current subject's permissions in the constructor. It disables the bulk
	 * checkbox and also gates the value sent in placeOrder, so without the permission the order
	 * always carries false.
	 */
	private final boolean canExecuteBulkOrders;
	/**
	 * Union of the listing exchanges that match each permitted exchange market, used to limit
	 * instrument search results; it stays empty when no markets are permitted.
	 */
	private final Set<Exchange> listingExchangesForSearch;
	/**
	 * Parameters saved from the destination parameters dialog. They are emptied when the
	 * destination stops supporting algos and on clear, and they are sent only when the chosen
	 * destination supports algos.
	 */
	private List<AttributeValueBeanProxy> attributeValueBeans;
	/**
	 * Strategy saved from the parameters dialog; when it is null, placeOrder falls back to the
	 * destination's default algo strategy.
	 */
	private StrategyTypeProxy strategyType;
	/**
	 * Set by destroy and never reset; doSafeSubscribe checks it so that no instrument subscription
	 * starts afterwards.
	 */
	private boolean stopped = false;

	private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
	private ChangeListener<InstrumentSearchResultProxy> instrumentChangeListener;
	private SuggestBox<AccountProxy> accountSuggestBox;
	private ChangeListener<AccountProxy> accountChangeListener;
	private SuggestBox<String> placerSuggestBox;
	private ChangeListener<String> placerChangeListener;
	private SuggestBox<InstoFastCodeProxy> crossReferenceSuggestBox;
	private ChangeListener<InstoFastCodeProxy> crossReferenceChangeListener;
	private SuggestBox<Order.SideType> sideSuggestBox;
	private ChangeListener<Order.SideType> sideTypeChangeListener;
	private SuggestBox<OrderDestinationTypeProxy> orderDestinationSuggestBox;
	private SuggestBox<ExchangeMarket> exchangeMarketSuggestBox;
	private ChangeListener<ExchangeMarket> exchangeMarketChangeListener;
	private SuggestBox<String> currencyCodeSuggestBox;
	private SuggestBox<Order.ClientOrderType> orderTypeSuggestBox;
	private SuggestBox<Order.TimeValidityType> validitySuggestBox;

	/**
	 * Shared with RegulatoryHelper and DefaultsHelper and null at construction; if it is still
	 * null at submit time, getMergedRegulatoryData builds an agency default.
	 */
	private final Property<RegulatoryDataProxy> regulatoryData = new SimpleObjectProperty<>();
	/**
	 * Intermediary id of the currently selected fast code, or null. When set, it overrides the
	 * intermediary id in the regulatory data sent with the order.
	 */
	private String instoFastCodeIntermediaryId;
	private final ObservableList<ExchangeMarket> exchangeMarketOptions = FXCollections.observableArrayList();
	/**
	 * SimpleStringSearch keeps this same list object, so setAll in updateCurrencyCodes changes
	 * what the currency box offers without rebuilding the box.
	 */
	private final ObservableList<String> currencyCodeOptions = FXCollections.observableArrayList();
	private final ObservableList<OrderDestinationTypeProxy> orderDestinationOptions = FXCollections.observableArrayList();
	private final ObservableList<Order.ClientOrderType> orderTypeOptions = FXCollections.observableArrayList();
	private final ObservableList<Order.TimeValidityType> validityOptions = FXCollections.observableArrayList();
	private final ChangeListener<OrderDestinationTypeProxy> orderDestinationChangeListener;
	/**
	 * Turned off while the code itself writes the placer field, so that only edits made outside
	 * those windows mark the placer dirty.
	 */
	private boolean listenForPlacerChanges = true;
	/**
	 * Once true, fast code selections stop overwriting placer and account; only clear resets it.
	 */
	private boolean placerDirty = false;
	/**
	 * Set by init and run after a successful order has cleared the pad; when null, nothing extra
	 * runs.
	 */
	private Runnable orderSubmittedHandler = null;

	private final DefaultsHelper defaultsHelper;
	private final RegulatoryHelper regulatoryHelper;
	/**
	 * Instrument delivered by the current subscription. It is null between an instrument change
	 * and the arrival of the new instrument, and updateCurrencyCodes needs it to list currencies.
	 */
	private Instrument selectedInstrument;

	@Inject
	public MarketDirectOrderPadComponent(Provider<MarketDirectTradingContext> tradingContextProvider, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
			Provider<OrderPadContext> orderPadContextProvider, Provider<ClientContext> clientContextProvider, PresenterFactory presenterFactory, TradingResultHelper tradingResultHelper,
			InstrumentSubscriptionManager instrumentSubscriptionManager, PermittedOrderTypesCache permittedOrderTypesCache, OrderPadHelperFactory orderPadHelperFactory,
			OrderPadFieldRules orderPadFieldRules, InstoFastCodeCache instoFastCodeCache) {
		this.orderPadContextProvider = orderPadContextProvider;
		this.orderPadFieldRules = orderPadFieldRules;
		this.tradingContextProvider = tradingContextProvider;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.clientContextProvider = clientContextProvider;
		this.presenterFactory = presenterFactory;
		this.tradingResultHelper = tradingResultHelper;
		this.instoFastCodeCache = instoFastCodeCache;
		instrumentSubscription = new SubscriptionWrapper<>(instrumentSubscriptionManager);
		orderHelper = new OrderHelper(this, orderPadContextProvider);

		// The statements below read the @FXML fields, so the UI must be bound onto this instance
		// first.
		FXBinder.bindRootUi(this);

		// Installs a traversal engine built from the listed controls in this order, using the
		// spinner's number field rather than the spinner itself.
		ParentHelper.setTraversalEngine(this, new ParentTraversalEngine(this, new ExplicitTabOrderAlgorithm(crossReference, instrumentId, sideTextField, units, exchangeMarketTextField, orderTypeTextField, price.getNumberField(),
				validityTextField, accountNumber, orderOrigin, submitOrderButton, intermediaryId, capacityOfParticipant, directedWholesale, expiryDate, placer, undisclosed, minimumExecutionQuantity,
				singleFillMinimumQuantity, displayedUnits, orderDestinationTextField, destinationParametersButton, bulkOrder, clearButton, cancelButton)));

		// Must be built before configureInstrument, because the instrument search it creates is
		// restricted to this set.
		listingExchangesForSearch = EnumSet.noneOf(Exchange.class);
		for (ExchangeMarket exchangeMarket : permittedOrderTypesCache.getData().getPermittedExchangeMarkets())
			listingExchangesForSearch.addAll(exchangeMarket.getMatchingListingExchanges());

		// Order matters here. configureCurrencyCode precedes configureExchangeMarket, whose
		// initial updateCurrencyCodes writes the currency box. configureExchangeMarket precedes
		// configureOrderType, which reads the market box's selection.
		configureInstrument();
		configureAccount();
		configureBuySell();
		configureUndisclosed();
		configureCurrencyCode();
		configureExchangeMarket();
		configureOrderType();
		configureOrderDestination();
		configureValidity();
		// Expiry dates are parsed and shown as day, month and four-digit year.
		expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

		// One placer search is shared: the cross reference listener writes the fast code's placers
		// into it, and the placer box searches it.
		InstoPlacerSearch instoPlacerSearch = new InstoPlacerSearch();

		configureCrossReference(instoPlacerSearch);
		configurePlacer(instoPlacerSearch);
		configureCapacityOfParticipant();

		// The helper receives the market, destination, type and validity selections with their
		// option lists, plus the expiry field and the price. Its callback routes back to
		// updateOrderTypeState so field enabling follows its changes. The boxes it reads must
		// already exist, which is why this comes after the configure calls.
		orderDestinationHelper = orderPadHelperFactory.newSuggestBoxOrderDestinationHelper(exchangeMarketSuggestBox.selectedObjectProperty(), exchangeMarketOptions,
				orderDestinationSuggestBox.selectedObjectProperty(), orderDestinationOptions, orderTypeSuggestBox.selectedObjectProperty(), orderTypeOptions,
				validitySuggestBox.selectedObjectProperty(), validityOptions, expiryDate, price, new SuggestBoxOrderDestinationHelper.UpdateOrderTypeStateCallback() {
					@Override
					public void updateOrderTypeState() {
						MarketDirectOrderPadComponent.this.updateOrderTypeState();
					}
				});

		// Sets the button for the destination selected now, because the listener below reacts only
		// to later changes.
		destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestinationSuggestBox.selectedObjectProperty().getValue()));
		orderDestinationChangeListener = new ChangeListener<OrderDestinationTypeProxy>() {
			@Override
			public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue) {
				destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
				// Leaving an algo destination discards the saved parameters, so returning to one
				// starts empty. strategyType is kept, but placeOrder ignores it for non-algo
				// destinations.
				if (!OrderDestinationTypeProxy.supportsAlgos(newValue))
					attributeValueBeans = Collections.emptyList();
			}
		};
		orderDestinationSuggestBox.selectedObjectProperty().addListener(orderDestinationChangeListener);
		// Permission is checked once here, so later changes to the subject's permissions do not
		// reach this pad.
		canExecuteBulkOrders = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
		bulkOrder.setDisable(!canExecuteBulkOrders);
		// Puts these fields into the same blank state that clear produces, so a new pad and a
		// cleared one start alike.
		orderDestinationHelper.resetFields();
		orderDestinationHelper.clearValidityDirty();
		regulatoryData.setValue(null);
		instoFastCodeIntermediaryId = null;
		bulkOrder.setSelected(false);
		attributeValueBeans = Collections.emptyList();
		strategyType = null;
		// Ctrl+X submits the order
		addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				// The event is consumed so the character does not also reach the focused field;
				// onSubmit ignores its event argument, so null is passed.
				if (keyEvent.isControlDown() && keyEvent.getCharacter().equals("\u0018")) {
					keyEvent.consume();
					onSubmit(null);
				}
			}
		});
		// Ties the capacity, directed wholesale, origin and intermediary controls to the shared
		// regulatoryData property; clear resets them through regulatoryHelper.clear.
		regulatoryHelper = new RegulatoryHelper(capacityOfParticipant.valueProperty(), directedWholesale.selectedProperty(), orderOrigin.textProperty(), intermediaryId.textProperty(),
				regulatoryData);
		// Built last because it needs the account suggest box and the cross reference and placer
		// text properties created above.
		defaultsHelper = new DefaultsHelper(orderPadContextProvider, this, accountSuggestBox, regulatoryData, crossReference.textProperty(), placer.textProperty());
	}

	/**
	 * Builds a defaults request from whatever is currently selected, any part of which may be
	 * null, and asks the order pad context for defaults. A non-null answer goes to the destination
	 * helper. Runs on every account or instrument selection change.
	 */
	private void updateDefaultValues() {
		Order.SideType selectedSide = sideSuggestBox.getSelectedObject();
		// A null side stays null rather than being mapped.
		SideTypeProxy side = (selectedSide == null) ? null : ClientObjectMapperUtil.mapClientOrderSideTypeProxy(selectedSide);

		AccountIdProxy accountId = (accountSuggestBox.getSelectedObject() != null) ? accountSuggestBox.getSelectedObject().getAccountId() : null;
		OrderPadDefaultsRequestParamProxy requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
		requestParam.exchangeMarketProperty().setValue(exchangeMarketSuggestBox.getSelectedObject());
		requestParam.accountIdProperty().setValue(accountId);
		// Legs follow the instrument box's current selection; with no instrument selected the list
		// is empty.
		requestParam.legsProperty().setValue(getLegs(side));
		requestParam.sideProperty().setValue(side);
		requestParam.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(orderTypeSuggestBox.getSelectedObject()));
		requestParam.orderDestinationTypeProperty().setValue(orderDestinationSuggestBox.getSelectedObject());

		orderPadContextProvider.get().getDefaults(requestParam).fire(new AbstractReceiver<OrderPadDefaultsProxy>() {
			@Override
			public void onSuccess(OrderPadDefaultsProxy defaults) {
				// A null answer leaves the current field values untouched.
				if (defaults != null) {
					orderDestinationHelper.configureDefaultValues(defaults);
				}
			}
		});
	}

	/**
	 * The placer box offers up to 15 suggestions from the shared placer search after one
	 * character. The listener marks the placer dirty on any non-null text change made while
	 * listening is on, so setting the text to null never marks it.
	 */
	private void configurePlacer(InstoPlacerSearch instoPlacerSearch) {
		placerSuggestBox = new SuggestBoxBuilder(placer).search("Placers", instoPlacerSearch, 15).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay()
				.forceSelection(false).build();
		placerChangeListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
				if (newValue != null) {
					if (listenForPlacerChanges)
						placerDirty = true;
				}
			}
		};
		placer.textProperty().addListener(placerChangeListener);
	}

	/**
	 * This box has no search until the fast code load started in init completes. Every selection
	 * change, including a change to null, goes through onFastCodeSelected.
	 */
	private void configureCrossReference(InstoPlacerSearch instoPlacerSearch) {
		crossReferenceSuggestBox = new SuggestBoxBuilder(crossReference).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();
		crossReferenceChangeListener = new ChangeListener<InstoFastCodeProxy>() {
			@Override
			public void changed(ObservableValue<? extends InstoFastCodeProxy> observableValue, InstoFastCodeProxy instoFastCodeProxy, InstoFastCodeProxy newValue) {
				onFastCodeSelected(newValue, instoPlacerSearch);
			}
		};
		crossReferenceSuggestBox.selectedObjectProperty().addListener(crossReferenceChangeListener);
	}

	/**
	 * Fills the capacity combo with every enum constant, shown through EnumStringConverter.
	 */
	private void configureCapacityOfParticipant() {
		capacityOfParticipant.setConverter(new EnumStringConverter());
		capacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
	}

	/**
	 * Example: a fast code with placers A and B, where B is marked default, makes the placer
	 * search offer A and B, selects B, and selects an account built from only the fast code's
	 * account id. When the placer is dirty, only the intermediary id changes. If several placers
	 * are marked default, the last one in the list wins.
	 */
	void onFastCodeSelected(InstoFastCodeProxy selectedFastCode, InstoPlacerSearch instoPlacerSearch) {

		// The intermediary id is tracked even when the placer is dirty, so it always follows the
		// latest selection.
		if (selectedFastCode != null)
			instoFastCodeIntermediaryId = selectedFastCode.getIntermediaryId();
		else
			instoFastCodeIntermediaryId = null;

		if (!placerDirty) {
			// The placer writes below happen with listening off, so they do not count as edits.
			listenForPlacerChanges = false;
			if (selectedFastCode != null) {
				List<String> orderPlacers = new ArrayList<String>();
				String defaultOrderPlacer = null;
				for (InstoFastCodeOrderPlacerProxy orderPlacerProxy : selectedFastCode.getOrderPlacers()) {
					orderPlacers.add(orderPlacerProxy.getOrderPlacer());
					if (orderPlacerProxy.isDefault())
						defaultOrderPlacer = orderPlacerProxy.getOrderPlacer();
				}
				instoPlacerSearch.setPlacers(orderPlacers);
				// With no default placer, the placer field keeps its current value while the
				// search still offers the new list.
				if (defaultOrderPlacer != null)
					placerSuggestBox.setSelectedSuggestion(new InstoPlacerSearch.InstoPlacerSuggestion(defaultOrderPlacer, true));

				// TODO move into onAccountSelected()?
				AccountProxy accountProxy = EntityProxy.createProxy(AccountProxy.class);
				accountProxy.accountIdProperty().setValue(selectedFastCode.getAccountId());
				accountSuggestBox.setSelectedSuggestion(new BackOfficeAccountSuggestion(accountProxy, 1f));
			} else {
				// Deselecting the fast code empties both placer and account.
				placer.setText(null);
				placerSuggestBox.setSelectedSuggestion(new InstoPlacerSearch.InstoPlacerSuggestion(null, false));
				accountSuggestBox.setSelectedSuggestion(new BackOfficeAccountSuggestion(null, 1f));
			}
		}
		// Runs on every path, including when the placer was dirty.
		listenForPlacerChanges = true;
	}

	/**
	 * Searches back office accounts, showing up to 15 in a wider popup. Every selection change,
	 * including clearing, requests fresh defaults.
	 */
	private void configureAccount() {
		accountSuggestBox = new SuggestBoxBuilder(accountNumber).search("Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 15).visibleSuggestions(15)
				.popupSuggestionsDisplay().preferredListViewWidth(700.0).buildDisplay().build();
		accountChangeListener = new ChangeListener<AccountProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observable, AccountProxy oldValue, AccountProxy newValue) {
				updateDefaultValues();
			}
		};
		accountSuggestBox.selectedObjectProperty().addListener(accountChangeListener);
	}

	/**
	 * Instruments arrive in two ways: dropped from a drag source that carries an instrument id, or
	 * picked in the suggest box. A drop goes straight to onInstrumentChanged and lets the
	 * subscription result fill the box. A pick has already filled the box, so onInstrumentChanged
	 * is told not to fill it.
	 */
	private void configureInstrument() {
		instrumentId.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				InstrumentId insId = DragUtil.getInstrumentId(dragEvent);
				// Drags that start on this field, or that carry no instrument id, are not
				// accepted.
				if (dragEvent.getGestureSource() != instrumentId && insId != null) {
					/* allow for both copying and moving, whatever user chooses */
					dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				dragEvent.consume();
			}
		});

		instrumentId.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
				if (instrumentId != null) {
					onInstrumentChanged(instrumentId, true);
				}
				// The drop is reported complete even when no instrument id was found.
				dragEvent.setDropCompleted(true);
				dragEvent.consume();
			}
		});

		instrumentSuggestBox = new SuggestBoxBuilder(instrumentId).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
		instrumentChangeListener = new ChangeListener<InstrumentSearchResultProxy>() {
			@Override
			public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
				// Instrument details go to OrderHelper before the subscription and the defaults
				// request start.
				orderHelper.configureInstrumentDetails(newValue);
				InstrumentId instrumentId = (newValue != null) ? InstrumentId.forId(newValue.getInstrumentId()) : null;
				onInstrumentChanged(instrumentId, false);
				updateDefaultValues();
			}
		};
		instrumentSuggestBox.selectedObjectProperty().addListener(instrumentChangeListener);
		instrumentSuggestBox.setSearches(getInstrumentSearches());
	}

	/**
	 * Checking undisclosed clears and disables displayed units, and unchecking enables them again.
	 * updateOrderTypeState may still disable them when the order rules do not support a displayed
	 * quantity.
	 */
	private void configureUndisclosed() {
		undisclosedChangeListener = new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					displayedUnits.setText("");
				}
				displayedUnits.setDisable(newValue);
			}
		};
		undisclosed.selectedProperty().addListener(undisclosedChangeListener);
	}

	/**
	 * Side accepts only values found by SideSearch. The updateBuySell call at the end styles the
	 * pad for the starting selection.
	 */
	private void configureBuySell() {
		sideSuggestBox = new SuggestBoxBuilder(sideTextField).search("Side", new SideSearch(), 3).visibleSuggestions(3).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay()
				.forceSelection(true).resetWhileTyping(false).stringConverter(new EnumStringConverter<Order.SideType>("")).build();
		sideTypeChangeListener = new ChangeListener<Order.SideType>() {
			@Override
			public void changed(ObservableValue<? extends Order.SideType> observableValue, Order.SideType oldValue, Order.SideType newValue) {
				updateBuySell();
			}
		};
		sideSuggestBox.selectedObjectProperty().addListener(sideTypeChangeListener);
		updateBuySell();
	}

	/**
	 * Market suggestions come from exchangeMarketOptions, and any market change recomputes the
	 * currency codes. The first updateCurrencyCodes call sets the currency state before any market
	 * is selected.
	 */
	private void configureExchangeMarket() {
		exchangeMarketSuggestBox = new SuggestBoxBuilder(exchangeMarketTextField).search("Market", new ExchangeMarketSearch(exchangeMarketOptions), 3).visibleSuggestions(15).minimumNumberOfCharacters(1)
				.popupSuggestionsDisplay().buildDisplay().forceSelection(true).resetWhileTyping(false).build();
		exchangeMarketSuggestBox.setStringConverter(new ComboBoxStringConverter<ExchangeMarket>() {
			@Override
			public String toString(ExchangeMarket exchangeMarket) {
				// A cleared box shows blank text rather than a market name.
				if (exchangeMarket == null)
					return "";
				// AU is displayed as BEST
				if (exchangeMarket == ExchangeMarket.AU)
					return "BEST";
				else
					return exchangeMarket.getDisplayName();
			}
		});
		exchangeMarketChangeListener = new ChangeListener<ExchangeMarket>() {
			@Override
			public void changed(ObservableValue<? extends ExchangeMarket> observableValue, ExchangeMarket oldValue, ExchangeMarket newValue) {
				updateCurrencyCodes();
			}
		};
		exchangeMarketSuggestBox.selectedObjectProperty().addListener(exchangeMarketChangeListener);
		updateCurrencyCodes();
	}

	/**
	 * The currency box searches currencyCodeOptions, which updateCurrencyCodes replaces whenever
	 * the market or the instrument changes.
	 */
	private void configureCurrencyCode() {
		currencyCodeSuggestBox = new SuggestBoxBuilder(currencyCodeTextField).search("Currency", new SimpleStringSearch(currencyCodeOptions), 3).visibleSuggestions(15).minimumNumberOfCharacters(1)
				.popupSuggestionsDisplay().buildDisplay().forceSelection(true).resetWhileTyping(false).build();
	}

	/**
	 * Currencies come from the subscribed instrument for the selected market. With one code, that
	 * code is selected and the field is disabled. With two codes, the first in the set's iteration
	 * order is selected and the field is enabled so the user can switch. With an empty set, null
	 * is selected and the field is disabled. Without both an instrument and a market, the field is
	 * emptied and disabled.
	 */
	private void updateCurrencyCodes() {
		ExchangeMarket exchangeMarket = exchangeMarketSuggestBox.selectedObjectProperty().getValue();
		if (selectedInstrument != null && exchangeMarket != null) {
			Set<String> currencyCodes = selectedInstrument.getCurrencyCodes(exchangeMarket);
			int size = currencyCodes.size();
			String defaultCurrencyCode;
			if (size == 0)
				defaultCurrencyCode = null;
			else if (size == 1)
				defaultCurrencyCode = currencyCodes.iterator().next();
			else
				defaultCurrencyCode = currencyCodes.iterator().next();

			currencyCodeOptions.setAll(currencyCodes);
			// Both the box's selection and the field text are set, because placeOrder reads the
			// selection while the user sees the text.
			currencyCodeSuggestBox.selectedObjectProperty().setValue(defaultCurrencyCode);
			currencyCodeTextField.setText(defaultCurrencyCode);
			currencyCodeTextField.setDisable(size < 2);

		} else {
			currencyCodeOptions.setAll(Collections.<String> emptyList());
			currencyCodeSuggestBox.selectedObjectProperty().setValue(null);
			currencyCodeTextField.setText(null);
			currencyCodeTextField.setDisable(true);
		}
	}

	/**
	 * The type search offers orderTypeOptions for the selected market. The converter also reads
	 * the market, so how a type is shown can depend on it.
	 */
	private void configureOrderType() {
		OrderTypeSearch orderTypeSearch = new OrderTypeSearch();
		orderTypeSearch.setPermittedOrderTypes(exchangeMarketSuggestBox.selectedObjectProperty(), orderTypeOptions);
		orderTypeSuggestBox = new SuggestBoxBuilder(orderTypeTextField).search("Type", orderTypeSearch, 3).minimumNumberOfCharacters(1).forceSelection(true)
				.stringConverter(new OrderTypeStringConverter(exchangeMarketSuggestBox.selectedObjectProperty())).resetWhileTyping(false).build();
	}

	/**
	 * Destination search reads orderDestinationOptions, the list handed to the destination helper
	 * in the constructor.
	 */
	private void configureOrderDestination() {
		orderDestinationSuggestBox = new SuggestBoxBuilder(orderDestinationTextField).search("Destination", new OrderDestinationSearch(orderDestinationOptions), 3)
				.minimumNumberOfCharacters(1).forceSelection(true).resetWhileTyping(false).stringConverter(new OrderDestinationTypeStringConverter()).build();
	}

	/**
	 * Validity search shows up to 10 entries from validityOptions, the list handed to the
	 * destination helper.
	 */
	private void configureValidity() {
		validitySuggestBox = new SuggestBoxBuilder(validityTextField).search("Validity", new TimeValiditySearch(validityOptions), 10).minimumNumberOfCharacters(1).forceSelection(true)
				.stringConverter(new TimeValidityTypeStringConverter()).resetWhileTyping(false).build();
	}

	/**
	 * Returns a single search category of up to 25 results, restricted to
	 * listingExchangesForSearch.
	 */
	private List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> getInstrumentSearches() {
		InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
		instrumentSearch.setListingExchanges(listingExchangesForSearch);
		return Collections.singletonList(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", instrumentSearch, 25));
	}

	/**
	 * Enables fields from the current type, destination, market and validity. Price is enabled
	 * only for a type that can have a limit price, and its text is cleared when it is disabled.
	 * Each field rule then decides displayed units, undisclosed, minimum execution quantity and
	 * single fill. An unsupported field is reset before it is disabled, so a value entered earlier
	 * is not submitted while the field is greyed out.
	 */
	private void updateOrderTypeState() {
		Order.ClientOrderType selectedValue = orderTypeSuggestBox.selectedObjectProperty().getValue();
		boolean notLimit = (selectedValue == null || !selectedValue.canHaveLimitPrice());
		price.setDisable(notLimit);

		// Example: switching to a limit-capable type while the price reads "0" empties the price,
		// while any other text is kept.
		if (notLimit)
			price.setText("");
		else if ("0".equals(price.getText()))
			price.setText("");

		OrderDestinationTypeProxy orderDestination = orderDestinationSuggestBox.selectedObjectProperty().getValue();
		ExchangeMarket exchangeMarket = exchangeMarketSuggestBox.selectedObjectProperty().getValue();
		boolean supportsDisplayedQty = orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validitySuggestBox.selectedObjectProperty().getValue());
		if (!supportsDisplayedQty)
			displayedUnits.setText("");
		displayedUnits.setDisable(!supportsDisplayedQty);
		boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket, selectedValue, validitySuggestBox.selectedObjectProperty().getValue());
		if (!supportsUndisclosed)
			undisclosed.setSelected(false);
		undisclosed.setDisable(!supportsUndisclosed);
		boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket, selectedValue, validitySuggestBox.selectedObjectProperty().getValue());
		if (!supportsMeq)
			minimumExecutionQuantity.setText("");
		minimumExecutionQuantity.setDisable(!supportsMeq);
		boolean supportsSingleFill = orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket, selectedValue, validitySuggestBox.selectedObjectProperty().getValue());
		if (!supportsSingleFill)
			singleFillMinimumQuantity.setSelected(false);
		singleFillMinimumQuantity.setDisable(!supportsSingleFill);
	}

	/**
	 * Both classes are removed first so a side switch never leaves both. A null side leaves
	 * neither class, giving the neutral style.
	 */
	private void updateBuySell() {
		StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");
		if (sideSuggestBox.selectedObjectProperty().getValue() == Order.SideType.BUY)
			StyleClassUtils.addStyleClass(orderPane, "buyOrderPad");
		else if (sideSuggestBox.selectedObjectProperty().getValue() == Order.SideType.SELL)
			StyleClassUtils.addStyleClass(orderPane, "sellOrderPad");
	}

	/**
	 * A null instrument clears the box; otherwise the box shows a result built from the
	 * instrument, marked as a top hit.
	 */
	private void setInstrument(Instrument instrument) {
		instrumentSuggestBox.setSelectedSuggestion((instrument != null) ? new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true) : null);
	}

	/**
	 * This pad has no account details field, so OrderView callers get null here; the same applies
	 * to account name below.
	 */
	@Override
	public TextField getAccountDetails() {
		return null;
	}

	@Override
	public TextField getAccountNumber() {
		return accountNumber;
	}

	@Override
	public TextField getAccountName() {
		return null;
	}

	@Override
	public TextField getInstrumentId() {
		return instrumentId;
	}

	public TextField getCrossReference() {
		return crossReference;
	}

	/**
	 * Stores the submit hook and loads fast codes; the cross reference box receives its fast code
	 * search only when they arrive. Without a cancel handler, the cancel button is removed from
	 * the button pane.
	 */
	public void init(EventHandler<ActionEvent> cancelButtonActionHandler, Runnable orderSubmittedHandler) {
		this.orderSubmittedHandler = orderSubmittedHandler;
		instoFastCodeCache.loadData(new AbstractReceiver<List<InstoFastCodeProxy>>() {
			@Override
			public void onSuccess(List<InstoFastCodeProxy> response) {
				crossReferenceSuggestBox.setSearches(new SuggestBoxSearchCategory<InstoFastCodeProxy>("Fast Code", new InstoFastCodeSearch(response), 15));
			}
		});
		if (cancelButtonActionHandler != null) {
			cancelButton.setOnAction(cancelButtonActionHandler);
		} else {
			buttonPane.getChildren().removeAll(cancelButton);
		}
	}

	/**
	 * Focus starts on the cross reference field, which is also the first control in the traversal
	 * list.
	 */
	public void initFocus() {
		crossReference.requestFocus();
	}

	/**
	 * Marks the pad stopped so that no new subscription starts, then detaches the drag handlers
	 * and the instrument and account listeners. It destroys and drops three suggest boxes,
	 * disposes the defaults helper and ends the instrument subscription. clear, placeOrder and
	 * updateDefaultValues read the dropped boxes, so the pad must not be used after this.
	 */
	public void destroy() {
		stopped = true;

		orderDestinationHelper.destroy();

		instrumentId.setOnDragOver(null);
		instrumentId.setOnDragDropped(null);

		// A default that the server answers after this must not reach the listeners that read the boxes.
		instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentChangeListener);
		accountSuggestBox.selectedObjectProperty().removeListener(accountChangeListener);
		instrumentSuggestBox.destroy();
		accountSuggestBox.destroy();
		placerSuggestBox.destroy();
		instrumentSuggestBox = null;
		accountSuggestBox = null;
		placerSuggestBox = null;
		
		defaultsHelper.dispose();
		instrumentSubscription.unsubscribe();
	}

	/**
	 * A null code is ignored rather than clearing the instrument.
	 */
	public void setInstrumentCode(InstrumentCode instrumentCode) {
		if (instrumentCode != null)
			setInstrumentId(instrumentCode.getInstrumentId());
	}

	/**
	 * Handled like a drop: the subscription result also fills the suggest box.
	 */
	public void setInstrumentId(InstrumentId instrumentId) {
		onInstrumentChanged(instrumentId, true);
	}

	public PriceSpinner getPrice() {
		return price;
	}

	public SuggestBox<Order.SideType> getSideSuggestBox() {
		return sideSuggestBox;
	}

	/**
	 * Ends the previous subscription and forgets its instrument before anything else, so currency
	 * codes do not use the old instrument. For a null id, the destination helper is told directly.
	 * Otherwise it is told when the instrument arrives, and only then is selectedInstrument set.
	 */
	private void onInstrumentChanged(final InstrumentId instrumentId, boolean updateSuggestBox) {
		instrumentSubscription.unsubscribe();
		price.setInstrument(null);
		selectedInstrument = null;
		if (instrumentId != null) {
			doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {
				@Override
				public void subscribed(InstrumentId instrumentId, Instrument instrument) {
					if (updateSuggestBox) {
						MarketDirectOrderPadComponent.this.setInstrument(instrument);
					}
					price.setInstrument(instrument);
					orderDestinationHelper.onInstrumentChanged(instrument);
					selectedInstrument = instrument;
					updateCurrencyCodes();
				}
			});
		} else {
			orderDestinationHelper.onInstrumentChanged(null);
		}
		// With selectedInstrument reset above, this empties and disables the currency field unless
		// the subscriber has already delivered the new instrument.
		updateCurrencyCodes();
	}

	/**
	 * Subscribes only while the component has not been destroyed.
	 */
	private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber) {

		if (!stopped) {
			instrumentSubscription.subscribe(instrumentId, subscriber);
		}
	}

	/**
	 * Opens the parameters presenter for the current destination with the saved strategy and
	 * parameters. Only a save replaces them.
	 */
	public void onShowDestinationParameters(ActionEvent event) {
		OrderDestinationTypeProxy orderDestination = orderDestinationSuggestBox.selectedObjectProperty().getValue();
		presenterFactory.getAlgorithmParametersPresenter(orderDestination, true, strategyType, attributeValueBeans, new AlgorithmParametersPresenter.OnSaveCallback() {
			@Override
			public void onSave(StrategyTypeProxy strategy, List<AttributeValueBeanProxy> valueBeans) {
				strategyType = strategy;
				attributeValueBeans = valueBeans;
			}
		}).start(this);
	}

	public void onClear(ActionEvent event) {
		clear();
	}

	/**
	 * Button handler whose event is not used, which lets the Ctrl+X filter pass null.
	 */
	public void onSubmit(ActionEvent event) {
		placeOrder();
	}

	/**
	 * Submits order through UI: disable UI buttons until the server request completes. If the order was successfully created it is cleared ready for the next order.
	 */
	public void placeOrder() {

		// disable ui buttons until server finished request
		final ButtonState buttonState = getButtonState();
		// The buttons stay disabled until the result helper runs finallyHandler or the failure
		// path restores them.
		buttonState.disable();
		Runnable finallyHandler = new Runnable() {
			@Override
			public void run() {
				buttonState.restore();
			}
		};

		final Runnable successHandler = new Runnable() {
			@Override
			public void run() {
				// The pad is cleared only on success, and the submitted hook runs after that.
				MarketDirectOrderPadComponent.this.clear();
				if (MarketDirectOrderPadComponent.this.orderSubmittedHandler != null)
					MarketDirectOrderPadComponent.this.orderSubmittedHandler.run();
			}
		};

		Date expiryDate = this.expiryDate.getDateValue();
		BigDecimal price = FormatHelper.toBigDecimal(this.price.getText(), false);
		BigDecimal units = FormatHelper.toBigDecimal(this.units.getText(), true);
		BigDecimal displayedQuantity = FormatHelper.toBigDecimal(displayedUnits.getText(), true);
		BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(this.minimumExecutionQuantity.getText(), true);
		boolean singleFillMinimumQuantity = this.singleFillMinimumQuantity.isSelected();
		Order.SideType orderSideType = sideSuggestBox.selectedObjectProperty().getValue();
		// BUY maps to BUY, SELL or any other non-null side maps to SELL, and null stays null.
		SideTypeProxy side = (orderSideType != null) ? ((orderSideType == Order.SideType.BUY) ? SideTypeProxy.BUY : SideTypeProxy.SELL) : null;
		List<OrderLegProxy> legs = getLegs(side);
		String placer = FormatHelper.nullIfEmpty(this.placer.getText());
		ExchangeMarket exchangeMarket = exchangeMarketSuggestBox.selectedObjectProperty().getValue();
		String currencyCode = currencyCodeSuggestBox.selectedObjectProperty().getValue();
		OrderDestinationTypeProxy orderDestination = orderDestinationSuggestBox.selectedObjectProperty().getValue();

		Order.ClientOrderType orderType = orderTypeSuggestBox.selectedObjectProperty().getValue();
		Order.TimeValidityType timeValidityType = validitySuggestBox.selectedObjectProperty().getValue();
		Order.OrderStyleType orderStyle = Order.OrderStyleType.STANDARD;
		boolean undisclosed = this.undisclosed.isSelected();
		Date placedTimestamp = new Date();
		AccountIdProxy accountId = (accountSuggestBox.selectedObjectProperty().getValue() != null) ? accountSuggestBox.selectedObjectProperty().getValue().getAccountId() : null;
		// Sent as true only when the permission was granted and the checkbox is selected.
		boolean bulkOrder = canExecuteBulkOrders && this.bulkOrder.isSelected();
		RegulatoryDataProxy regulatoryData = getMergedRegulatoryData();
		// Client enums map to proxy enums by constant name, so each pair must share its constant
		// names.
		TimeValidityTypeProxy timeValidityTypeProxy = (timeValidityType == null) ? null : TimeValidityTypeProxy.valueOf(timeValidityType.name());
		ClientOrderTypeProxy orderTypeProxy = (orderType == null) ? null : ClientOrderTypeProxy.valueOf(orderType.name());
		OrderStyleTypeProxy orderStyleTypeProxy = (orderStyle == null) ? null : OrderStyleTypeProxy.valueOf(orderStyle.name());
		StrategyTypeProxy strategyType = null;
		List<AttributeValueBeanProxy> attributeValueBeans = Collections.emptyList();
		// For a non-algo destination, no strategy or parameters are sent, whatever was saved.
		if (OrderDestinationTypeProxy.supportsAlgos(orderDestination)) {
			strategyType = (this.strategyType != null) ? this.strategyType : OrderDestinationTypeProxy.getDefaultAlgoStrategy(orderDestination);
			attributeValueBeans = this.attributeValueBeans;
		}
		String crossReference = FormatHelper.nullIfEmpty(this.crossReference.getText());
		tradingContextProvider.get().createOrder(accountId, placer, exchangeMarket, currencyCode, orderDestination, side, expiryDate, orderTypeProxy, price, timeValidityTypeProxy, units,
				displayedQuantity, undisclosed, minimumExecutionQuantity, orderStyleTypeProxy, legs, placedTimestamp, regulatoryData, bulkOrder, singleFillMinimumQuantity, strategyType,
				attributeValueBeans, crossReference).fire(new AbstractReceiver<TradingResultProxy>(/* loadingIndicator */this) {
			@Override
			public void onSuccess(TradingResultProxy response) {
				// On a server answer, the result helper decides the outcome and runs the handlers;
				// the success handler clears the pad.
				tradingResultHelper.handleInstructionExecuteResult(MarketDirectOrderPadComponent.this, response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				// The buttons are restored here because finallyHandler is passed only to the
				// result helper and does not run on this path.
				super.onFailure(failure);
				buttonState.restore();
			}
		});
	}

	/**
	 * Starts from the shared regulatory data or, when there is none, from a new proxy with agency
	 * capacity. A selected fast code's intermediary id then overrides the intermediary id. When
	 * the property holds a value, that same object is changed, not a copy.
	 */
	private RegulatoryDataProxy getMergedRegulatoryData() {
		RegulatoryDataProxy regulatoryData = this.regulatoryData.getValue();
		if (regulatoryData == null) {
			regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);
			regulatoryData.capacityOfParticipantProperty().setValue(CapacityOfParticipantTypeProxy.AGENCY);
		}
		if (instoFastCodeIntermediaryId != null) {
			regulatoryData.intermediaryIdProperty().setValue(instoFastCodeIntermediaryId);
		}
		return regulatoryData;
	}

	/**
	 * Covers the submit, clear and cancel buttons; placeOrder keeps a single instance for both
	 * disable and restore.
	 */
	private ButtonState getButtonState() {
		return new ButtonState(submitOrderButton, clearButton, cancelButton);
	}

	/**
	 * Build a list of OrderLegProxy required for a create order request.
	 */
	private List<OrderLegProxy> getLegs(SideTypeProxy side) {

		// create order request needs the proxy objects
		return asInstrumentLegs(side, instrumentSuggestBox.getSelectedObject());
	}

	/**
	 * No selected instrument gives an empty list. Otherwise it returns one leg built from the
	 * search result's id, listing exchange and security code with the given side.
	 */
	private List<OrderLegProxy> asInstrumentLegs(SideTypeProxy side, InstrumentSearchResultProxy instrumentSearchResult) {
		if (instrumentSearchResult == null)
			return Collections.emptyList();
		return Collections.singletonList(MarketData.buildLeg(InstrumentId.forId(instrumentSearchResult.getInstrumentId()), instrumentSearchResult.getListingExchange(),
				instrumentSearchResult.getSecurityCode(), side, null, 1, null));
	}

	/**
	 * Resets the entry fields and the hidden state: saved algo parameters, fast code intermediary
	 * id, selected instrument and regulatory data. Placer listening is off during the reset and
	 * placerDirty is set false near the end, so clearing the placer does not leave it dirty.
	 */
	private void clear() {
		listenForPlacerChanges = false;
		crossReferenceSuggestBox.clear();
		crossReference.setText("");
		placerSuggestBox.clear();
		placer.setText("");
		accountSuggestBox.clear();
		accountNumber.setText("");
		instrumentSuggestBox.clear();
		instrumentId.setText("");
		sideSuggestBox.selectedObjectProperty().setValue(null);
		// Called directly as well, because setting a side that is already null fires no change.
		updateBuySell();
		expiryDate.setDateValue(null);
		orderDestinationHelper.resetFields();
		price.setText("");
		units.setText("");
		undisclosed.setSelected(false);
		displayedUnits.setText("");
		minimumExecutionQuantity.setText("");
		singleFillMinimumQuantity.setSelected(false);
		instoFastCodeIntermediaryId = null;
		regulatoryHelper.clear();
		orderDestinationHelper.clearValidityDirty();
		bulkOrder.setSelected(false);
		attributeValueBeans = Collections.emptyList();
		strategyType = null;
		placerDirty = false;
		listenForPlacerChanges = true;
		defaultsHelper.clear();
		selectedInstrument = null;
	}

	/**
	 * Searches a collection held by reference, so later changes to that list show in later
	 * searches. Matching is a case-insensitive prefix. Example: query "au" against AUD and USD
	 * returns AUD, and it is not a top hit, because only an exact case-sensitive match is one.
	 * maxResults is not applied.
	 */
	private static class SimpleStringSearch implements SuggestBoxSearch<String> {

		private final Collection<String> values;

		private SimpleStringSearch(Collection<String> currencyCodeOptions) {
			this.values = currencyCodeOptions;
		}

		@Override
		public void findMatches(String query, int maxResults, Callback<String> callback) {
			List<Suggestion<String>> suggestions = new ArrayList<>();
			for (String value : values) {
				// Each value in the collection must be non-null.
				if (value.toUpperCase().startsWith(query.toUpperCase()))
					suggestions.add(new SimpleSuggestion(value.equals(query), value));
			}
			callback.onSuggestionsReady(query, new Response<>(this, suggestions, false));
		}

		@Override
		public void findExact(String query, FindExactCallback<String> callback) {
			String match = null;
			for (String value : values) {
				if (value.equalsIgnoreCase(query)) {
					match = value;
					break;
				}
			}
			callback.onComplete(match);
		}
	}

	/**
	 * A suggestion whose shown text, replacement text and underlying object are all the same
	 * string.
	 */
	private static class SimpleSuggestion implements Suggestion<String> {

		private final boolean topHit;
		private final String value;

		private SimpleSuggestion(boolean topHit, String value) {
			super();
			this.topHit = topHit;
			this.value = value;
		}

		@Override
		public String getSuggestionText() {
			return value;
		}

		@Override
		public String getReplacementText() {
			return value;
		}

		@Override
		public boolean isTopHit() {
			return topHit;
		}

		@Override
		public String getUnderlyingObject() {
			return value;
		}
	}
}
