/*
 * Holds the latest market prices of one instrument as observable values and folds incremental push
 * messages into them. Each updateFromPush overwrites only the fields present in the message, so
 * fields missing from a push keep what earlier pushes set; the exceptions are open interest, which
 * falls back to 0, and price status type, which falls back to null. For quotes, the points and
 * percentage change are derived from last and close when the push lacks a points change. For
 * indices, the percentage is derived from last and points change. reset returns the price fields
 * to null, with open interest at 0, and the updated flag turns true on the first push of either
 * kind.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.common.util.BigDecimalUtils;
import com.dionglobal.trademax.mdp.protocol.MDPIndexData;
import com.dionglobal.trademax.mdp.protocol.MDPPriceData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

/**
 * Price data of an index or a quote
 *
 */
public class PriceData implements Disposable {
    /**
     * Source of the instrument id, exchange market and currency code returned by the delegating
     * getters below.
     */
    private final InstrumentCode instrumentCode;

    /**
     * Bid, ask, their quantities and volumes, and last are ChangingObjectProperty and are exposed
     * as that type. The remaining fields are handed out only as read-only observable views.
     */
    private final ChangingObjectProperty<BigDecimal> bestBid = new ChangingObjectProperty<BigDecimal>();
    private final ChangingObjectProperty<BigDecimal> bestAsk = new ChangingObjectProperty<BigDecimal>();
    private final ChangingObjectProperty<Long> bidQuantityProperty = new ChangingObjectProperty<Long>();
    private final ChangingObjectProperty<Long> askQuantityProperty = new ChangingObjectProperty<Long>();
    private final ChangingObjectProperty<Long> bestBidVolume = new ChangingObjectProperty<Long>();
    private final ChangingObjectProperty<Long> bestAskVolume = new ChangingObjectProperty<Long>();
    private final ChangingObjectProperty<BigDecimal> last = new ChangingObjectProperty<BigDecimal>();

    private final LiteObjectObservable<BigDecimal> high = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> open = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> low = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> close = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<Long> turnover = new LiteObjectObservable<Long>();
    private final LiteObjectObservable<BigDecimal> turnoverValue = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> pointsChange = new LiteObjectObservable<BigDecimal>();
    private final LiteObjectObservable<BigDecimal> percentageChange = new LiteObjectObservable<BigDecimal>();

    /**
     * vwap and volumeForVwap are LiteObjectProperty, but their getters expose them only as
     * ObservableObjectValue.
     */
    private final LiteObjectProperty<BigDecimal> vwap = new LiteObjectProperty<BigDecimal>();
    private final LiteObjectProperty<BigDecimal> volumeForVwap = new LiteObjectProperty<BigDecimal>();

    /**
     * Never null after reset or a price push, because both store 0 when there is no value.
     */
    private final LiteObjectObservable<Long> openInterest = new LiteObjectObservable<Long>();

    private final LiteObjectObservable<Date> issuedAt = new LiteObjectObservable<Date>();
    private final LiteStringObservable priceStatusType = new LiteStringObservable();
    /**
     * Becomes true on the first index or price push and is not touched by reset.
     */
    private final LiteBooleanObservable updated = new LiteBooleanObservable();

    private final LiteObjectObservable<Date> priceUpdateDateIntl = new LiteObjectObservable<Date>();
    /**
     * Set only by the constructor. When true, price pushes skip best bid, best ask and turnover,
     * and use the index rule for percentage change.
     */
    private boolean index;

    public PriceData(final InstrumentCode instrumentCode, final boolean index) {
        this.instrumentCode = instrumentCode;
        this.index = index;
    }

    /**
     * Resets the price fields to their undefined state.
     */
    public void reset() {
        // issuedAt and updated are left as they are, so after a reset the instrument keeps its
        // last issue time and its updated flag.
        bidQuantityProperty.set(null);
        bestBid.set(null);
        bestAsk.set(null);
        askQuantityProperty.set(null);
        bestBidVolume.set(null);
        bestAskVolume.set(null);
        last.set(null);
        high.set(null);
        open.set(null);
        low.set(null);
        close.set(null);
        turnover.set(null);
        turnoverValue.set(null);
        pointsChange.set(null);
        percentageChange.set(null);
        // 0 is the value when there is no value for openInterest.
        openInterest.set(0L);
        priceStatusType.set(null);
        priceUpdateDateIntl.set(null);
        vwap.set(null);
        volumeForVwap.set(null);
    }

