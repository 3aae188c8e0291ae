/*
 * Presents one instrument's price data as observable properties that start empty and only receive
 * values once a subscription to the instrument is open. Each property getter creates its own local
 * property if it is missing, then calls ensureSubscribed, which registers with the subscription
 * manager under the instrument code while no handle is held. When the manager delivers a delegate,
 * initAndBind copies each delegate value into the matching local property and binds it to the
 * delegate; a property that no caller has asked for yet is created at that point. Properties
 * handed out before delivery keep their identity and then track the delegate. unsubscribe releases
 * the handle and unbinds every local property that exists. Equality and hashing depend only on the
 * instrument code.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.property.LiteBooleanProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;

/**
 * Simplistic instrument price data lazy implementation. <br/>
 * Registers subscription on any instrument price property query.
 * 
 */
public class InstrumentPriceDataLazy implements InstrumentPriceData {

	/**
	 * Built once from the constructor arguments; it is the subscription key and the only input to
	 * equals and hashCode.
	 */
	private final InstrumentCode instrumentCode;
	private final InstrumentPriceDataSubscriptionManager subscriptionManager;
	/**
	 * Null until the first property access; ensureSubscribed uses null as its "not yet subscribed"
	 * test, and unsubscribe skips the release call while it is null.
	 */
	private SubscriptionHandle subscriptionHandle;

	/**
	 * Each property field stays null until either its getter is called or the subscription
	 * callback creates it through initAndBind.
	 */
	private LiteStringProperty securityAndExchangeCode;
	private LiteStringProperty description;
	private ChangingObjectProperty<BigDecimal> bestBid;
	private ChangingObjectProperty<BigDecimal> bestAsk;
	private ChangingObjectProperty<Long> bidQuantityProperty;
	private ChangingObjectProperty<Long> askQuantityProperty;
	private ChangingObjectProperty<Long> bestBidVolumeProperty;
	private ChangingObjectProperty<Long> bestAskVolumeProperty;
	private ChangingObjectProperty<BigDecimal> last;
	private LiteObjectProperty<BigDecimal> high;
	private LiteObjectProperty<BigDecimal> open;
	private LiteObjectProperty<BigDecimal> low;
	private LiteObjectProperty<BigDecimal> close;
	private LiteObjectProperty<Long> turnover;
	private LiteObjectProperty<BigDecimal> turnoverValue;
	private LiteObjectProperty<BigDecimal> pointsChange;
	private LiteObjectProperty<BigDecimal> percentageChange;
	private LiteObjectProperty<BigDecimal> vwap;
	private LiteObjectProperty<BigDecimal> volumeForVwap;
	private LiteObjectProperty<Long> openInterest;
	private LiteBooleanProperty updated;
	private LiteObjectProperty<TradingState> activeSessionState;
	private LiteStringProperty basisOfQuotation;
	private LiteStringProperty statusNote;
	private LiteObjectProperty<BigDecimal> equilibriumPrice;
	private LiteObjectProperty<InstrumentAnnouncementStatus> announcementStatus;
	private LiteObjectProperty<Long> surplusVolume;
	/**
	 * The delegate delivered by the subscription; it is set only after every binding in the
	 * callback succeeds, so getInstrument returns null before that point.
	 */
	private InstrumentPriceData instrumentPriceData;
	private LiteObjectProperty<Date> issuedAt;
	private LiteStringProperty priceStatusType;
	private LiteObjectProperty<Date> priceUpdateDateIntl;
	/**
	 * Holds an announcement status set before the property exists, and is used to seed the
	 * property when announcementStatusProperty first creates it.
	 */
	private InstrumentAnnouncementStatus _announcementStatus;

	/**
	 * Stores the manager and builds the instrument code only; nothing is subscribed until a
	 * property is requested.
	 */
	public InstrumentPriceDataLazy(InstrumentPriceDataSubscriptionManager subscriptionManager,
			InstrumentId instrumentId, ExchangeMarket exchangeMarket, String currencyCode) {
		this.subscriptionManager = subscriptionManager;
		this.instrumentCode = new InstrumentCode(instrumentId, exchangeMarket, currencyCode);
	}

