/*
 * Holds one leg of a multi-leg order for display in a table. Instrument details and live bid, ask
 * and last prices come from the instrument and its price data. Side, position, ratio, price and
 * implied multiplier are local observables that callers set. Each getter or setter reads or writes
 * the observable behind it, so table cells bound to those observables see the changes. The row
 * also holds the market data subscription for the instrument and releases it in dispose.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs;

import au.com.bravitro.trademax.client.jfx.observable.LiteIntegerObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.Position;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

/**
 * Rows sort by security-and-exchange code, so two distinct rows for the same code compare as
 * equal.
 */
public class LegRow implements Comparable<LegRow> {

	private final Instrument instrument;
	private final InstrumentPriceData instrumentPriceData;

	/**
	 * These observables are owned by the row and start empty; the row never fills them itself, so
	 * they stay empty until a setter is called.
	 */
	private final LiteObjectObservable<Side> sideProperty = new LiteObjectObservable<>();
	private final LiteObjectObservable<Position> positionProperty = new LiteObjectObservable<>();
	private final LiteIntegerObservable ratioProperty = new LiteIntegerObservable();
	private final LiteObjectObservable<BigDecimal> priceProperty = new LiteObjectObservable<>();

	/**
	 * The reference may be shared with the code that made the subscription; dispose clears it so
	 * the handle is dropped on both sides.
	 */
	private final Reference<SubscriptionHandle> subscriptionHandleRef;
	private final LiteObjectObservable<BigDecimal> impliedMultiplierProperty = new LiteObjectObservable<BigDecimal>();

	public LegRow(InstrumentPriceData instrumentPriceData, Reference<SubscriptionHandle> subscriptionHandleRef) {
		this.subscriptionHandleRef = subscriptionHandleRef;
		this.instrument = instrumentPriceData.getInstrument();
		this.instrumentPriceData = instrumentPriceData;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Delegates to the instrument's own property instead of copying it, so the value follows any
	 * change to the instrument.
	 */
	public ObservableStringValue securityAndExchangeCodeProperty() {
		return instrument.securityAndExchangeCodeProperty();
	}

	public ObservableObjectValue<Side> sideProperty() {
		return sideProperty;
	}

	public Side getSide() {
		return sideProperty.getValue();
	}

	public void setSide(Side side) {
		sideProperty.setValue(side);
	}

	public ObservableObjectValue<Position> positionProperty() {
		return positionProperty;
	}

	public Position getPosition() {
		return positionProperty.getValue();
	}

	public void setPosition(Position position) {
		this.positionProperty.setValue(position);
	}

	public ObservableIntegerValue ratioProperty() {
		return ratioProperty;
	}

	public int getRatio() {
		return ratioProperty.get();
	}

	public void setRatio(int ratio) {
		this.ratioProperty.set(ratio);
	}

	public ObservableObjectValue<BigDecimal> priceProperty() {
		return priceProperty;
	}

	public BigDecimal getPrice() {
		return priceProperty.getValue();
	}

	public void setPrice(BigDecimal price) {
		priceProperty.setValue(price);
	}

	/**
	 * Bid, ask and last hand out the price data's own properties, so bound cells follow live
	 * market updates.
	 */
	public ObservableObjectValue<BigDecimal> bidProperty() {
		return instrumentPriceData.bestBidProperty();
	}

	public ObservableObjectValue<BigDecimal> askProperty() {
		return instrumentPriceData.bestAskProperty();
	}

	public ObservableObjectValue<BigDecimal> lastProperty() {
		return instrumentPriceData.lastProperty();
	}

	/**
	 * Each call wraps the value read from the instrument at that moment in a new read-only
	 * observable; the same holds for the option type, strike price and expiry date below.
	 */
	public ObservableObjectValue<BigDecimal> contractSizeProperty() {
		return new ReadOnlyObjectObservable<BigDecimal>(instrument.getContractSize());
	}

	public ObservableObjectValue<DTOptionType> optionTypeProperty() {
		return new ReadOnlyObjectObservable<DTOptionType>(instrument.getOptionType());
	}

	public ObservableObjectValue<BigDecimal> strikePriceProperty() {
		return new ReadOnlyObjectObservable<BigDecimal>(instrument.getStrikePrice());
	}

	public ObservableObjectValue<Date> expiryDateProperty() {
		return new ReadOnlyObjectObservable<Date>(instrument.getExpiryDate());
	}

	public ObservableObjectValue<BigDecimal> impliedMultiplerProperty() {
		return impliedMultiplierProperty;
	}

	public void setImpliedMultiplier(BigDecimal impliedMultiplier) {
		impliedMultiplierProperty.setValue(impliedMultiplier);
	}

	/**
	 * Unsubscribes at most once: clearing the reference makes any later call do nothing.
	 */
	public void dispose() {
		if (subscriptionHandleRef.get() != null) {
			subscriptionHandleRef.get().unsubscribe();
			subscriptionHandleRef.set(null);
		}
	}

	@Override
	public int compareTo(LegRow that) {
		if (this == that) {
			return 0;
		}
		// Ordering uses only the code string, for example "ABC.X" sorts before "ABD.X" whatever
		// the side or ratio of each row.
		return this.instrument.getSecurityAndExchangeCode().compareTo(that.getInstrument().getSecurityAndExchangeCode());
	}

}