    @Override
    public void dispose() {

    }

    public InstrumentId getInstrumentId() {
        return instrumentCode.getInstrumentId();
    }

    public ExchangeMarket getExchangeMarket() {
        return instrumentCode.getExchangeMarket();
    }

    public String getCurrencyCode() {
        return instrumentCode.getCurrencyCode();
    }

    public InstrumentCode getInstrumentCode() {
        return instrumentCode;
    }

    public ChangingObjectProperty<Long> bidQuantityProperty() {
        return bidQuantityProperty;
    }

    public ChangingObjectProperty<BigDecimal> bestBidProperty() {
        return bestBid;
    }

    public ChangingObjectProperty<Long> askQuantityProperty() {
        return askQuantityProperty;
    }

    public ChangingObjectProperty<BigDecimal> bestAskProperty() {
        return bestAsk;
    }

    public ChangingObjectProperty<Long> bestBidVolume() {
        return bestBidVolume;
    }

    public ChangingObjectProperty<Long> bestAskVolume() {
        return bestAskVolume;
    }

    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
    }

    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    public ObservableObjectValue<BigDecimal> openProperty() {
        return open;
    }

    public ObservableObjectValue<BigDecimal> closeProperty() {
        return close;
    }

    public ObservableObjectValue<Long> turnoverProperty() {
        return turnover;
    }

    public ObservableObjectValue<Long> openInterestProperty() {
        return openInterest;
    }

    public ObservableObjectValue<BigDecimal> turnoverValueProperty() {
        return turnoverValue;
    }

    public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
        return pointsChange;
    }

    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return percentageChange;
    }

    public ObservableObjectValue<BigDecimal> vwapProperty() {
        return vwap;
    }

    public ObservableObjectValue<BigDecimal> volumeForVwapProperty() {
        return volumeForVwap;
    }

    public ObservableBooleanValue updatedProperty() {
        return updated;
    }

    public ObservableObjectValue<Date> issuedAtProperty() {
        return issuedAt;
    }

    public ObservableStringValue priceStatusTypeProperty() {
        return priceStatusType;
    }

    public ObservableObjectValue<Date> priceUpdateDateIntlProperty() {
        return priceUpdateDateIntl;
    }

    /**
     * Applies an index push, taking only last, low, high and points change, each only when
     * present. Percentage change is not recomputed here, so it keeps whatever a price push last
     * set.
     */
    public void updateFromPush(final MDPIndexData indexData) {
        if (indexData.hasLast()) {
            last.set(DataTypeUtils.decodeBigDecimal(indexData.getLast()));
        }
        if (indexData.hasLow()) {
            low.set(DataTypeUtils.decodeBigDecimal(indexData.getLow()));
        }
        if (indexData.hasHigh()) {
            high.set(DataTypeUtils.decodeBigDecimal(indexData.getHigh()));
        }
        if (indexData.hasPointsChangeSinceOpen()) {
            pointsChange.set(DataTypeUtils.decodeBigDecimal(indexData.getPointsChangeSinceOpen()));
        }
        // The check means the flag is only written on the first push; later pushes leave it true.
        if (!updated.get()) {
            updated.set(true);
        }
    }

    /**
     * Applies a price push for a quote or an index. Last and close are written before the change
     * calculation below, so that calculation sees this push's values, or earlier ones when the
     * push lacks them. Moving the calculation above these steps would compute from stale prices.
     */
    public void updateFromPush(final MDPPriceData priceData) {
        if (priceData.hasIssuedAt()) {
            issuedAt.setValue(DataTypeUtils.decodeDate(priceData.getIssuedAt()));
        }

        if (priceData.hasBidQuantity()) {
            bidQuantityProperty.set(priceData.getBidQuantity());
        }

        if (priceData.hasAskQuantity()) {
            askQuantityProperty.set(priceData.getAskQuantity());
        }

        if (priceData.hasBestAskVolume()) {
            bestAskVolume.set(priceData.getBestAskVolume());
        }

        if (priceData.hasBestBidVolume()) {
            bestBidVolume.set(priceData.getBestBidVolume());
        }

        if (priceData.hasLastPrice()) {
            last.set(DataTypeUtils.decodeBigDecimal(priceData.getLastPrice()));
        }

        if (priceData.hasHighPrice()) {
            high.set(DataTypeUtils.decodeBigDecimal(priceData.getHighPrice()));
        }

        if (priceData.hasLowPrice()) {
            low.set(DataTypeUtils.decodeBigDecimal(priceData.getLowPrice()));
        }

        if (priceData.hasOpeningPrice()) {
            open.set(DataTypeUtils.decodeBigDecimal(priceData.getOpeningPrice()));
        }

        if (priceData.hasClosingPrice()) {
            close.set(DataTypeUtils.decodeBigDecimal(priceData.getClosingPrice()));
        }

        if (priceData.hasVwap()) {
            vwap.set(DataTypeUtils.decodeBigDecimal(priceData.getVwap()));
        }

        if (priceData.hasVolumeForVwap()) {
            volumeForVwap.set(DataTypeUtils.decodeBigDecimal(priceData.getVolumeForVwap()));
        }

        // If the open interest field is not present, 0 is set.
        openInterest.set(priceData.hasOpenInterest() ? priceData.getOpenInterest() : 0L);

        // Quote path: best bid, best ask and turnover are only taken for non-index instruments.
        if (!index) {
            if (priceData.hasBestBid()) {
                bestBid.set(DataTypeUtils.decodeBigDecimal(priceData.getBestBid()));
            }

            if (priceData.hasBestAsk()) {
                bestAsk.set(DataTypeUtils.decodeBigDecimal(priceData.getBestAsk()));
            }

            if (priceData.hasTurnover()) {
                turnover.set(priceData.getTurnover());
            }

            if (priceData.hasTurnoverValue()) {
                turnoverValue.set(DataTypeUtils.decodeBigDecimal(priceData.getTurnoverValue()));
            }

            // Without points change since open, the points and percentage change are calculated from last and close.
            if (!priceData.hasPointsChangeSinceOpen()) {
                // Example: last 10.50 and close 10.00 give a points change of 0.50. Close may come
                // from an earlier push, and if either value is still null the previous points
                // change is kept.
                if (close.get() != null && last.get() != null) {
                    pointsChange.set(last.get().subtract(close.get()));
                }
                // The points change is shifted two places right and divided by close with
                // HALF_EVEN rounding, so 0.50 over a close of 10.00 yields 5, a value in percent
                // units. The quotient keeps the scale of the shifted dividend.
                if (close.get() != null && pointsChange.get() != null) {
                    BigDecimal scaledPointsChange = BigDecimalUtils.scale(pointsChange.get(), 4);
                    percentageChange.set(scaledPointsChange.movePointRight(2).divide(
                            close.get(), RoundingMode.HALF_EVEN));
                }
            } else {
                // A push carrying a points change since open uses it as given. The percentage is
                // only replaced when the push also carries one; otherwise the older value stays.
                pointsChange.set(DataTypeUtils.decodeBigDecimal(priceData.getPointsChangeSinceOpen()));
                if (priceData.hasPercentageChange()) {
                    percentageChange.set(DataTypeUtils.decodeBigDecimal(priceData.getPercentageChange()));
                }
            }
        } else {
            // Index path: the points change comes from this push when present, else from earlier
            // pushes.
            if (priceData.hasPointsChangeSinceOpen()) {
                pointsChange.set(DataTypeUtils.decodeBigDecimal(priceData.getPointsChangeSinceOpen()));
            }
            // The divisor, last minus points change, is the base the change was measured from.
            // Example: last 105 and points change 5 give base 100, and 5 shifted to 500 over 100
            // gives a percentage of 5, rounded HALF_EVEN.
            if (last.get() != null && pointsChange.get() != null) {
                BigDecimal scaledPointsChange = BigDecimalUtils.scale(pointsChange.get(), 4);
                percentageChange.set(scaledPointsChange.movePointRight(2).divide(
                        last.get().subtract(pointsChange.get()), RoundingMode.HALF_EVEN));
            }
        }

        // Unlike most fields, a missing status clears the stored one to null.
        if (priceData.hasPriceStatusType()) {
            priceStatusType.setValue(priceData.getPriceStatusType());
        } else {
            priceStatusType.setValue(null);
        }

        if (!updated.get()) {
            updated.set(true);
        }

        // Kept from earlier pushes when absent from this one.
        if (priceData.hasPriceUpdateDateIntl()) {
            priceUpdateDateIntl.set(DataTypeUtils.decodeDate(priceData.getPriceUpdateDateIntl()));
        }
    }
}
