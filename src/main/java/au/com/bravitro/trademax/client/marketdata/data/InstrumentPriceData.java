/*
 * Declares a read-only view of one instrument's market data for binding in a JavaFX client. It
 * exposes identity getters (id, code, instrument, exchange market, currency). Best bid, best ask
 * and last are exposed as ChangingObjectProperty, and the rest of the quote, session, auction and
 * status values are exposed as JavaFX observable values. The one setter is for announcement
 * status, which is observed back through its own property. The interface extends Disposable.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public interface InstrumentPriceData extends Disposable {

    InstrumentId getInstrumentId();

    InstrumentCode getInstrumentCode();

    Instrument getInstrument();

    // Best bid & ask
    ChangingObjectProperty<Long> bidQuantityProperty();
    ChangingObjectProperty<BigDecimal> bestBidProperty();
    ChangingObjectProperty<Long> bestBidVolumeProperty();
    ChangingObjectProperty<Long> askQuantityProperty();
    ChangingObjectProperty<BigDecimal> bestAskProperty();
    ChangingObjectProperty<Long> bestAskVolumeProperty();

    /**
     * Last price uses the same ChangingObjectProperty type as bid and ask, unlike the plain
     * observable values that follow.
     */
    ChangingObjectProperty<BigDecimal> lastProperty();
    ObservableObjectValue<BigDecimal> highProperty();
    ObservableObjectValue<BigDecimal> lowProperty();
    ObservableObjectValue<BigDecimal> openProperty();
    ObservableObjectValue<BigDecimal> closeProperty();
    ObservableObjectValue<Long> turnoverProperty();
    ObservableObjectValue<BigDecimal> turnoverValueProperty();
    ObservableObjectValue<BigDecimal> pointsChangeProperty();
    ObservableObjectValue<BigDecimal> percentageChangeProperty();
    ObservableObjectValue<TradingState> activeSessionStateProperty();
    ObservableStringValue basisOfQuotationProperty();

    ObservableStringValue statusNoteProperty();
    /**
     * Auction-side values sit next to the status note: the equilibrium price, then VWAP with the
     * volume it was computed over.
     */
    ObservableObjectValue<BigDecimal> equilibriumPriceProperty();
    ObservableObjectValue<BigDecimal> vwapProperty();
    ObservableObjectValue<BigDecimal> volumeForVwapProperty();

    ObservableObjectValue<Long> surplusVolumeProperty();

    ObservableBooleanValue updatedProperty();

    /**
     * This is the only mutator on the interface. Status set here is read through
     * announcementStatusProperty rather than through a getter.
     */
    void setAnnouncementStatus(InstrumentAnnouncementStatus announcementStatus);
    ObservableObjectValue<InstrumentAnnouncementStatus> announcementStatusProperty();

    /**
     * Each element is itself an InstrumentPriceData, so a view can hold the price views of other
     * instruments.
     */
    List<InstrumentPriceData> getUnderlyingPriceDatas();

    ObservableObjectValue<Date> issuedAtProperty();

    ObservableObjectValue<Long> openInterestProperty();


    /**
     * This is an observable string, unlike the plain getters around it, so bound labels follow
     * changes.
     */
    ObservableStringValue securityAndExchangeCodeProperty();

    ObservableStringValue descriptionProperty();

    ExchangeMarket getExchangeMarket();

    String getCurrencyCode();

    ObservableStringValue priceStatusTypeProperty();

    ObservableObjectValue<Date> priceUpdateDateIntlProperty();

}
