/*
 * Shows one exchange-traded option alongside its underlying stock, fills editable pricing inputs
 * from a valuation parameter set, and runs a valuation whose results reach read-only fields
 * through bindings. A selection arrives either as a direct showOption call or as an
 * OptionSelectedEvent on the event bus, once init has registered the component. showOption
 * subscribes to the option's price data, then inside that callback to the underlying's, then makes
 * sure a parameter set exists before onAllPriceDataAvailable builds a new OptionValuation, binds
 * its outputs and fills the inputs. Dividends are fetched when the underlying's security code
 * differs from the one already loaded, and the first calculation waits for them; afterwards the
 * Calculate button rebuilds the parameters from what the user typed.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.ris.DividendInfoProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuation;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSetAndStockCode;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationTask;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class OptionValuationToolComponent extends StackPane {

	/**
	 * Renders the option expiry as abbreviated month, two-digit day and four-digit year; one
	 * instance is shared by every component of this class.
	 */
	private static final SimpleDateFormat EXPIRY_DATE_FORMAT = new SimpleDateFormat("MMM dd yyyy");
	/**
	 * Used both to parse user inputs and to show valuation results: at least one integer digit and
	 * one to four fraction digits, so 2 shows as 2.0 and 1.23456 as 1.2346.
	 */
	private static final NumberFormat VALUE_FORMAT = new DecimalFormat("#0.0###");

	/**
	 * emptyState and optionDetails swap visibility when an option is shown; managed is switched
	 * together with visible so the hidden pane takes no layout space.
	 */
	@FXML private HBox emptyState;

	@FXML private GridPane optionDetails;

	@FXML private TextField optionCode;
	@FXML private TextField optionDescription;
	@FXML private TextField optionType;
	@FXML private TextField expiry;
	@FXML private TextField contractSize;
	@FXML private TextField optionStyle;
	@FXML private TextField strike;
	@FXML private TextField pqf;

	/**
	 * bestBid and bestAsk are bound to live option prices, so they have to be unbound before being
	 * set by hand, as clear does.
	 */
	@FXML private TextField bestBid;
	@FXML private TextField bestAsk;
	@FXML private TextField underlyingPrice;

	/**
	 * Editable inputs read back by onCalculateClicked, so what the user types here overrides the
	 * loaded parameters.
	 */
	@FXML private TextField riskFreeRate;
	@FXML private TextField dividendYield;
	@FXML private TextField volatility;
	@FXML private TextField daysToMaturity;

	/**
	 * Each visualizer is cleared and possibly set again by toBigDecimal or toInteger on every
	 * calculation.
	 */
	private AdHocErrorVisualizer underlyingPriceError;
	private AdHocErrorVisualizer rfrError;
	private AdHocErrorVisualizer dividendYieldError;
	private AdHocErrorVisualizer volatilityError;
	private AdHocErrorVisualizer daysToMaturityError;

	/**
	 * Result fields bound to the current OptionValuation in onAllPriceDataAvailable and unbound in
	 * destroy.
	 */
	@FXML private TextField delta;
	@FXML private TextField gamma;
	@FXML private TextField theta;
	@FXML private TextField vega;
	@FXML private TextField rho;
	@FXML private Label theoreticalValueLabel;
	@FXML private TextField theoreticalValue;
	@FXML private TextField annualizedTheta;
	@FXML private TextField expiryVega;
	@FXML private TextField expiryRho;
	@FXML private TextField impliedVolatilityBid;
	@FXML private TextField impliedVolatilityAsk;
	@FXML private TextField volga;
	@FXML private TextField vanna;

	@FXML private TableView<DividendInfoProxy> dividendsTable;
	@FXML private TableColumn<DividendInfoProxy, Date> exDivDateColumn;
	@FXML private TableColumn<DividendInfoProxy, BigDecimal> dividendAmountColumn;

	@FXML private AnchorPane underlyingContent;
	@FXML private Button calculateButton;

	private final MarketData marketData;
	private final Provider<CompanyContext> companyContextProvider;
	private final EventBus eventBus;
	private final RequestTokenFactory requestTokenFactory;
	private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
	private final MarketInfoHelper underlyingMarketInfoHelper;

	/**
	 * Pending dividend-rate request, cancelled when a different underlying is shown before it
	 * answers.
	 */
	private RequestHandle currentRequest;
	/**
	 * Replaced on every onAllPriceDataAvailable and null until the first option has loaded, which
	 * is why the calculate button starts disabled.
	 */
	private OptionValuation optionValuation;
	/**
	 * Parameters last loaded for the shown option; onCalculateClicked keeps their option type,
	 * style and exercise price and replaces the rest with user input.
	 */
	private OptionValuationParameterSet optionValuationParameterSet;
	private Object eventSource;
	private WidgetProgress widgetProgress;

	/**
	 * Underlying security code whose dividends are in the table, used to skip refetching for the
	 * same stock; null forces the next showing to fetch again.
	 */
	private String keyDataOfSecurityCode;
	/**
	 * Latest option passed to ensureParameterSetAvailable; a parameter lookup whose option no
	 * longer matches this is ignored.
	 */
	private InstrumentId currentOptionCode;
	/**
	 * When true, option selections from any event source are shown, not only those from the source
	 * passed to init.
	 */
	private BooleanProperty linked = new SimpleBooleanProperty();
	private SubscriptionHandle optionPriceSubscriptionHandle;
	private SubscriptionHandle underlyingPriceSubscriptionHandle;

	@Inject
	public OptionValuationToolComponent(MarketData marketData, Provider<CompanyContext> companyContextProvider,
			EventBus eventBus, RequestTokenFactory requestTokenFactory,
			InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
			MarketInfoHelperFactory marketInfoHelperFactory)
	{
		this.marketData = marketData;
		this.companyContextProvider = companyContextProvider;
		this.eventBus = eventBus;
		this.requestTokenFactory = requestTokenFactory;
		this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
		// The @FXML fields are never assigned in this class and the lines below use them, so this
		// call has to stay ahead of them.
		FXBinder.bindRootUi(this);

		// Create Market Info Component
		MarketInfoWidget underlyingInfo = new MarketInfoWidget();
		underlyingContent.getChildren().setAll(underlyingInfo);
		underlyingMarketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(underlyingInfo);

		// Hide theoretical value
		underlyingMarketInfoHelper.hideTheoreticalValue();
		underlyingMarketInfoHelper.setEmptyText("Select an Option to view market info");

		initDividendTableColumns();
		// Each visualizer watches its field's text and places messages to the right of the field.
		underlyingPriceError = new AdHocErrorVisualizer(underlyingPrice, underlyingPrice.textProperty(), Side.RIGHT);
		rfrError = new AdHocErrorVisualizer(riskFreeRate, riskFreeRate.textProperty(), Side.RIGHT);
		dividendYieldError = new AdHocErrorVisualizer(dividendYield, dividendYield.textProperty(), Side.RIGHT);
		volatilityError = new AdHocErrorVisualizer(volatility, volatility.textProperty(), Side.RIGHT);
		daysToMaturityError = new AdHocErrorVisualizer(daysToMaturity, daysToMaturity.textProperty(), Side.RIGHT);

		// Stays disabled until a valuation exists, since onCalculateClicked dereferences
		// optionValuation and optionValuationParameterSet.
		calculateButton.setDisable(true);
	}

	/**
	 * Cells read the dividendDate and value properties by name, so renaming those accessors on
	 * DividendInfoProxy would leave the columns blank; amounts show two decimals with grouping,
	 * e.g. 1234.5 as 1,234.50.
	 */
	private void initDividendTableColumns() {
		exDivDateColumn.setCellValueFactory(new PropertyValueFactory<>("dividendDate"));
		exDivDateColumn.setCellFactory(new DateCellFactory());
		dividendAmountColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
		dividendAmountColumn.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#,##0.00")));
	}

	/**
	 * Has to run before selection events are handled: it records the source that filters
	 * OptionSelectedEvent and the progress indicator handed to lookups, then registers on the
	 * event bus.
	 */
	public void init(Object eventSource, WidgetProgress widgetProgress) {
		this.eventSource = eventSource;
		this.widgetProgress = widgetProgress;
		eventBus.register(this);
	}

	/**
	 * Counterpart of init; it releases only the bus registration and the result bindings, leaving
	 * price subscriptions and the bid/ask bindings to clear.
	 */
	public void destroy() {
		eventBus.unregister(this);
		theoreticalValue.textProperty().unbind();
		delta.textProperty().unbind();
		gamma.textProperty().unbind();
		theta.textProperty().unbind();
		annualizedTheta.textProperty().unbind();
		vega.textProperty().unbind();
		expiryVega.textProperty().unbind();
		rho.textProperty().unbind();
		expiryRho.textProperty().unbind();
		vanna.textProperty().unbind();
		volga.textProperty().unbind();
		impliedVolatilityBid.textProperty().unbind();
		impliedVolatilityAsk.textProperty().unbind();
	}

	/**
	 * Resets every displayed value and forgets the cached dividend security code, so the next
	 * option shown reloads dividends; it does not bring back the empty-state pane.
	 */
	public void clear() {
		optionCode.setText("");
		optionDescription.setText("");
		expiry.setText("");
		optionType.setText("");
		optionStyle.setText("");
		strike.setText("");
		pqf.setText("");
		contractSize.setText("");

		bestBid.textProperty().unbind();
		bestBid.setText("");
		bestAsk.textProperty().unbind();
		bestAsk.setText("");
		underlyingMarketInfoHelper.clear();
		underlyingPrice.setText("");

		riskFreeRate.setText("");
		dividendYield.setText("");
		volatility.setText("");
		daysToMaturity.setText("");

		dividendsTable.getItems().clear();
		keyDataOfSecurityCode = null;

		// optionValuation stays null until the first option finishes loading.
		if (optionValuation != null)
			optionValuation.clear();

		calculateButton.setDisable(true);
		unsubscribePriceDataSubscriptions();
	}

	/**
	 * Each handle is nulled after unsubscribing so a second call does nothing.
	 */
	private void unsubscribePriceDataSubscriptions() {
		if (optionPriceSubscriptionHandle != null) {
			optionPriceSubscriptionHandle.unsubscribe();
			optionPriceSubscriptionHandle = null;
		}
		if (underlyingPriceSubscriptionHandle != null) {
			underlyingPriceSubscriptionHandle.unsubscribe();
			underlyingPriceSubscriptionHandle = null;
		}
	}

	public BooleanProperty linkedProperty() {
		return linked;
	}

	@Subscribe
	public void onOptionSelected(OptionSelectedEvent event) {
		// Accepts events from any source when linked, otherwise only those whose source is the
		// object given to init; the event's parameter set may be null, in which case
		// ensureParameterSetAvailable fetches it.
		if (linked.get() || event.getSource() == eventSource)
			showOption(event.getOptionPriceData().getInstrumentCode(), event.getOptionValuationParameterSet(), event.getUnderlyingPriceData().getInstrumentCode());
	}

	/**
	 * Used when only the option code is known: clears the view, looks up the parameter set and
	 * underlying id, then hands over to the three-argument overload.
	 */
	public void showOption(final InstrumentCode optionInstrumentCode) {
		clear();

		// The response is acted on only while this token is still current, so a later selection
		// wins over a slow lookup.
		final RequestToken requestToken = requestTokenFactory.take();
		marketData.getOptionValuationParameterSet(optionInstrumentCode.getInstrumentId(), new AbstractReceiver<OptionValuationParameterSetAndStockCode>(widgetProgress, this) {
			@Override public void onSuccess(OptionValuationParameterSetAndStockCode response) {
				if (!requestToken.isCurrent())
					return;

				if (response != null) {
					// The underlying is taken to trade on ASX in AUD.
					InstrumentCode underlyingInstrumentCode = new InstrumentCode(response.getUnderlyingInstrumentId(), ExchangeMarket.ASX, "AUD");
					showOption(optionInstrumentCode, response.getOptionValuationParameterSet(), underlyingInstrumentCode);
				}
				else {
					clear();
					new MessageBox().showMessage(OptionValuationToolComponent.this, "Error", "No option valuation parameters found for selected instrument");
				}
			}
		});
	}

	/**
	 * Runs the subscription chain; the parameter set may be null. Unlike the one-argument form it
	 * does not clear first, so the dividend table and its cached code survive when the same
	 * underlying is shown again.
	 */
	public void showOption(final InstrumentCode optionInstrumentCode, final OptionValuationParameterSet optionValuationParameterSet, final InstrumentCode underlyingInstrumentCode) {
		// Takes a token without keeping it; the one-argument overload compares its own token with
		// isCurrent before continuing.
		requestTokenFactory.take();
		emptyState.visibleProperty().setValue(false);
		emptyState.managedProperty().setValue(false);
		optionDetails.visibleProperty().setValue(true);
		optionDetails.managedProperty().setValue(true);
		calculateButton.setDisable(true);

		// Drops the subscriptions of any option shown before, so their callbacks cannot start
		// another valuation.
		unsubscribePriceDataSubscriptions();

		optionPriceSubscriptionHandle = instrumentPriceDataSubscriptionManager.subscribe(optionInstrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
			@Override  public void subscribed(InstrumentCode instrumentCode, final InstrumentPriceData optionPriceData) {
				// The underlying is subscribed only after the option's data first arrives, and its
				// handle is stored then; onAllPriceDataAvailable runs only once both have
				// delivered.
				underlyingPriceSubscriptionHandle = instrumentPriceDataSubscriptionManager.subscribe(underlyingInstrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
					@Override
					public void subscribed(InstrumentCode instrumentCode, final InstrumentPriceData underlyingPriceData) {
						ensureParameterSetAvailable(optionPriceData, optionValuationParameterSet, new OptionValuationParameterSetAvailableCallback() {
							@Override
							public void onOptionValuationParameterSetAvailable(OptionValuationParameterSet optionValuationParameterSet)
							{
								onAllPriceDataAvailable(optionPriceData, optionValuationParameterSet, underlyingPriceData);
							}
						});
					}
				});
			}
		});

	}

	/**
	 * Builds a fresh OptionValuation and rebinds every result field to it; binding an already
	 * bound JavaFX property replaces the earlier binding, so the previous valuation stops driving
	 * the fields. It then fills the option details and inputs, and calculates either at once or
	 * after dividends for a new underlying have loaded.
	 */
	private void onAllPriceDataAvailable(InstrumentPriceData optionPriceData, OptionValuationParameterSet optionValuationParameterSet, InstrumentPriceData underlyingPriceData) {
		this.optionValuationParameterSet = optionValuationParameterSet;
		optionValuation = new OptionValuation(optionPriceData.getInstrument(), optionPriceData);

		theoreticalValue.textProperty().bind(new CurrencyBinding(optionValuation.premiumProperty()));
		delta.textProperty().bind(new ValuationResultValueBinding(optionValuation.deltaSpotProperty()));
		gamma.textProperty().bind(new ValuationResultValueBinding(optionValuation.gammaProperty()));
		theta.textProperty().bind(new ValuationResultValueBinding(optionValuation.thetaProperty()));
		annualizedTheta.textProperty().bind(new ValuationResultValueBinding(optionValuation.annualizedThetaProperty()));
		vega.textProperty().bind(new ValuationResultValueBinding(optionValuation.vegaProperty()));
		expiryVega.textProperty().bind(new ValuationResultValueBinding(optionValuation.expiryVegaProperty()));
		rho.textProperty().bind(new ValuationResultValueBinding(optionValuation.rhoProperty()));
		expiryRho.textProperty().bind(new ValuationResultValueBinding(optionValuation.expiryRhoProperty()));
		vanna.textProperty().bind(new ValuationResultValueBinding(optionValuation.vannaProperty()));
		volga.textProperty().bind(new ValuationResultValueBinding(optionValuation.volgaProperty()));
		impliedVolatilityBid.textProperty().bind(new ValuationResultValueBinding(optionValuation.impliedVolatilityPropertyBid()));
		impliedVolatilityAsk.textProperty().bind(new ValuationResultValueBinding(optionValuation.impliedVolatilityPropertyAsk()));

		// Market info for the underlying is likewise fixed to ASX and AUD.
		underlyingMarketInfoHelper.configureMarketInfo(underlyingPriceData.getInstrumentId(), ExchangeMarket.ASX, "AUD");

		Instrument instrument = optionPriceData.getInstrument();
		optionCode.setText(instrument.getSecurityCode());
		optionDescription.setText(instrument.getDescription());
		expiry.setText(EXPIRY_DATE_FORMAT.format(instrument.getExpiryDate()));
		optionType.setText(EnumUtil.getNameAsCamelCase(instrument.getOptionType()));
		optionStyle.setText(EnumUtil.getNameAsCamelCase(instrument.getOptionStyle()));
		strike.setText(Formats.CURRENCY_FORMAT.format(instrument.getStrikePrice()));
		pqf.setText(Formats.UNITS_FORMAT.format(instrument.getPriceQuotationFactor()));
		contractSize.setText(Formats.UNITS_FORMAT.format(instrument.getContractSize()));

		bestBid.textProperty().bind(new CurrencyBinding(optionPriceData.bestBidProperty()));
		bestAsk.textProperty().bind(new CurrencyBinding(optionPriceData.bestAskProperty()));
		// Starts from the underlying's last traded price as OptionValuationTask derives it; the
		// user may overwrite it before calculating.
		underlyingPrice.setText(Formats.formatNumber(OptionValuationTask.getUnderlyingLtp(underlyingPriceData), Formats.CURRENCY_FORMAT));

		// These values are read back through VALUE_FORMAT by onCalculateClicked, so whatever the
		// currency format writes has to parse there.
		riskFreeRate.setText(Formats.formatNumber(optionValuationParameterSet.getRiskFreeRate(), Formats.CURRENCY_FORMAT));
		dividendYield.setText(Formats.formatNumber(optionValuationParameterSet.getDividendYield(), Formats.CURRENCY_FORMAT));
		volatility.setText(Formats.formatNumber(optionValuationParameterSet.getAsxVolatility(), Formats.CURRENCY_FORMAT));
		daysToMaturity.setText(Integer.toString(optionValuationParameterSet.getDaysToMaturity()));

		String underlyingSecurityCode = underlyingPriceData.getInstrument().getSecurityCode();
		// For the same stock the current dividend table is reused and the valuation runs straight
		// away.
		if (!underlyingSecurityCode.equals(keyDataOfSecurityCode)) {
			if (currentRequest != null)
				currentRequest.cancel();

			keyDataOfSecurityCode = underlyingSecurityCode;
			currentRequest = companyContextProvider.get().getDividendRates(underlyingSecurityCode)
				.fire(new AbstractReceiver<List<DividendInfoProxy>>() {
					@Override public void onSuccess(List<DividendInfoProxy> response) {
						dividendsTable.getItems().setAll(response);
						// The first valuation waits for the dividends, and the button is enabled
						// only after it has run.
						onCalculateClicked();
						calculateButton.setDisable(false);
					}

					@Override public void onFailure(InvocationFailure failure) {
						// Forgetting the code makes the next showing of this underlying try again;
						// the calculate button stays disabled.
						keyDataOfSecurityCode = null;
						super.onFailure(failure);
					}
				});
		}
		else {
			onCalculateClicked();
			calculateButton.setDisable(false);
		}
	}

	public void initFocus() {
		underlyingPrice.requestFocus();
	}

	/**
	 * Reads the five inputs, stops if any failed to parse, builds a parameter set from them plus
	 * the option type, style and exercise price last loaded, and calls run on the task directly;
	 * results reach the screen through the bindings set in onAllPriceDataAvailable.
	 */
	@FXML
	public void onCalculateClicked() {
		BigDecimal underlyingPriceValue = toBigDecimal(underlyingPrice, underlyingPriceError);
		BigDecimal rfrValue = toBigDecimal(riskFreeRate, rfrError);
		BigDecimal dividendYieldValue = toBigDecimal(dividendYield, dividendYieldError);
		BigDecimal asxVolatility = toBigDecimal(volatility, volatilityError);
		int daysToMaturityValue = toInteger(daysToMaturity, daysToMaturityError);

		// All five fields are parsed before this check so each shows its own error at once; a
		// failed parse leaves null or 0, which must not reach the valuation.
		if (underlyingPriceError.isError() || rfrError.isError() || dividendYieldError.isError() ||	volatilityError.isError() || daysToMaturityError.isError())
			return;

		theoreticalValueLabel.setText("Ind Value");

		// Year fraction on a 365-day basis, e.g. 73 days gives 0.2 and 0 days gives 0.
		BigDecimal fraction = BigDecimal.valueOf(daysToMaturityValue / 365.0);
		OptionValuationParameterSet overriddenParameters = new OptionValuationParameterSet(
				optionValuationParameterSet.getOptionType(),
				optionValuationParameterSet.getOptionStyle(),
				daysToMaturityValue,
				fraction,
				optionValuationParameterSet.getExercisePrice(),
				dividendYieldValue,
				rfrValue,
				asxVolatility);

		optionValuation.setValuationParameterSet(overriddenParameters);

		OptionValuationTask valuationTask = new OptionValuationTask(underlyingPriceValue, optionValuation);
		valuationTask.run();
	}

	/**
	 * Empty or non-numeric text shows the error and returns null; text that starts with a number
	 * is read up to where the number ends, e.g. "1.5x" gives 1.5. The value passes through a
	 * double before becoming a BigDecimal.
	 */
	private BigDecimal toBigDecimal(TextField textField, AdHocErrorVisualizer errorVisualizer) {
		errorVisualizer.clear();
		BigDecimal result = null;
		try {
			result = BigDecimal.valueOf(VALUE_FORMAT.parse(textField.getText()).doubleValue());
		} catch (ParseException e) {
			errorVisualizer.showError("Enter a valid value");
		}
		return result;
	}

	/**
	 * Stricter than toBigDecimal: Integer.parseInt rejects spaces, a decimal point or any extra
	 * character, e.g. "30.0", and a failure returns 0 with the error shown.
	 */
	private int toInteger(TextField textField, AdHocErrorVisualizer errorVisualizer) {
		errorVisualizer.clear();
		int result = 0;
		try {
			result = Integer.parseInt(textField.getText());
		} catch (NumberFormatException e) {
			errorVisualizer.showError("Enter a valid value");
		}
		return result;
	}

	/**
	 * Records the option as current before any lookup so an older lookup's reply is dropped. A
	 * given parameter set goes to the callback at once; otherwise it is fetched, and an empty
	 * reply clears the view and shows an error.
	 */
	private void ensureParameterSetAvailable(InstrumentPriceData optionPriceData, OptionValuationParameterSet optionValuationParameterSet, final OptionValuationParameterSetAvailableCallback callback) {
		currentOptionCode = optionPriceData.getInstrumentId();
		final InstrumentId optionCode = currentOptionCode;
		if (optionValuationParameterSet == null) {
			marketData.getOptionValuationParameterSet(optionPriceData.getInstrumentId(), new AbstractReceiver<OptionValuationParameterSetAndStockCode>(widgetProgress, this) {
				@Override
				public void onSuccess(OptionValuationParameterSetAndStockCode response) {
					if (!optionCode.equals(currentOptionCode))
						return;

					if (response != null) {
						callback.onOptionValuationParameterSetAvailable(response.getOptionValuationParameterSet());
					}
					else {
						clear();
						new MessageBox().showMessage(OptionValuationToolComponent.this, "Error", "No option valuation parameters found for selected instrument");
					}
				}
			});
		}
		else {
			callback.onOptionValuationParameterSetAvailable(optionValuationParameterSet);
		}
	}

	/**
	 * Continuation for ensureParameterSetAvailable, called either straight away or from the lookup
	 * reply.
	 */
	interface OptionValuationParameterSetAvailableCallback {
		void onOptionValuationParameterSetAvailable(OptionValuationParameterSet optionValuationParameterSet);
	}

	/**
	 * Formats a numeric observable as currency and shows "--" while it is null; the constructor
	 * binds to the source so the text recomputes whenever it changes.
	 */
	private static class CurrencyBinding extends StringBinding {
		private final ObservableValue<? extends Number> observableValue;

		public CurrencyBinding(ObservableValue<? extends Number> observableValue) {
			this.observableValue = observableValue;
			bind(observableValue);
		}

		@Override protected String computeValue() {
			Number value = observableValue.getValue();
			if (value != null)
				return Formats.CURRENCY_FORMAT.format(value);
			else
				return "--";
		}
	}

	/**
	 * Like CurrencyBinding but uses VALUE_FORMAT and shows an empty string for null, e.g. 0.5 as
	 * 0.5 and 2 as 2.0.
	 */
	private static class ValuationResultValueBinding extends StringBinding {
		private final ObservableValue<? extends Number> observableValue;

		public ValuationResultValueBinding(ObservableValue<? extends Number> observableValue) {
			this.observableValue = observableValue;
			bind(observableValue);
		}

		@Override protected String computeValue() {
			Number value = observableValue.getValue();
			if (value != null)
				return VALUE_FORMAT.format(value);
			else
				return "";
		}
	}

}