	/**
	 * Subscribes only while subscriptionHandle is null, so repeated property reads share one
	 * subscription. The callback writes directly to the fields rather than calling the getters, so
	 * it does not re-enter this method.
	 */
	private void ensureSubscribed() {
		if (this.subscriptionHandle == null) {
			this.subscriptionHandle = subscriptionManager.subscribe(instrumentCode,
					new Subscriber<InstrumentCode, InstrumentPriceData>() {
						@Override
						public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData delegate) {
							securityAndExchangeCode = initAndBind(securityAndExchangeCode, LiteStringProperty::new,
									delegate.securityAndExchangeCodeProperty());
							description = initAndBind(description, LiteStringProperty::new, delegate.descriptionProperty());
							bestBid = initAndBind(bestBid, ChangingObjectProperty::new, delegate.bestBidProperty());
							bestAsk = initAndBind(bestAsk, ChangingObjectProperty::new, delegate.bestAskProperty());
							bidQuantityProperty = initAndBind(bidQuantityProperty, ChangingObjectProperty::new,
									delegate.bidQuantityProperty());
							askQuantityProperty = initAndBind(askQuantityProperty, ChangingObjectProperty::new,
									delegate.askQuantityProperty());
							bestAskVolumeProperty = initAndBind(bestAskVolumeProperty, ChangingObjectProperty::new,
									delegate.bestAskVolumeProperty());
							bestBidVolumeProperty = initAndBind(bestBidVolumeProperty, ChangingObjectProperty::new,
									delegate.bestBidVolumeProperty());
							last = initAndBind(last, ChangingObjectProperty::new, delegate.lastProperty());
							high = initAndBind(high, LiteObjectProperty::new, delegate.highProperty());
							open = initAndBind(open, LiteObjectProperty::new, delegate.openProperty());
							low = initAndBind(low, LiteObjectProperty::new, delegate.lowProperty());
							close = initAndBind(close, LiteObjectProperty::new, delegate.closeProperty());
							turnover = initAndBind(turnover, LiteObjectProperty::new, delegate.turnoverProperty());
							turnoverValue = initAndBind(turnoverValue, LiteObjectProperty::new, delegate.turnoverValueProperty());
							pointsChange = initAndBind(pointsChange, LiteObjectProperty::new, delegate.pointsChangeProperty());
							percentageChange = initAndBind(percentageChange, LiteObjectProperty::new, delegate.percentageChangeProperty());
							vwap = initAndBind(vwap, LiteObjectProperty::new, delegate.vwapProperty());
							volumeForVwap = initAndBind(volumeForVwap, LiteObjectProperty::new, delegate.volumeForVwapProperty());
							openInterest = initAndBind(openInterest, LiteObjectProperty::new, delegate.openInterestProperty());
							updated = initAndBind(updated, LiteBooleanProperty::new, delegate.updatedProperty());
							activeSessionState = initAndBind(activeSessionState, LiteObjectProperty::new, delegate.activeSessionStateProperty());
							basisOfQuotation = initAndBind(basisOfQuotation, LiteStringProperty::new, delegate.basisOfQuotationProperty());
							statusNote = initAndBind(statusNote, LiteStringProperty::new, delegate.statusNoteProperty());
							equilibriumPrice = initAndBind(equilibriumPrice, LiteObjectProperty::new, delegate.equilibriumPriceProperty());
							// The delegate's value replaces any status stored earlier through
							// setAnnouncementStatus, because initAndBind sets the value from the
							// delegate before binding.
							announcementStatus = initAndBind(announcementStatus, LiteObjectProperty::new, delegate.announcementStatusProperty());
							surplusVolume = initAndBind(surplusVolume, LiteObjectProperty::new, delegate.surplusVolumeProperty());
							issuedAt = initAndBind(issuedAt, LiteObjectProperty::new, delegate.issuedAtProperty());
							priceUpdateDateIntl = initAndBind(priceUpdateDateIntl, LiteObjectProperty::new,
									delegate.priceUpdateDateIntlProperty());
							priceStatusType = initAndBind(priceStatusType, LiteStringProperty::new, delegate.priceStatusTypeProperty());
							// Assigned last, so getInstrument only sees a delegate once all the
							// fields above are bound.
							instrumentPriceData = delegate;
						}
					});
		}
	}

	/**
	 * Can be called before any subscription: the handle check and unbindSafely both tolerate
	 * nulls. The fields and the handle are left in place rather than cleared.
	 */
	public void unsubscribe() {
		if (subscriptionHandle != null) {
			subscriptionHandle.unsubscribe();
		}
		unbindSafely(securityAndExchangeCode);
		unbindSafely(description);
		unbindSafely(bestBid);
		unbindSafely(bestAsk);
		unbindSafely(bidQuantityProperty);
		unbindSafely(askQuantityProperty);
		unbindSafely(bestBidVolumeProperty);
		unbindSafely(bestAskVolumeProperty);
		unbindSafely(last);
		unbindSafely(high);
		unbindSafely(open);
		unbindSafely(low);
		unbindSafely(close);
		unbindSafely(turnover);
		unbindSafely(turnoverValue);
		unbindSafely(pointsChange);
		unbindSafely(percentageChange);
		unbindSafely(vwap);
		unbindSafely(volumeForVwap);
		unbindSafely(openInterest);
		unbindSafely(updated);
		unbindSafely(activeSessionState);
		unbindSafely(basisOfQuotation);
		unbindSafely(statusNote);
		unbindSafely(equilibriumPrice);
		unbindSafely(announcementStatus);
		unbindSafely(surplusVolume);
		unbindSafely(issuedAt);
		unbindSafely(priceStatusType);
		unbindSafely(priceUpdateDateIntl);
	}

	@Override
	public InstrumentId getInstrumentId() {
		return instrumentCode.getInstrumentId();
	}

	@Override
	public InstrumentCode getInstrumentCode() {
		return instrumentCode;
	}

	@Override
	public ChangingObjectProperty<Long> bidQuantityProperty() {
		if (bidQuantityProperty == null) {
			bidQuantityProperty = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return bidQuantityProperty;
	}

	@Override
	public ChangingObjectProperty<BigDecimal> bestBidProperty() {
		if (bestBid == null) {
			bestBid = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return bestBid;
	}

	@Override
	public ChangingObjectProperty<Long> bestBidVolumeProperty() {
		if (bestBidVolumeProperty == null) {
			bestBidVolumeProperty = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return bestBidVolumeProperty;
	}

	@Override
	public ChangingObjectProperty<Long> bestAskVolumeProperty() {
		if (bestAskVolumeProperty == null) {
			bestAskVolumeProperty = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return bestAskVolumeProperty;
	}

	@Override
	public ChangingObjectProperty<Long> askQuantityProperty() {
		if (askQuantityProperty == null) {
			askQuantityProperty = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return askQuantityProperty;
	}

	@Override
	public ChangingObjectProperty<BigDecimal> bestAskProperty() {
		if (bestAsk == null) {
			bestAsk = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return bestAsk;
	}

	@Override
	public ChangingObjectProperty<BigDecimal> lastProperty() {
		if (last == null) {
			last = new ChangingObjectProperty<>();
		}
		ensureSubscribed();
		return last;
	}

	@Override
	public ObservableObjectValue<BigDecimal> highProperty() {
		if (high == null) {
			high = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return high;
	}

	@Override
	public ObservableObjectValue<BigDecimal> lowProperty() {
		if (low == null) {
			low = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return low;
	}

	@Override
	public ObservableObjectValue<BigDecimal> openProperty() {
		if (open == null) {
			open = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return open;
	}

	@Override
	public ObservableObjectValue<BigDecimal> closeProperty() {
		if (close == null) {
			close = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return close;
	}

	@Override
	public ObservableObjectValue<Long> turnoverProperty() {
		if (turnover == null) {
			turnover = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return turnover;
	}

	@Override
	public ObservableObjectValue<Long> openInterestProperty() {
		if (openInterest == null) {
			openInterest = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return openInterest;
	}

	@Override
	public ReadOnlyStringProperty securityAndExchangeCodeProperty() {
		if (securityAndExchangeCode == null) {
			securityAndExchangeCode = new LiteStringProperty();
		}
		ensureSubscribed();
		return securityAndExchangeCode;
	}

	@Override
	public ReadOnlyStringProperty descriptionProperty() {
		if (description == null) {
			description = new LiteStringProperty();
		}
		ensureSubscribed();
		return description;
	}

	@Override
	public ExchangeMarket getExchangeMarket() {
		return instrumentCode.getExchangeMarket();
	}

	@Override
	public String getCurrencyCode() {
		return instrumentCode.getCurrencyCode();
	}

	@Override
	public StringProperty priceStatusTypeProperty() {
		if (priceStatusType == null) {
			priceStatusType = new LiteStringProperty();
		}
		ensureSubscribed();
		return priceStatusType;
	}

	@Override
	public ObservableObjectValue<Date> priceUpdateDateIntlProperty() {
		if (priceUpdateDateIntl == null) {
			priceUpdateDateIntl = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return priceUpdateDateIntl;
	}

	@Override
	public ObservableObjectValue<BigDecimal> turnoverValueProperty() {
		if (turnoverValue == null) {
			turnoverValue = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return turnoverValue;
	}

	@Override
	public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
		if (pointsChange == null) {
			pointsChange = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return pointsChange;
	}

	@Override
	public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
		if (percentageChange == null) {
			percentageChange = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return percentageChange;
	}

	@Override
	public ObservableObjectValue<TradingState> activeSessionStateProperty() {
		if (activeSessionState == null) {
			activeSessionState = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return activeSessionState;
	}

	@Override
	public StringProperty basisOfQuotationProperty() {
		if (basisOfQuotation == null) {
			basisOfQuotation = new LiteStringProperty();
		}
		ensureSubscribed();
		return basisOfQuotation;
	}

	@Override
	public StringProperty statusNoteProperty() {
		if (statusNote == null) {
			statusNote = new LiteStringProperty();
		}
		ensureSubscribed();
		return statusNote;
	}

	@Override
	public ObservableObjectValue<BigDecimal> equilibriumPriceProperty() {
		if (equilibriumPrice == null) {
			equilibriumPrice = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return equilibriumPrice;
	}

	@Override
	public ObservableObjectValue<BigDecimal> vwapProperty() {
		if (vwap == null) {
			vwap = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return vwap;
	}

	@Override
	public ObservableObjectValue<BigDecimal> volumeForVwapProperty() {
		if (volumeForVwap == null) {
			volumeForVwap = new LiteObjectProperty<BigDecimal>();
		}
		ensureSubscribed();
		return volumeForVwap;
	}

	@Override
	public ObservableObjectValue<Long> surplusVolumeProperty() {
		if (surplusVolume == null) {
			surplusVolume = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return surplusVolume;
	}

	@Override
	public ObservableBooleanValue updatedProperty() {
		if (updated == null) {
			updated = new LiteBooleanProperty();
		}
		ensureSubscribed();
		return updated;
	}

	@Override
	public void setAnnouncementStatus(InstrumentAnnouncementStatus announcementStatus) {
		if (this.announcementStatus != null) {
			this.announcementStatus.setValue(announcementStatus);
		} else {
			this._announcementStatus = announcementStatus;
		}
	}

	@Override
	public ObservableObjectValue<InstrumentAnnouncementStatus> announcementStatusProperty() {
		// Unlike the other getters, the new property is seeded with the parked status instead of
		// starting empty.
		if (this.announcementStatus == null) {
			this.announcementStatus = new LiteObjectProperty<>(_announcementStatus);
		}
		ensureSubscribed();
		return this.announcementStatus;
	}

	@Override
	public List<InstrumentPriceData> getUnderlyingPriceDatas() {
		throw new UnsupportedOperationException("Not supported by InstrumentPriceDataLazy");
	}

	@Override
	public ObservableObjectValue<Date> issuedAtProperty() {
		if (issuedAt == null) {
			issuedAt = new LiteObjectProperty<>();
		}
		ensureSubscribed();
		return issuedAt;
	}

	@Override
	public Instrument getInstrument() {
		return instrumentPriceData != null ? instrumentPriceData.getInstrument() : null;
	}

	@SuppressWarnings("unchecked")
	private <V, T extends Property<V>> T initAndBind(T currentValue, Function<V, T> factory,
			ObservableValue<V> delegateValue) {
		try {
			T value;
			if (currentValue == null) {
				value = factory.apply(delegateValue.getValue());
			} else {
				value = currentValue;
				// The current value is copied before binding, so an existing property shows the
				// delegate's value right away.
				value.setValue(delegateValue.getValue());
			}
			value.bind((ObservableValue<? extends V>) delegateValue);
			return value;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Skips properties that were never created, because neither a getter nor the callback touched
	 * them.
	 */
	private void unbindSafely(Property<?> property) {
		if (property != null) {
			property.unbind();
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		InstrumentPriceDataLazy that = (InstrumentPriceDataLazy) o;
		if (!instrumentCode.equals(that.instrumentCode)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return instrumentCode.hashCode();
	}
}
