/*
 * Merges several price data objects for one instrument, one per exchange market, into a single
 * InstrumentPriceData view. The constructor copies the given collection and sorts it by exchange
 * market priority. It then builds JavaFX ObjectBindings over the underlying properties: max, min
 * and sum bindings, first-non-null bindings in priority order, a volume-weighted average, and
 * custom bindings for the quantity at the best price and for the most recent last price. Seven of
 * the results go through "Mirrored" properties and change listeners into the
 * ChangingObjectProperty fields the getters return, and points and percentage change are derived
 * from those. Each binding made is kept in bindingsToDispose so dispose() can release it.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.bind.ListValueBindings;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;

public class MultiExchangeMarketInstrumentPriceData implements InstrumentPriceData {
    private final InstrumentCode instrumentCode;
    /**
     * Private copy of the constructor's collection, sorted ascending by exchange market priority
     * value. Element 0 supplies the instrument, description and security code, and list order
     * decides which value each FirstNonNullBinding picks. getUnderlyingPriceDatas returns this
     * list itself.
     */
    private final List<InstrumentPriceData> underlyingPriceDatas;
    /**
     * Total ask quantity resting at the aggregate best ask: it adds the ask quantity of each
     * underlying whose own best ask equals the aggregate one. For example, with an aggregate best
     * ask of 10.50, market A at 10.5 with 300, B at 10.50 with 200 and C at 10.55 with 100, the
     * result is 500. It is invalidated by the aggregate best ask and by each underlying ask
     * quantity. Underlying best asks are read but not bound.
     */
    private static class BestAskBinding extends ObjectBinding<Long> {
        private final ObservableValue<BigDecimal> bestAsk;
        private final List<InstrumentPriceData> priceDatasToAggregate;

        private BestAskBinding(ObservableValue<BigDecimal> bestAsk, List<InstrumentPriceData> priceDatasToAggregate) {
            this.bestAsk = bestAsk;
            this.priceDatasToAggregate = priceDatasToAggregate;

            bind(bestAsk);
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                bind(priceData.askQuantityProperty());
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            unbind(bestAsk);
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                unbind(priceData.askQuantityProperty());
            }
        }


        @Override
        protected Long computeValue() {
            // Returns null rather than 0 so that "no best ask" stays distinct from "nothing at the
            // best ask".
            if (bestAsk.getValue() == null) {
                return null;
            } else {
                long quantity = 0L;
                for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                    BigDecimal exchangeMarketBestAsk = instrumentPriceData.bestAskProperty().getValue();
                    // compareTo is used instead of equals so prices with different scales, such as
                    // 10.5 and 10.50, still match. An underlying with a null best ask or null
                    // quantity adds nothing.
                    if (exchangeMarketBestAsk != null && bestAsk.getValue().compareTo(exchangeMarketBestAsk) == 0 &&
                            instrumentPriceData.askQuantityProperty().getValue() != null) {
                        quantity += instrumentPriceData.askQuantityProperty().getValue();
                    }
                }
                return quantity;
            }
        }
    }

    /**
     * Sums the best ask volume of every underlying, skipping nulls. An empty list or all-null
     * inputs give 0, not null.
     */
    private static class BestAskVolumeBinding extends ObjectBinding<Long> {
        private final List<InstrumentPriceData> priceDatasToAggregate;

        private BestAskVolumeBinding(List<InstrumentPriceData> priceDatasToAggregate) {
            this.priceDatasToAggregate = priceDatasToAggregate;
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                bind(priceData.bestAskVolumeProperty());
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                unbind(priceData.bestAskVolumeProperty());
            }
        }

        @Override
        protected Long computeValue() {
            long volume = 0L;
            for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                Long value = instrumentPriceData.bestAskVolumeProperty().getValue();
                if (value != null) {
                    volume += value;
                }
            }
            return volume;
        }
    }

    /**
     * Total bid quantity resting at the aggregate best bid, the mirror of BestAskBinding. For
     * example, with an aggregate best bid of 10.40, market A at 10.40 with 150 and B at 10.35 with
     * 900, only A counts and the result is 150.
     */
    private static class BestBidBinding extends ObjectBinding<Long> {
        private final ObservableValue<BigDecimal> bestBid;
        private final List<InstrumentPriceData> priceDatasToAggregate;

        private BestBidBinding(ObservableValue<BigDecimal> bestBid, List<InstrumentPriceData> priceDatasToAggregate) {
            this.bestBid = bestBid;
            this.priceDatasToAggregate = priceDatasToAggregate;

            bind(bestBid);
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                bind(priceData.bidQuantityProperty());
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            unbind(bestBid);
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                unbind(priceData.bidQuantityProperty());
            }
        }


        @Override
        protected Long computeValue() {
            // A null best bid gives null, not 0, matching the ask side.
            if (bestBid.getValue() == null) {
                return null;
            } else {
                long quantity = 0L;
                for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                    BigDecimal exchangeMarketBestBid = instrumentPriceData.bestBidProperty().getValue();
                    // Prices are compared by value with compareTo, so scale does not matter. Null
                    // prices or quantities are skipped.
                    if (exchangeMarketBestBid != null && bestBid.getValue().compareTo(exchangeMarketBestBid) == 0 &&
                            instrumentPriceData.bidQuantityProperty().getValue() != null) {
                        quantity += instrumentPriceData.bidQuantityProperty().getValue();
                    }
                }
                return quantity;
            }
        }
    }

    /**
     * Sums the best bid volume of every underlying, skipping nulls. An empty list or all-null
     * inputs give 0.
     */
    private static class BestBidVolumeBinding extends ObjectBinding<Long> {
        private final List<InstrumentPriceData> priceDatasToAggregate;

        private BestBidVolumeBinding(List<InstrumentPriceData> priceDatasToAggregate) {
            this.priceDatasToAggregate = priceDatasToAggregate;
            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                bind(priceData.bestBidVolumeProperty());
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            for (InstrumentPriceData priceData : priceDatasToAggregate) {
                unbind(priceData.bestBidVolumeProperty());
            }
        }

        @Override
        protected Long computeValue() {
            long volume = 0L;
            for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                Long value = instrumentPriceData.bestBidVolumeProperty().getValue();
                if (value != null) {
                    volume += value;
                }
            }
            return volume;
        }
    }

    /**
     * Picks the last price of the underlying with the latest issuedAt time. For example, if A was
     * issued at t=1 with last 10.42 and B at t=3 with last 10.44, the result is 10.44. Only
     * lastProperty is bound, so a change to issuedAt alone does not trigger a recompute.
     */
    private static class LastPriceBinding extends ObjectBinding<BigDecimal> {
        private final List<InstrumentPriceData> priceDatasToAggregate;

        private LastPriceBinding(List<InstrumentPriceData> priceDatasToAggregate) {
            this.priceDatasToAggregate = priceDatasToAggregate;

            for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                bind(instrumentPriceData.lastProperty());
            }
        }

        @Override
        public void dispose() {
            super.dispose();

            for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                unbind(instrumentPriceData.lastProperty());
            }
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal latestLastPrice = null;
            Date latestPriceTimestamp = null;
            for (InstrumentPriceData instrumentPriceData : priceDatasToAggregate) {
                // Underlyings with a null issuedAt are ignored. Because after() is strict, on
                // equal times the earlier underlying in priority order wins. If no underlying has
                // an issuedAt, the result is null. The chosen price may itself be null if that
                // underlying's last is null.
                if (instrumentPriceData.issuedAtProperty().getValue() != null && (latestPriceTimestamp == null ||
                        instrumentPriceData.issuedAtProperty().getValue().after(latestPriceTimestamp))) {
                    latestLastPrice = instrumentPriceData.lastProperty().getValue();
                    latestPriceTimestamp = instrumentPriceData.issuedAtProperty().getValue();
                }
            }
            return latestLastPrice;
        }
    }

    /**
     * Percentage move relative to the previous close. Since pointsChange is last minus close, the
     * denominator last minus pointsChange equals close. For example, last 10.50 and pointsChange
     * 0.50 give 50.00 / 10.00 = 5.00.
     */
    private static class PercentageChangeBinding extends ObjectBinding<BigDecimal> {
        private final ObservableValue<BigDecimal> pointsChange;
        private final ObservableValue<BigDecimal> last;

        private PercentageChangeBinding(ObservableValue<BigDecimal> pointsChange, ObservableValue<BigDecimal> last) {
            this.pointsChange = pointsChange;
            this.last = last;

            bind(pointsChange, last);
        }

        @Override
        public void dispose() {
            super.dispose();

            unbind(pointsChange, last);
        }

        @Override
        protected BigDecimal computeValue() {
            // If either input is null the result is null, so no percentage shows until both last
            // and close are known.
            if (this.pointsChange.getValue() == null || this.last.getValue() == null) {
                return null;
            } else {
                // The change is first rounded to 4 decimals HALF_EVEN and multiplied by 100 via
                // movePointRight, then divided to 2 decimals HALF_UP. For example, 0.50 becomes
                // 0.5000, then 50.00. A denominator of zero makes BigDecimal.divide throw
                // ArithmeticException.
                return (this.pointsChange.getValue().setScale(4, RoundingMode.HALF_EVEN).movePointRight(2)).divide(
                        this.last.getValue().subtract(this.pointsChange.getValue()), 2, RoundingMode.HALF_UP);
            }
        }
    }

    /**
     * Absolute change from close to last. For example, last 10.50 and close 10.00 give 0.50. The
     * result is null when either is null.
     */
    private static class PointsChangeBinding extends ObjectBinding<BigDecimal> {
        private final ObservableValue<BigDecimal> last;
        private final ObservableValue<BigDecimal> close;

        private PointsChangeBinding(ObservableValue<BigDecimal> last, ObservableValue<BigDecimal> close) {
            this.last = last;
            this.close = close;

            bind(last, close);
        }

        @Override
        public void dispose() {
            super.dispose();

            unbind(last, close);
        }

        @Override
        protected BigDecimal computeValue() {
            if (this.last.getValue() == null || this.close.getValue() == null) {
                return null;
            } else {
                return this.last.getValue().subtract(this.close.getValue());
            }
        }
    }

    /**
     * Weighted mean sum(item*weight)/sum(weight) over index-paired lists, used here for VWAP
     * weighted by each market's volumeForVwap. For example, 10.00 with weight 100 and 10.50 with
     * weight 300 give 4150/400 = 10.3750.
     */
    private static class WeightedAverageBinding extends ObjectBinding<BigDecimal> {
        private final List<ObservableValue<BigDecimal>> items;
        private final List<ObservableValue<BigDecimal>> weights;

        private WeightedAverageBinding(List<ObservableValue<BigDecimal>> items, List<ObservableValue<BigDecimal>> weights) {
            this.items = items;
            this.weights = weights;
            for (ObservableValue<BigDecimal> item : items) {
                bind(item);
            }
            for (ObservableValue<BigDecimal> weight : weights) {
                bind(weight);
            }
        }

        @Override
        protected BigDecimal computeValue() {
            // Lists of different length give ZERO. Here both lists are filled in the same loop
            // over the underlyings, so their sizes match.
            if (items.size() != weights.size()) {
                return BigDecimal.ZERO;
            } else {
                BigDecimal weightedSum = BigDecimal.ZERO;
                BigDecimal totalWeight = BigDecimal.ZERO;

                for (int i = 0; i < items.size(); i++) {
                    BigDecimal item = items.get(i).getValue();
                    BigDecimal weight = weights.get(i).getValue();
                    // A pair is counted only when both its item and its weight are non-null, so a
                    // market missing either one drops out of both sums.
                    if (item != null && weight != null) {
                        weightedSum = weightedSum.add(item.multiply(weight));
                        totalWeight = totalWeight.add(weight);
                    }
                }

                // A total weight of zero, which includes the case where no pair was usable, gives
                // ZERO instead of dividing. Otherwise the result has scale 4, rounded HALF_UP.
                return totalWeight.compareTo(BigDecimal.ZERO) == 0 ?
                        BigDecimal.ZERO : weightedSum.divide(totalWeight, 4, RoundingMode.HALF_UP);
            }
        }

        @Override
        public void dispose() {
            super.dispose();
            for (ObservableValue<BigDecimal> item : items) {
                unbind(item);
            }
            for (ObservableValue<BigDecimal> weight : weights) {
                unbind(weight);
            }
        }
    }

    /**
     * Every ObjectBinding made in bindToUnderlyingPriceDatas is added here, in creation order, so
     * dispose() can detach them from the underlying observables.
     */
    private final List<ObjectBinding<?>> bindingsToDispose = Lists.newArrayList();

    /**
     * Returns its argument so a binding can be recorded and passed to bind() in one expression.
     */
    private <T> ObjectBinding<T> addBindingToDispose(ObjectBinding<T> objectBinding) {
        bindingsToDispose.add(objectBinding);
        return objectBinding;
    }
    /**
     * Created lazily on the first call to updatedProperty.
     */
    private LiteBooleanObservable updated;
    /**
     * ChangingObjectProperty fields that the getters expose. They are not bound;
     * bridgeToChangingObjectProperty copies values into them from the matching Mirrored fields.
     */
    private final ChangingObjectProperty<BigDecimal> bestBid = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<BigDecimal> bestAsk = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<Long> bidQuantity = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<Long> askQuantity = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<Long> bestBidVolume = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<Long> bestAskVolume = new ChangingObjectProperty<>();
    private final ChangingObjectProperty<BigDecimal> last = new ChangingObjectProperty<>();
    /**
     * Bound directly to aggregate bindings in bindToUnderlyingPriceDatas, so they follow the
     * underlyings without any listener.
     */
    private final LiteObjectProperty<BigDecimal> high = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> open = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> low = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> close = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> turnover = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> openInterest = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> turnoverValue = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> pointsChange = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> percentageChange = new LiteObjectProperty<>();
    private final LiteObjectProperty<TradingState> activeSessionStateProperty = new LiteObjectProperty<>();
    private final LiteStringProperty basisOfQuotation = new LiteStringProperty();
    private final LiteStringProperty statusNote = new LiteStringProperty();
    private final LiteObjectProperty<BigDecimal> equilibriumPrice = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> vwap = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> volumeForVwap = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> surplusVolume = new LiteObjectProperty<>();
    /**
     * Starts at NONE, but it is bound at construction, so its value then follows the first
     * non-null underlying announcement status.
     */
    private final LiteObjectProperty<InstrumentAnnouncementStatus> announcementStatus =
            new LiteObjectProperty<>(InstrumentAnnouncementStatus.NONE);

    /**
     * Intermediate properties bound to the aggregate bindings. Their values are copied by
     * listeners into the ChangingObjectProperty fields of the same name.
     */
    private final LiteObjectProperty<BigDecimal> bestBidMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> bestAskMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> bidQuantityMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> askQuantityMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> bestBidVolumeMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<Long> bestAskVolumeMirrored = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> lastMirrored = new LiteObjectProperty<>();

    /**
     * Several accessors read element 0 of the underlying list, so an empty collection leaves them
     * throwing IndexOutOfBoundsException.
     */
    public MultiExchangeMarketInstrumentPriceData(final InstrumentCode instrumentCode,
                                                  final Collection<InstrumentPriceData> priceDatasToAggregate) {
        this.instrumentCode = instrumentCode;
        this.underlyingPriceDatas = new ArrayList<>(priceDatasToAggregate);
        // Collections.sort is stable, so underlyings with equal priority keep the collection's
        // iteration order.
        Collections.sort(this.underlyingPriceDatas, PRICE_DATA_COMPARATOR);

        bindToUnderlyingPriceDatas();

    }

    /**
     * Builds every aggregate binding. The order of steps matters. The Mirrored bindings come
     * first. The quantity bindings need the aggregate bestBid and bestAsk objects, which the
     * bridges then fill. pointsChange reads last, which is set by its bridge. percentageChange
     * reads pointsChange, which is bound just before it.
     */
    private void bindToUnderlyingPriceDatas() {
        List<ObservableValue<BigDecimal>> highValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> lowValues = Lists.newArrayList();
        List<ObservableValue<Long>> turnoverValues = Lists.newArrayList();
        List<ObservableValue<Long>> openInterestValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> turnoverValueValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> openValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> closeValues = Lists.newArrayList();
        List<ObservableValue<String>> boqValues = Lists.newArrayList();
        List<ObservableValue<String>> statusNoteValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> eqPriceValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> vwapValues = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> volumeForVwapValues = Lists.newArrayList();
        List<ObservableValue<Long>> surplusVolValues = Lists.newArrayList();
        List<ObservableValue<InstrumentAnnouncementStatus>> announceStatusValues = Lists.newArrayList();
        List<ObservableValue<TradingState>> activeSessionStateValues = Lists.newArrayList();

        List<ObservableValue<BigDecimal>> bestBids = Lists.newArrayList();
        List<ObservableValue<BigDecimal>> bestAsks = Lists.newArrayList();

        // Each list gets one entry per underlying at the same index. WeightedAverageBinding pairs
        // vwapValues and volumeForVwapValues by index, and FirstNonNullBinding relies on priority
        // order.
        for (InstrumentPriceData instrumentPriceData : this.underlyingPriceDatas) {
            highValues.add(instrumentPriceData.highProperty());
            lowValues.add(instrumentPriceData.lowProperty());
            turnoverValues.add(instrumentPriceData.turnoverProperty());
            turnoverValueValues.add(instrumentPriceData.turnoverValueProperty());
            openInterestValues.add(instrumentPriceData.openInterestProperty());
            openValues.add(instrumentPriceData.openProperty());
            closeValues.add(instrumentPriceData.closeProperty());
            boqValues.add(instrumentPriceData.basisOfQuotationProperty());
            statusNoteValues.add(instrumentPriceData.statusNoteProperty());
            eqPriceValues.add(instrumentPriceData.equilibriumPriceProperty());
            vwapValues.add(instrumentPriceData.vwapProperty());
            volumeForVwapValues.add(instrumentPriceData.volumeForVwapProperty());
            surplusVolValues.add(instrumentPriceData.surplusVolumeProperty());
            announceStatusValues.add(instrumentPriceData.announcementStatusProperty());
            activeSessionStateValues.add(instrumentPriceData.activeSessionStateProperty());

            bestBids.add(instrumentPriceData.bestBidProperty());
            bestAsks.add(instrumentPriceData.bestAskProperty());
        }

        // Session high is the maximum across markets and session low is the minimum, as computed
        // by ListValueBindings.
        this.high.bind(addBindingToDispose(ListValueBindings.createMaxBinding(highValues)));
        this.low.bind(addBindingToDispose(ListValueBindings.createMinBinding(lowValues)));
        // Turnover, turnover value and open interest are summed across markets.
        this.turnover.bind(addBindingToDispose(ListValueBindings.createSumLongBinding(turnoverValues)));
        this.turnoverValue.bind(addBindingToDispose(ListValueBindings.createSumBigDecimalBinding(turnoverValueValues)));
        this.openInterest.bind(addBindingToDispose(ListValueBindings.createSumLongBinding(openInterestValues)));
        // Single-valued fields such as open, close, status and session state take the first
        // non-null value in priority order. For example, opens of [null, 10.20, 10.25] give 10.20.
        this.open.bind(addBindingToDispose(new FirstNonNullBinding<>(openValues)));
        this.close.bind(addBindingToDispose(new FirstNonNullBinding<>(closeValues)));
        this.basisOfQuotation.bind(addBindingToDispose(new FirstNonNullBinding<>(boqValues)));
        this.statusNote.bind(addBindingToDispose(new FirstNonNullBinding<>(statusNoteValues)));
        this.equilibriumPrice.bind(addBindingToDispose(new FirstNonNullBinding<>(eqPriceValues)));
        this.surplusVolume.bind(addBindingToDispose(new FirstNonNullBinding<>(surplusVolValues)));
        this.announcementStatus.bind(addBindingToDispose(new FirstNonNullBinding<>(announceStatusValues)));
        this.activeSessionStateProperty.bind(addBindingToDispose(new FirstNonNullBinding<>(activeSessionStateValues)));

        // The best bid is the highest bid across markets and the best ask the lowest ask. For
        // example, bids of 10.35 and 10.40 give a best bid of 10.40.
        this.bestBidMirrored.bind(addBindingToDispose(ListValueBindings.createMaxBinding(bestBids)));
        this.bestAskMirrored.bind(addBindingToDispose(ListValueBindings.createMinBinding(bestAsks)));


        this.bestBidVolumeMirrored.bind(addBindingToDispose(new BestBidVolumeBinding(this.underlyingPriceDatas)));
        this.bestAskVolumeMirrored.bind(addBindingToDispose(new BestAskVolumeBinding(this.underlyingPriceDatas)));

        // VWAP is weighted by each market's volumeForVwap, and the aggregate volumeForVwap is the
        // plain sum of the same values.
        this.vwap.bind(addBindingToDispose(new WeightedAverageBinding(vwapValues, volumeForVwapValues)));
        this.volumeForVwap.bind(addBindingToDispose(ListValueBindings.createSumBigDecimalBinding(volumeForVwapValues)));

        this.lastMirrored.bind(addBindingToDispose(new LastPriceBinding(this.underlyingPriceDatas)));

        // These bindings depend on the aggregate bestBid and bestAsk ChangingObjectProperty
        // objects, not on the Mirrored ones. Those objects get their values from the bridges
        // below.
        this.bidQuantityMirrored.bind(addBindingToDispose(new BestBidBinding(this.bestBid, this.underlyingPriceDatas)));
        this.askQuantityMirrored.bind(addBindingToDispose(new BestAskBinding(this.bestAsk, this.underlyingPriceDatas)));

        // Each bridge sets its target immediately and then on every change, so the
        // ChangingObjectProperty fields hold values before pointsChange is bound.
        bridgeToChangingObjectProperty(this.bestAskMirrored, this.bestAsk);
        bridgeToChangingObjectProperty(this.bestBidMirrored, this.bestBid);
        bridgeToChangingObjectProperty(this.lastMirrored, this.last);
        bridgeToChangingObjectProperty(this.bidQuantityMirrored, this.bidQuantity);
        bridgeToChangingObjectProperty(this.askQuantityMirrored, this.askQuantity);
        bridgeToChangingObjectProperty(this.bestBidVolumeMirrored, this.bestBidVolume);
        bridgeToChangingObjectProperty(this.bestAskVolumeMirrored, this.bestAskVolume);

        // pointsChange is built from the bridged last and the first-non-null close.
        // percentageChange is then built from pointsChange and last.
        this.pointsChange.bind(addBindingToDispose(new PointsChangeBinding(this.last, this.close)));
        this.percentageChange.bind(addBindingToDispose(new PercentageChangeBinding(this.pointsChange, this.last)));
    }

    @Override
    public void dispose() {
        // Each recorded binding is disposed in creation order. The subclasses in this class call
        // super.dispose() and then unbind from every underlying observable they bound.
        for (ObjectBinding<?> objectBinding : bindingsToDispose) {
            objectBinding.dispose();
        }
    }

    /**
     * Feeds a ChangingObjectProperty from a bound LiteObjectProperty: a change listener copies
     * each new value to dest. The generic bound limits it to numeric types such as BigDecimal and
     * Long.
     */
    private <T extends Number & Comparable<T>> void bridgeToChangingObjectProperty(LiteObjectProperty<T> source,
                                                                                   final ChangingObjectProperty<T> dest) {
        source.addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observableValue, T t, T newValue) {
                dest.set(newValue);
            }
        });
        // A ChangeListener fires only on later changes, so the current value is copied once here
        // to start dest in step with source.
        dest.set(source.get());
    }

    @Override
    public InstrumentId getInstrumentId() {
        return instrumentCode.getInstrumentId();
    }

    @Override
    public InstrumentCode getInstrumentCode() { return instrumentCode; }

    @Override
    public ChangingObjectProperty<Long> bidQuantityProperty() {
        return bidQuantity;
    }

    @Override
    public ChangingObjectProperty<BigDecimal> bestBidProperty() {
        return bestBid;
    }

    @Override
    public ChangingObjectProperty<Long> bestBidVolumeProperty() {
        return bestBidVolume;
    }

    @Override
    public ChangingObjectProperty<Long> bestAskVolumeProperty() {
        return bestAskVolume;
    }

    @Override
    public ChangingObjectProperty<Long> askQuantityProperty() {
        return askQuantity;
    }

    @Override
    public ChangingObjectProperty<BigDecimal> bestAskProperty() {
        return bestAsk;
    }

    @Override
    public ChangingObjectProperty<BigDecimal> lastProperty() {
        return last;
    }

    @Override
    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    @Override
    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    @Override
    public ObservableObjectValue<BigDecimal> openProperty() {
        return open;
    }

    @Override
    public ObservableObjectValue<BigDecimal> closeProperty() {
        return close;
    }

    @Override
    public ObservableObjectValue<Long> turnoverProperty() {
        return turnover;
    }

    @Override
    public ObservableObjectValue<Long> openInterestProperty() {
        return openInterest;
    }

    /**
     * The code string is taken from the first underlying's instrument, for this aggregate's own
     * exchange market and currency code rather than that underlying's.
     */
    @Override
    public ObservableStringValue securityAndExchangeCodeProperty() {
        return underlyingPriceDatas.get(0).getInstrument().getSecurityAndExchangeCodeProperty(
                instrumentCode.getExchangeMarket(), instrumentCode.getCurrencyCode());
    }

    @Override
    public ObservableStringValue descriptionProperty() {
        // Description comes from the first underlying in priority order.
        return underlyingPriceDatas.get(0).descriptionProperty();
    }

    @Override
    public Instrument getInstrument() {
        return underlyingPriceDatas.get(0).getInstrument();
    }

    @Override
    public ExchangeMarket getExchangeMarket() {
        return instrumentCode.getExchangeMarket();
    }

    @Override
    public String getCurrencyCode() {
        return instrumentCode.getCurrencyCode();
    }

    /**
     * There is no aggregate price status type. The shared ReadOnlyStringObservable.nullInstance()
     * is returned.
     */
    @Override
    public ObservableStringValue priceStatusTypeProperty() {
        return ReadOnlyStringObservable.nullInstance();
    }

    /**
     * There is no aggregate international price update date.
     * ReadOnlyObjectObservable.nullInstance() is returned.
     */
    @Override
    public ObservableObjectValue<Date> priceUpdateDateIntlProperty() {
        return ReadOnlyObjectObservable.nullInstance();
    }

    @Override
    public ObservableObjectValue<BigDecimal> turnoverValueProperty() {
        return turnoverValue;
    }

    @Override
    public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
        return pointsChange;
    }

    @Override
    public ObservableObjectValue<BigDecimal> percentageChangeProperty() {
        return percentageChange;
    }

    @Override
    public ObservableObjectValue<TradingState> activeSessionStateProperty() {
        return activeSessionStateProperty;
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
        return equilibriumPrice;
    }

    @Override
    public ObservableObjectValue<BigDecimal> vwapProperty() {
        return vwap;
    }

    @Override
    public ObservableObjectValue<BigDecimal> volumeForVwapProperty() {
        return volumeForVwap;
    }

    @Override
    public ObservableObjectValue<Long> surplusVolumeProperty() {
        return surplusVolume;
    }

    @Override
    public ObservableBooleanValue updatedProperty() {
        // The observable is made on the first request and the same instance is returned
        // afterwards.
        if (updated==null) {
        updated = new LiteBooleanObservable();
        }
        return updated;
    }

    @Override
    public void setAnnouncementStatus(InstrumentAnnouncementStatus announcementStatus) {
        // Writes straight to announcementStatus, which is bound at construction to the first
        // non-null underlying status.
        this.announcementStatus.setValue(announcementStatus);
    }

    @Override
    public ObservableObjectValue<InstrumentAnnouncementStatus> announcementStatusProperty() {
        return announcementStatus;
    }

    @Override
    public List<InstrumentPriceData> getUnderlyingPriceDatas() {
        return underlyingPriceDatas;
    }

    @Override
    public ObservableObjectValue<Date> issuedAtProperty() {
        // There is no aggregate issue time. ReadOnlyObjectObservable.nullInstance() is returned.
        return ReadOnlyObjectObservable.nullInstance();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires the exact same class and compares only instrumentCode. The underlying
        // lists and current prices are ignored.
        if (o == null || getClass() != o.getClass()) return false;

        MultiExchangeMarketInstrumentPriceData that = (MultiExchangeMarketInstrumentPriceData) o;

        if (!instrumentCode.equals(that.instrumentCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only instrumentCode, consistent with equals.
        return instrumentCode.hashCode();
    }

    /**
     * Orders underlyings by ascending exchange market priority value. Integer.compare avoids the
     * overflow that subtracting the two ints could cause.
     */
    private static final Comparator<InstrumentPriceData> PRICE_DATA_COMPARATOR = new Comparator<InstrumentPriceData>() {
        @Override
        public int compare(InstrumentPriceData o1, InstrumentPriceData o2) {
            return Integer.compare(o1.getExchangeMarket().getPriority(), o2.getExchangeMarket().getPriority());
        }
    };

    /**
     * Returns the value of the first dependency, in list order, that is not null, or null if all
     * are null or the list is empty. It is bound to every dependency, so a change in any of them
     * triggers a recompute.
     */
    private static class FirstNonNullBinding<T> extends ObjectBinding<T> {
        private final List<ObservableValue<T>> dependencies;

        private FirstNonNullBinding(List<ObservableValue<T>> dependencies) {
            this.dependencies = dependencies;
            for (ObservableValue<T> dependency : dependencies) {
                bind(dependency);
            }
        }

        @Override
        protected T computeValue() {
            for (ObservableValue<T> dependency : dependencies) {
                if (dependency.getValue() != null) {
                    return dependency.getValue();
                }
            }
            return null;
        }

        @Override
        public void dispose() {
            super.dispose();
            for (ObservableValue<T> dependency : dependencies) {
                unbind(dependency);
            }
        }
    }

}
