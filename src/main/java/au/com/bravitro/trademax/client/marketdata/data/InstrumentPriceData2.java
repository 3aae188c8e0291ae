/*
 * Presents one instrument's market data as a single view by joining the instrument's own details
 * with a price feed. Most price, volume and date properties are handed straight through from the
 * PriceData object. Session state, corporate-action text, equilibrium price and surplus volume are
 * held in local properties. These are bound in the constructor to sources chosen by the
 * instrument's exchange market. Announcement status is seeded once from MarketData and later
 * changed only through its setter, and dispose releases the local bindings.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class InstrumentPriceData2 implements InstrumentPriceData, Disposable {

    private final Instrument instrument;
    private final PriceData priceData;
    /**
     * Taken from priceData rather than from the instrument. Its exchange market and currency
     * decide which bindings the constructor creates.
     */
    private final InstrumentCode instrumentCode;

    /**
     * Bound only for ASX or CXA. For any other market it is never bound, and its value is never
     * set anywhere in this class.
     */
    private final LiteObjectProperty<TradingState> activeSessionState = new LiteObjectProperty<>();
    private final LiteStringProperty basisOfQuotation = new LiteStringProperty();
    private final LiteStringProperty statusNote = new LiteStringProperty();
    private final LiteObjectProperty<BigDecimal> equilibriumPrice = new LiteObjectProperty<>();
    /**
     * Starts at NONE but is overwritten at the end of the constructor with the value looked up
     * from MarketData.
     */
    private final LiteObjectProperty<InstrumentAnnouncementStatus> announcementStatus =
        new LiteObjectProperty<>(InstrumentAnnouncementStatus.NONE);

    /**
     * Like equilibriumPrice, this is bound only when the market is ASX or CXA.
     */
    private final LiteObjectProperty<Long> surplusVolume = new LiteObjectProperty<>();

    public InstrumentPriceData2(Instrument instrument, PriceData priceData, MarketData marketData) {
        this.instrument = instrument;
        this.priceData = priceData;
        this.instrumentCode = priceData.getInstrumentCode();
        
        // Read once and used for every market-dependent choice below. Enum constants make the ==
        // comparisons exact.
        ExchangeMarket exchangeMarket = instrumentCode.getExchangeMarket();
        if (exchangeMarket == ExchangeMarket.ASX) {
            // ASX instruments follow the general active session state, while CXA instruments
            // follow the CXA-specific instrument state instead.
            activeSessionState.bind(instrument.activeSessionStateProperty());
        } else if (exchangeMarket == ExchangeMarket.CXA) {
            activeSessionState.bind(instrument.cxaInstrumentStateProperty());
        }
            
        if (exchangeMarket == ExchangeMarket.ASX ||
            exchangeMarket == ExchangeMarket.CXA) {
            // Each binding is keyed by instrument id, market and currency, so the same instrument
            // listed on both markets gets separate values.
            equilibriumPrice.bind(
                new EquilibriumPriceBinding(instrument.getInstrumentId(), exchangeMarket, instrumentCode.getCurrencyCode(),
                    marketData));
            surplusVolume.bind(
                new SurplusVolumeBinding(instrument.getInstrumentId(), exchangeMarket, instrumentCode.getCurrencyCode(),
                    marketData));
        }
        // 1 = basis of quotation, 2 = status note
        basisOfQuotation.bind(new InstrumentCorporateActionsBinding(instrument, marketData, 1));
        // Two independent bindings are built over the same instrument and MarketData. They differ
        // only in the selector argument.
        statusNote.bind(new InstrumentCorporateActionsBinding(instrument, marketData, 2));
        // This is a one-time snapshot keyed by the instrument and its underlying id. After this
        // point, only setAnnouncementStatus changes it.
        announcementStatus.setValue(
            marketData.getAnnouncementStatus(instrument.getInstrumentId(), instrument.getUnderlyingId()));
    }

    @Override
    public void dispose() {
        // Every locally held property is unbound, including ones that were never bound for this
        // market. The pass-through properties belong to priceData and are not touched here.
        activeSessionState.unbind();
        basisOfQuotation.unbind();
        statusNote.unbind();
        equilibriumPrice.unbind();
        surplusVolume.unbind();
        announcementStatus.unbind();
    }

    @Override
    public InstrumentId getInstrumentId() {
        return instrument.getInstrumentId();
    }

    @Override
    public InstrumentCode getInstrumentCode() {
        return instrumentCode;
    }

    @Override
    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * Returns priceData's own property object, so listeners added through this view are attached
     * to priceData and are not removed by dispose.
     */
    @Override
    public ChangingObjectProperty<Long> bidQuantityProperty() {
        return priceData.bidQuantityProperty();
    }

    @Override
    public ChangingObjectProperty<BigDecimal> bestBidProperty() {
        return priceData.bestBidProperty();
    }

    @Override
    public ChangingObjectProperty<Long> bestBidVolumeProperty() {
        // The property comes from priceData's bestBidVolume method, whose name differs from this
        // one.
        return priceData.bestBidVolume();
    }

    @Override
    public ChangingObjectProperty<Long> askQuantityProperty() {
        return priceData.askQuantityProperty();
    }

    @Override
    public ChangingObjectProperty<BigDecimal> bestAskProperty() {
        return priceData.bestAskProperty();
    }

    @Override
    public ChangingObjectProperty<Long> bestAskVolumeProperty() {
        return priceData.bestAskVolume();
    }

    @Override
    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return priceData.lastProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> highProperty() {
        return priceData.highProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> lowProperty() {
        return priceData.lowProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> openProperty() {
        return priceData.openProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> closeProperty() {
        return priceData.closeProperty();
    }

    @Override
    public ObservableObjectValue<Long> turnoverProperty() {
        return priceData.turnoverProperty();
    }

    @Override
    public ObservableObjectValue<Long> openInterestProperty() {
        return priceData.openInterestProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> turnoverValueProperty() {
        return priceData.turnoverValueProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
        return priceData.pointsChangeProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return priceData.percentageChangeProperty();
    }

    /**
     * Returns the local property whose source was picked in the constructor, not a property of
     * priceData.
     */
    @Override
    public ObservableObjectValue<TradingState> activeSessionStateProperty() {
        return activeSessionState;
    }

    @Override
    public ObservableStringValue basisOfQuotationProperty() {
        return basisOfQuotation;
    }

    @Override
    public ObservableStringValue statusNoteProperty() {
        return statusNote;
    }

    @Override
    public ObservableObjectValue<BigDecimal> equilibriumPriceProperty() {
        // For markets other than ASX and CXA this property is never bound or set by this class.
        return equilibriumPrice;
    }

    @Override
    public ObservableObjectValue<BigDecimal> vwapProperty() {
        return priceData.vwapProperty();
    }

    @Override
    public ObservableObjectValue<BigDecimal> volumeForVwapProperty() {
        return priceData.volumeForVwapProperty();
    }


    @Override
    public ObservableObjectValue<Long> surplusVolumeProperty() {
        return surplusVolume;
    }

    @Override
    public ObservableBooleanValue updatedProperty() {
        return priceData.updatedProperty();
    }

    @Override
    public void setAnnouncementStatus(InstrumentAnnouncementStatus announcementStatus) {
        // Writes straight to the local property, replacing the snapshot taken in the constructor.
        this.announcementStatus.setValue(announcementStatus);
    }

    @Override
    public ObservableObjectValue<InstrumentAnnouncementStatus> announcementStatusProperty() {
        return announcementStatus;
    }

    @Override
    public List<InstrumentPriceData> getUnderlyingPriceDatas() {
        // This view has no underlying price data, so the result is always an empty list.
        return Collections.emptyList();
    }

    @Override
    public ObservableObjectValue<Date> issuedAtProperty() {
        return priceData.issuedAtProperty();
    }

    @Override
    public ObservableStringValue priceStatusTypeProperty() {
        return priceData.priceStatusTypeProperty();
    }

    @Override
    public ObservableStringValue securityAndExchangeCodeProperty() {
        // Looked up from the instrument on every call, using the market and currency of the cached
        // instrumentCode.
        return instrument.getSecurityAndExchangeCodeProperty(instrumentCode.getExchangeMarket(), instrumentCode.getCurrencyCode());
    }

    @Override
    public ObservableStringValue descriptionProperty() {
        return instrument.descriptionProperty();
    }

	@Override
	public ExchangeMarket getExchangeMarket() {
		// Read from priceData on each call, not from the cached instrumentCode that the
		// constructor used.
		return priceData.getExchangeMarket();
	}

	@Override
	public String getCurrencyCode() {
	    // Like getExchangeMarket, this delegates to priceData rather than to instrumentCode's
	    // currency code, which the bindings used.
	    return priceData.getCurrencyCode();
	}

	@Override
	public ObservableObjectValue<Date> priceUpdateDateIntlProperty() {
		return priceData.priceUpdateDateIntlProperty();
	}
}
