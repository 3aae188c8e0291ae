/*
 * Holds one tradable instrument decoded from market-data push messages and exposes its fields both
 * as plain getters and as lazily created observables. updateFromPush overwrites each field from an
 * MDPInstrument, builds the display description and the security-exchange code, converts legs,
 * regroups per-market instrument codes by exchange market and base currency, and picks price tick
 * data. Observable properties are created only on first request and seeded with the current value;
 * the private setters then forward later pushes to them. The trading-state properties are bound
 * through the shared MarketData to status objects keyed by market, type, class, underlying and
 * instrument, and dispose unbinds three of them.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.PriceTickHelper;
import au.com.bravitro.trademax.client.marketdata.support.ActiveSessionStateBinding;
import au.com.bravitro.trademax.client.marketdata.support.CXAInstrumentStateBinding;
import au.com.bravitro.trademax.client.marketdata.support.InstrumentSessionStateBinding;
import au.com.bravitro.trademax.client.marketdata.support.TradingSessionStateBinding;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;
import com.dionglobal.trademax.mdp.protocol.MDPInstrument;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCodeValue;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentLeg;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class Instrument implements Disposable {

	/**
	 * Instruments whose type is in this set and that carry an option type get a description
	 * generated from expiry, option type, strike, style and contract size instead of the pushed
	 * description text.
	 */
	private static final Set<MDPInstrumentType> MATURING_INSTRUMENT_TYPES = new HashSet<>(
			Arrays.asList(MDPInstrumentType.INSTRUMENT_TYPE_OPTION, MDPInstrumentType.INSTRUMENT_TYPE_WARRANT));

	/**
	 * Shared market-data store; only the state-binding methods read from it.
	 */
	private final MarketData marketData;

	private InstrumentId instrumentId;
	private Exchange exchange;
	private String securityCode;
	private String securityAndExchangeCode;
	private String description;
	private String marketId;
	private String instrumentTypeId;
	private String instrumentClassId;
	private String underlyingId;
	private String linkedUnderlyingId;
	/**
	 * Null when the last push had no legs; callers read it through getLegs, which never returns
	 * null.
	 */
	private List<InstrumentLeg> legs;
	private BigDecimal priceQuotationFactor;
	private BigDecimal premiumMultiplier;
	private BigDecimal strikePrice;
	private BigDecimal contractSize;
	private DTOptionType optionType;
	private DTOptionStyle optionStyle;
	private Date expiryDate;
	private boolean active;
	/**
	 * Per-market code entries keyed by exchange market plus base currency; rebuilt from scratch on
	 * every push.
	 */
	private Map<InstrumentCodeKey, InstrumentCodeValue> instrumentCodeValues = new HashMap<>();
	private PriceTickData priceTickData;
	private String isin;
	private boolean option, warrant;
	private BigDecimal tracrConversionFactor;
	private String tracrCurrencyIdentifier;
	private String underlyingCommodityId;
	private boolean weeklyOption;

	// Store and record the instrument, trading and active state
	// property.
	private LiteObjectProperty<TradingState> instrumentSessionStateProperty;
	private LiteObjectProperty<TradingState> tradingSessionStateProperty;
	private LiteObjectProperty<TradingState> activeSessionStateProperty;

	/**
	 * Each observable mirror stays null until its accessor is first called, and the matching
	 * setter updates it only when it already exists.
	 */
	private LiteStringObservable securityAndExchangeCodeProperty;
	private LiteStringObservable descriptionProperty;
	private LiteObjectProperty<TradingState> cxaInstrumentStateProperty;

	private LiteStringObservable underlyingCommodityIdProperty;
	private LiteStringObservable tracrCurrencyIdentifierProperty;
	private LiteObjectProperty<BigDecimal> tracrConversionFactorProperty;

	/**
	 * Map key pairing an exchange market with an optional base currency code; a null currency is a
	 * valid key distinct from any named currency.
	 */
	private static class InstrumentCodeKey {
		private final ExchangeMarket exchangeMarket;
		private final String currencyCode;

		private InstrumentCodeKey(ExchangeMarket exchangeMarket, String currencyCode) {
			this.exchangeMarket = exchangeMarket;
			this.currencyCode = currencyCode;
		}

		public ExchangeMarket getExchangeMarket() {
			return exchangeMarket;
		}

		public String getCurrencyCode() {
			return currencyCode;
		}

		/**
		 * Exchange markets are compared by reference and currency codes with Objects.equals, so
		 * two keys match only when both parts agree, including both currencies being null.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			InstrumentCodeKey that = (InstrumentCodeKey) o;
			if (this.exchangeMarket == that.exchangeMarket && Objects.equals(this.currencyCode, that.currencyCode)) {
				return true;
			}
			return false;
		}

		/**
		 * Hashes the same two fields that equals compares, keeping HashMap lookups consistent with
		 * equality.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(exchangeMarket, currencyCode);
		}
	}

	/**
	 * Leaves every field except the id and market data unset: legs, tick data, description and
	 * exchange stay null and flags false until updateFromPush is called.
	 */
	public Instrument(InstrumentId instrumentId, MarketData marketData) {
		this.marketData = marketData;
		this.instrumentId = instrumentId;
	}

	public Instrument(MDPInstrument instrument, MarketData marketData) {
		this.marketData = marketData;
		updateFromPush(instrument);
	}

	/**
	 * Replaces all state from the message; a field whose has-check fails becomes null, so an
	 * absent value clears an earlier one rather than keeping it.
	 */
	public void updateFromPush(MDPInstrument instrument) {
		this.instrumentId = InstrumentId.fromPush(instrument.getInstrumentId());
		this.exchange = Exchange.fromPush(instrument.getExchange());
		this.securityCode = instrument.hasSecurityCode() ? instrument.getSecurityCode() : null;
		this.underlyingId = instrument.hasUnderlyingId() ? instrument.getUnderlyingId() : null;
		this.linkedUnderlyingId = instrument.hasLinkedUnderlyingId() ? instrument.getLinkedUnderlyingId() : null;
		this.marketId = instrument.hasMarketId() ? instrument.getMarketId() : null;
		this.instrumentTypeId = instrument.hasInstrumentTypeId() ? instrument.getInstrumentTypeId() : null;
		this.instrumentClassId = instrument.hasInstrumentClassId() ? instrument.getInstrumentClassId() : null;
		this.priceQuotationFactor = instrument.hasPriceQuotationFactor()
				? DataTypeUtils.decodeBigDecimal(instrument.getPriceQuotationFactor())
				: null;
		this.premiumMultiplier = instrument.hasPremiumMultiplier()
				? DataTypeUtils.decodeBigDecimal(instrument.getPremiumMultiplier())
				: null;
		this.contractSize = instrument.hasContractSize() ? DataTypeUtils.decodeBigDecimal(instrument.getContractSize())
				: null;
		this.strikePrice = instrument.hasStrikePrice() ? DataTypeUtils.decodeBigDecimal(instrument.getStrikePrice())
				: null;
		this.optionType = instrument.hasOptionType() ? instrument.getOptionType() : null;
		this.optionStyle = instrument.hasOptionStyle() ? instrument.getOptionStyle() : null;
		this.expiryDate = instrument.hasExpiryDate() ? DataTypeUtils.decodeDate(instrument.getExpiryDate()) : null;
		this.isin = instrument.hasIsin() ? instrument.getIsin() : null;
		// Boolean flags need both presence and a true value, so an absent flag reads as false.
		this.option = instrument.hasOption() && instrument.getOption();
		this.weeklyOption = instrument.hasIsWeeklyOption() && instrument.getIsWeeklyOption();
		this.warrant = instrument.hasWarrant() && instrument.getWarrant();
		// These go through the setters so that observables already handed out receive the new
		// value.
		this.setTracrConversionFactor(instrument.hasTracrConversionFactor()
				? DataTypeUtils.decodeBigDecimal(instrument.getTracrConversionFactor())
				: null);
		this.setTracrCurrencyIdentifier(
				instrument.hasTracrCurrencyIdentifier() ? instrument.getTracrCurrencyIdentifier() : null);
		this.setUnderlyingCommodityId(
				instrument.hasUnderlyingCommodityId() ? instrument.getUnderlyingCommodityId() : null);
		this.setActive(instrument.hasActive() && instrument.getActive());
		// Routed through setDescription so an existing description observable is notified.
		this.setDescription(buildDescription(instrument));
		// Joins the security code and the exchange display name with a dot, e.g. code ABC on an
		// exchange shown as XYZ gives "ABC.XYZ"; String.valueOf turns a missing code into the text
		// "null". The exchange is assigned above, so this must stay after that line.
		this.setSecurityAndExchangeCode(new StringBuilder(String.valueOf(securityCode)).append(".")
				.append(exchange.getDisplayName()).toString());

		List<MDPInstrumentLeg> legList = instrument.getLegList();
		// An empty leg list is stored as null, which getLegs and isCombination both treat as
		// having no legs.
		if (!legList.isEmpty()) {
			this.legs = new ArrayList<>(legList.size());
			for (MDPInstrumentLeg instrumentLeg : legList) {
				this.legs.add(InstrumentLeg.createFromPush(instrumentLeg));
			}
		} else {
			this.legs = null;
		}

		// A new map is built on each push, so code entries absent from this message disappear and
		// InstrumentCodeValue objects from earlier pushes are not reused.
		instrumentCodeValues = new HashMap<>();
		for (MDPInstrumentCodeValue mdpInstrumentCodeValue : instrument.getInstrumentCodesList()) {
			ExchangeMarket exchangeMarket = ExchangeMarket.fromPush(mdpInstrumentCodeValue.getExchangeMarket());
			String currencyCode = mdpInstrumentCodeValue.hasBaseCurrencyCode()
					? mdpInstrumentCodeValue.getBaseCurrencyCode()
					: null;
			// Codes sharing the same market and base currency merge into one InstrumentCodeValue,
			// and each matching message entry is applied to it in list order.
			InstrumentCodeKey key = new InstrumentCodeKey(exchangeMarket, currencyCode);
			InstrumentCodeValue instrumentCodeValue = instrumentCodeValues.get(key);
			if (instrumentCodeValue == null) {
				instrumentCodeValue = new InstrumentCodeValue();
				instrumentCodeValues.put(key, instrumentCodeValue);
			}
			// instrumentId was reassigned at the top of this method, so each value object receives
			// the current id.
			instrumentCodeValue.updateFromPush(instrumentId, mdpInstrumentCodeValue);
		}

		// Tick data is chosen in priority order: explicit data in the message, then combination,
		// then equity, then derivative. For example, a message with no tick data and two legs gets
		// the TMC default even if it has an underlying id; one with a single leg and no underlying
		// id gets the equity default.
		if (instrument.hasPriceTickData()) {
			// Use the price tick data provided with the instrument
			this.priceTickData = PriceTickHelper.getPriceTickData(instrument.getPriceTickData());
		} else if (isCombination()) {
			// Combination, TMC tick
			this.priceTickData = PriceTickHelper.UNKNOWN_PRICE_TMC_TICK_DATA;
		} else if (underlyingId == null) {
			// Equity
			this.priceTickData = PriceTickHelper.UNKNOWN_PRICE_EQUITY_TICK_DATA;
		} else {
			// derivative.
			this.priceTickData = PriceTickHelper.UNKNOWN_PRICE_DERIVATIVE_TICK_DATA;
		}
	}

	/**
	 * Static so it can run on a raw message without touching instance fields. Pieces are joined by
	 * single spaces, and any piece whose field is absent is skipped.
	 */
	public static String buildDescription(MDPInstrument instrument) {
		MDPInstrumentType instrumentType = instrument.getInstrumentType();
		DTOptionType optionType = instrument.hasOptionType() ? instrument.getOptionType() : null;
		// Both conditions are needed: a maturing type without an option type falls back to the
		// pushed description, which is null when absent.
		if (MATURING_INSTRUMENT_TYPES.contains(instrumentType) && optionType != null) {
			StringBuilder sb = new StringBuilder();
			if (instrument.hasExpiryDate()) {
				// The expiry is formatted as day, abbreviated month and two-digit year using the
				// default locale's month names, then upper-cased.
				sb.append(new SimpleDateFormat("ddMMMyy").format(DataTypeUtils.decodeDate(instrument.getExpiryDate()))
						.toUpperCase());
			}
			// The space is added only when a date was written, so a description without expiry
			// starts directly with the option type name.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(optionType.name());
			if (instrument.hasStrikePrice()) {
				sb.append(' ');
				BigDecimal strikePrice = DataTypeUtils.decodeBigDecimal(instrument.getStrikePrice());
				// stripTrailingZeros removes padding and toPlainString avoids exponent form: a
				// strike of 12.500 prints as 12.5, and a contract size of 1000, which
				// stripTrailingZeros turns into 1E+3, still prints as 1000.
				sb.append(strikePrice.stripTrailingZeros().toPlainString());
			}
			if (instrument.hasOptionStyle()) {
				sb.append(' ');
				// Only the first two characters of the option style constant's name are used.
				sb.append(instrument.getOptionStyle().name().substring(0, 2));
			}
			if (instrument.hasContractSize()) {
				sb.append(' ');
				BigDecimal contractSize = DataTypeUtils.decodeBigDecimal(instrument.getContractSize());
				sb.append(contractSize.stripTrailingZeros().toPlainString());
			}
			return sb.toString();
		} else {
			return instrument.hasDescription() ? instrument.getDescription() : null;
		}
	}

	public InstrumentId getInstrumentId() {
		return instrumentId;
	}

	/**
	 * Returns a read-only view, or an empty list when no legs were pushed.
	 */
	public List<InstrumentLeg> getLegs() {
		if (legs == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(legs);
		}
	}

	/**
	 * A combination needs at least two legs; a single leg counts as a plain instrument.
	 */
	public boolean isCombination() {
		if (legs == null || legs.size() <= 1) {
			return false;
		}
		return true;
	}

	/*
	 * Instrument session state property
	 */
	public ObservableObjectValue<TradingState> instrumentSessionStateProperty() {
		// Bound on first call and cached; later calls return the same property until dispose
		// clears it.
		if (instrumentSessionStateProperty == null) {
			instrumentSessionStateProperty = bindInstrumentSessionState();
		}
		return instrumentSessionStateProperty;
	}

	/*
	 * Trading session state property
	 */
	public ObservableObjectValue<TradingState> tradingSessionStateProperty() {
		if (tradingSessionStateProperty == null) {
			tradingSessionStateProperty = bindTradingSessionState();
		}
		return tradingSessionStateProperty;
	}

	/*
	 * Active session state property
	 */
	public ObservableObjectValue<TradingState> activeSessionStateProperty() {
		// Building this binding also creates and caches the instrument and trading session
		// properties, since it reads them through their accessors.
		if (activeSessionStateProperty == null) {
			activeSessionStateProperty = bindActiveSessionState();
		}
		return activeSessionStateProperty;
	}

	/*
	 * CXA instrument state property
	 */

	public ObservableObjectValue<TradingState> cxaInstrumentStateProperty() {
		// Bound on first call from this instrument's id and cached.
		if (cxaInstrumentStateProperty == null) {
			cxaInstrumentStateProperty = bindCXAInstrumentState();
		}
		return cxaInstrumentStateProperty;

	}

	public BigDecimal getPriceQuotationFactor() {
		return priceQuotationFactor;
	}

	public BigDecimal getPremiumMultiplier() {
		return premiumMultiplier;
	}

	public BigDecimal getContractSize() {
		return contractSize;
	}

	public BigDecimal getStrikePrice() {
		return strikePrice;
	}

	public DTOptionStyle getOptionStyle() {
		return optionStyle;
	}

	public BigDecimal getTracrConversionFactor() {
		return tracrConversionFactor;
	}

	public String getTracrCurrencyIdentifier() {
		return tracrCurrencyIdentifier;
	}

	public DTOptionType getOptionType() {
		return optionType;
	}

	public String getSecurityAndExchangeCode() {
		return securityAndExchangeCode;
	}

	/**
	 * Private so only updateFromPush changes it; an existing observable receives the new value.
	 */
	private void setSecurityAndExchangeCode(String securityAndExchangeCode) {
		this.securityAndExchangeCode = securityAndExchangeCode;
		if (securityAndExchangeCodeProperty != null) {
			securityAndExchangeCodeProperty.setValue(securityAndExchangeCode);
		}
	}

	/**
	 * Seeded with the current value on creation so a late subscriber starts with the right text
	 * rather than empty.
	 */
	public ObservableStringValue securityAndExchangeCodeProperty() {
		if (securityAndExchangeCodeProperty == null) {
			securityAndExchangeCodeProperty = new LiteStringObservable();
			securityAndExchangeCodeProperty.setValue(securityAndExchangeCode);
		}
		return securityAndExchangeCodeProperty;
	}

	/**
	 * Looks up the code entry for this market and currency; when none exists, a shared read-only
	 * null observable is returned instead of null.
	 */
	public ObservableStringValue getSecurityAndExchangeCodeProperty(ExchangeMarket exchangeMarket, String currencyCode) {
		InstrumentCodeValue instrumentCodeValue = instrumentCodeValues
				.get(new InstrumentCodeKey(exchangeMarket, currencyCode));
		return instrumentCodeValue != null ? instrumentCodeValue.securityAndExchangeCodeProperty()
				: ReadOnlyStringObservable.nullInstance();
	}

	public Exchange getExchange() {
		return exchange;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
		if (descriptionProperty != null) {
			descriptionProperty.setValue(description);
		}
	}

	public ObservableStringValue descriptionProperty() {
		if (descriptionProperty == null) {
			descriptionProperty = new LiteStringObservable();
			descriptionProperty.setValue(description);
		}
		return descriptionProperty;
	}

	/**
	 * Public setter; the observable from underlyingCommodityIdProperty is updated only if it has
	 * already been created.
	 */
	public void setUnderlyingCommodityId(String underlyingCommodityId) {
		this.underlyingCommodityId = underlyingCommodityId;
		if (underlyingCommodityIdProperty != null) {
			underlyingCommodityIdProperty.set(underlyingCommodityId);
		}
	}

	public ObservableStringValue underlyingCommodityIdProperty() {
		if (underlyingCommodityIdProperty == null) {
			// Passes the current value to the constructor, whereas the description and code
			// observables call setValue after construction.
			underlyingCommodityIdProperty = new LiteStringObservable(underlyingCommodityId);
		}
		return underlyingCommodityIdProperty;
	}

	public void setTracrConversionFactor(BigDecimal tracrConversionFactor) {
		this.tracrConversionFactor = tracrConversionFactor;
		if (tracrConversionFactorProperty != null) {
			tracrConversionFactorProperty.set(tracrConversionFactor);
		}
	}

	public ObservableObjectValue<BigDecimal> tracrConversionFactorProperty() {
		if (tracrConversionFactorProperty == null) {
			tracrConversionFactorProperty = new LiteObjectProperty<BigDecimal>(tracrConversionFactor);
		}
		return tracrConversionFactorProperty;
	}

	public void setTracrCurrencyIdentifier(String tracrCurrencyIdentifier) {
		this.tracrCurrencyIdentifier = tracrCurrencyIdentifier;
		if (tracrCurrencyIdentifierProperty != null) {
			tracrCurrencyIdentifierProperty.set(tracrCurrencyIdentifier);
		}
	}

	public ObservableStringValue tracrCurrencyIdentifierProperty() {
		if (tracrCurrencyIdentifierProperty == null) {
			tracrCurrencyIdentifierProperty = new LiteStringObservable(tracrCurrencyIdentifier);
		}
		return tracrCurrencyIdentifierProperty;
	}

	public String getInstrumentClassId() {
		return instrumentClassId;
	}

	public String getInstrumentTypeId() {
		return instrumentTypeId;
	}

	public String getMarketId() {
		return marketId;
	}

	public String getUnderlyingId() {
		return underlyingId;
	}

	public String getLinkedUnderlyingId() {
		return linkedUnderlyingId;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * No observable exists for this flag, so changes are not broadcast.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public PriceTickData getPriceTickData() {
		return priceTickData;
	}

	public String getIsin() {
		return isin;
	}

	/**
	 * Returns null when the instrument has no code entry for that market and currency pair.
	 */
	public PriceUnitType getPriceUnit(ExchangeMarket exchangeMarket, String currencyCode) {
		InstrumentCodeValue instrumentCodeValue = instrumentCodeValues
				.get(new InstrumentCodeKey(exchangeMarket, currencyCode));
		return instrumentCodeValue != null ? instrumentCodeValue.getPriceUnit() : null;
	}

	/**
	 * Builds a new set on each call from the code entries' own exchange markets, so the caller may
	 * modify it.
	 */
	public Set<ExchangeMarket> getExchangeMarkets() {
		Set<ExchangeMarket> exchangeMarkets = new HashSet<>();
		for (InstrumentCodeValue instrumentCodeValue : instrumentCodeValues.values()) {
			exchangeMarkets.add(instrumentCodeValue.getExchangeMarket());
		}
		return exchangeMarkets;
	}

	/**
	 * A null market matches every entry, giving currencies across all markets.
	 */
	public Set<String> getCurrencyCodes(ExchangeMarket exchangeMarket) {
		Set<String> currencyCodes = new HashSet<>();
		for (InstrumentCodeValue instrumentCodeValue : instrumentCodeValues.values()) {
			if (exchangeMarket == null || exchangeMarket == instrumentCodeValue.getExchangeMarket()) {
				currencyCodes.add(instrumentCodeValue.getCurrencyCode());
			}
		}
		return currencyCodes;
	}

	/**
	 * True when any code entry is keyed to this market; the active flag is not consulted. This is
	 * a linear scan of the keys.
	 */
	public boolean isActiveOnExchangeMarket(ExchangeMarket exchangeMarket) {
		for (InstrumentCodeKey instrumentCodeKey : instrumentCodeValues.keySet()) {
			if (instrumentCodeKey.getExchangeMarket() == exchangeMarket) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan, but both market and currency must match; a null currency matches only keys
	 * without a base currency.
	 */
	public boolean isActiveOnExchangeMarket(ExchangeMarket exchangeMarket, String currencyCode) {
		for (InstrumentCodeKey instrumentCodeKey : instrumentCodeValues.keySet()) {
			if (instrumentCodeKey.getExchangeMarket() == exchangeMarket
					&& Objects.equals(instrumentCodeKey.getCurrencyCode(), currencyCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identity is the instrument id alone, so two objects with the same id are equal whatever
	 * their other fields; the id must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Instrument that = (Instrument) o;
		return instrumentId.equals(that.instrumentId);
	}

	@Override
	public int hashCode() {
		return instrumentId.hashCode();
	}

	/**
	 * Unbinds and nulls the instrument, trading and active properties; a later accessor call binds
	 * a fresh one.
	 */
	@Override
	public void dispose() {
		if (instrumentSessionStateProperty != null) {
			instrumentSessionStateProperty.unbind();
			instrumentSessionStateProperty = null;
		}

		if (tradingSessionStateProperty != null) {
			tradingSessionStateProperty.unbind();
			tradingSessionStateProperty = null;
		}

		if (activeSessionStateProperty != null) {
			activeSessionStateProperty.unbind();
			activeSessionStateProperty = null;
		}
	}

	/**
	 * Get the instrument state from the market data
	 */
	private LiteObjectProperty<TradingState> bindInstrumentSessionState() {
		// The linked underlying status
		InstrumentHierarchyKey linkedUnderlyingStatusKey = null;
		// Each optional key is built only when its id exists; otherwise the matching status stays
		// null and the binding receives null for it.
		String linkedUnderlyingId = getLinkedUnderlyingId();
		if (linkedUnderlyingId != null)
			linkedUnderlyingStatusKey = InstrumentHierarchyKey.forUnderlying(linkedUnderlyingId);

		// The instrument underlying status
		InstrumentHierarchyKey underlyingStatusKey = null;
		String underlyingId = getUnderlyingId();
		if (underlyingId != null) {
			underlyingStatusKey = InstrumentHierarchyKey.forUnderlying(underlyingId);
		}

		// The instrument status
		InstrumentHierarchyKey instrumentStatusKey = InstrumentHierarchyKey.forInstrument(getInstrumentId());

		InstrumentStatus linkedUnderlyingStatus = linkedUnderlyingStatusKey != null
				? marketData.ensureInstrumentStatus(linkedUnderlyingStatusKey)
				: null;

		InstrumentStatus underlyingStatus = underlyingStatusKey != null
				? marketData.ensureInstrumentStatus(underlyingStatusKey)
				: null;

		// The instrument's own status is always looked up, since its key is built unconditionally.
		InstrumentStatus instrumentStatus = marketData.ensureInstrumentStatus(instrumentStatusKey);

		LiteObjectProperty<TradingState> property = new LiteObjectProperty<>();
		property.bind(new InstrumentSessionStateBinding(
				linkedUnderlyingStatus != null ? linkedUnderlyingStatus.stateNumberProperty() : null,
				underlyingStatus != null ? underlyingStatus.stateNumberProperty() : null,
				instrumentStatus.stateNumberProperty(), marketData));
		return property;
	}

	/**
	 * Combines the market, instrument type and instrument class statuses into one trading state;
	 * each key is null when its id is missing.
	 */
	private LiteObjectProperty<TradingState> bindTradingSessionState() {
		// The market status
		InstrumentHierarchyKey marketKey = getMarketId() != null ? InstrumentHierarchyKey.forMarket(getMarketId())
				: null;

		// The instrument type status
		InstrumentHierarchyKey instrumentTypeKey = getInstrumentTypeId() != null
				? InstrumentHierarchyKey.forInstrumentType(getInstrumentTypeId())
				: null;
		// The instrument class status
		InstrumentHierarchyKey instrumentClassKey = getInstrumentClassId() != null
				? InstrumentHierarchyKey.forInstrumentClass(getInstrumentClassId())
				: null;

		// The corresponding market, instrument type, and instrument class status
		// property object
		InstrumentStatus marketStatus = marketData.ensureInstrumentStatus(marketKey);
		InstrumentStatus instrumentTypeStatus = marketData.ensureInstrumentStatus(instrumentTypeKey);
		InstrumentStatus instrumentClassStatus = marketData.ensureInstrumentStatus(instrumentClassKey);

		LiteObjectProperty<TradingState> property = new LiteObjectProperty<>();
		property.bind(new TradingSessionStateBinding(marketStatus.stateNumberProperty(),
				instrumentTypeStatus.stateNumberProperty(), instrumentClassStatus.stateNumberProperty(), marketData));
		return property;
	}

	/**
	 * Derives a combined state from the instrument and trading session properties, using the
	 * cached instances from their accessors.
	 */
	private LiteObjectProperty<TradingState> bindActiveSessionState() {
		LiteObjectProperty<TradingState> property = new LiteObjectProperty<>();
		property.bind(
				new ActiveSessionStateBinding(instrumentSessionStateProperty(), tradingSessionStateProperty()));
		return property;
	}

	/**
	 * Reads its state from market data keyed by this instrument's id alone.
	 */
	private LiteObjectProperty<TradingState> bindCXAInstrumentState() {
		LiteObjectProperty<TradingState> property = new LiteObjectProperty<>();
		property.bind(new CXAInstrumentStateBinding(marketData, getInstrumentId()));
		return property;
	}

	/**
	 * True only when the last push carried the flag present and set; see updateFromPush.
	 */
	public boolean isWarrant() {
		return warrant;
	}

	public boolean isOption() {
		return option;
	}

	public boolean isWeeklyOption() {
		return weeklyOption;
	}
}
