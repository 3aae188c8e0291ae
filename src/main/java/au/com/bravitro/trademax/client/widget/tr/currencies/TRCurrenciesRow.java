/*
 * Holds one row of the exchange-rate grid: a row currency label and one RIC per column, where a
 * null RIC marks the crossing cell. For each column index the row keeps three ObjectProperties
 * (bid, change, scaling) that setTRQuote binds to a quote's properties, plus an ObjectBinding that
 * builds an ExchangeRateCellValue from them. The constructor builds all four lists to the same
 * length as the RIC array, so any index valid for getRICs is valid for every getter. dispose
 * undoes the quote bindings and the cell bindings once the row is no longer shown.
 */
package au.com.bravitro.trademax.client.widget.tr.currencies;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * This row class represents either a base currency for Thomson Reuters quotes or
 * a currency that those quotes are converted to. i.e.: EUR, USD, CNY, etc.
 * 
 * The bid, change and scalings values are {@link javafx.beans.property.Property
 * javafx Properties} which are bound to {@link TRQuote} fields. The
 * {@link ExchangeRateCellValue} row value is the
 * {@link javafx.beans.binding.Binding} value computed from bid, change and
 * scalings; columns without a RIC are marked as crossing.
 */
public class TRCurrenciesRow {

    private static final Logger logger = Logger.getLogger(TRCurrenciesRow.class.getName());

    private String currency;

    private List<String> rics;

    private List<ObjectProperty<BigDecimal>> bids;
    private List<ObjectProperty<BigDecimal>> changes;
    private List<ObjectProperty<BigDecimal>> scalingValues;

    private List<ExchangeRateCellValueBinding> cellValues;

    /**
     * Cell value for one column of the row. It depends only on bid and change, so a change to
     * scaling alone does not trigger a recompute; scaling is read fresh whenever bid or change
     * triggers one.
     */
    private static class ExchangeRateCellValueBinding extends ObjectBinding<ExchangeRateCellValue> {

        private final TRCurrenciesRow row;
        private final int index;

        private ExchangeRateCellValueBinding(TRCurrenciesRow row, int index) {
            this.row = row;
            this.index = index;
            // The bid and change properties at this index must already exist; the constructor adds
            // them before it creates this binding.
            bind(new Observable[]{row.getBid(index), row.getChange(index)});
        }

        @Override
        public void dispose() {
            // Removes the two dependencies registered in the constructor, passing the same two
            // properties.
            unbind(new Observable[]{row.getBid(index), row.getChange(index)});
        }

        @Override
        protected ExchangeRateCellValue computeValue() {
            // ric will be null if is crossing
            boolean isCrossing = row.getRICs().get(index) == null;

            // Example: in the AUD row the RIC at index 0 is null, so that cell is always (null,
            // null, null, true) whatever quotes arrive. Other indices copy the current bid, change
            // and scaling, and any of them may still be null before a quote is bound.
            return !isCrossing ? new ExchangeRateCellValue(row.getBid(index).getValue(),
                    row.getChange(index).getValue(), row.getScaling(index).getValue(), false) : new ExchangeRateCellValue(
                    null, null, null, true);
        }
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array. Each index gets fresh
     * properties first and then its binding, because the binding reads those properties.
     */
    public TRCurrenciesRow(String currency, String... rics) {
        this.currency = currency;

        this.rics = Arrays.asList(rics);
        this.bids = new ArrayList<>(rics.length);
        this.changes = new ArrayList<>(rics.length);
        this.scalingValues = new ArrayList<>(rics.length);
        this.cellValues = new ArrayList<>(rics.length);

        for (int i = 0; i < rics.length; i++) {
            bids.add(new SimpleObjectProperty<BigDecimal>());
            changes.add(new SimpleObjectProperty<BigDecimal>());
            scalingValues.add(new SimpleObjectProperty<BigDecimal>());
            cellValues.add(new ExchangeRateCellValueBinding(this, i));
        }
    }

    /**
     * Unbinds every property from its quote and disposes every cell binding; the properties keep
     * their last values.
     */
    public void dispose() {
        for (ObjectProperty<BigDecimal> bid : bids) {
            bid.unbind();
        }
        for (ObjectProperty<BigDecimal> change : changes) {
            change.unbind();
        }
        for (ObjectProperty<BigDecimal> scalingValue : scalingValues) {
            scalingValue.unbind();
        }
        for (ExchangeRateCellValueBinding cellValue : cellValues) {
            cellValue.dispose();
        }
    }

    public List<String> getRICs() {
        return rics;
    }

    /**
     * Finds the column with indexOf on the quote's RIC, so if a RIC appeared twice only its first
     * index would be bound. Binding again replaces any earlier binding on that property. An
     * unknown RIC changes nothing and only logs a warning.
     */
    public void setTRQuote(TRQuote quote) {
        int i = rics.indexOf(quote.getRic());
        if (i >= 0) {
            bids.get(i).bind(quote.bidProperty());
            changes.get(i).bind(quote.netChangeProperty());
            scalingValues.get(i).bind(quote.scalingProperty());
        } else {
            logger.warning("Setting Quote for non-existent column");
        }
    }

    public String getCurrency() {
        return currency;
    }

    private ObjectProperty<BigDecimal> getBid(int i) {
        return bids.get(i);
    }

    private ObjectProperty<BigDecimal> getChange(int i) {
        return changes.get(i);
    }

    private ObjectProperty<BigDecimal> getScaling(int i) {
        return scalingValues.get(i);
    }

    /**
     * Returns the row's live binding, not a snapshot, so the table cell updates when bid or change
     * changes.
     */
    public ObservableValue<ExchangeRateCellValue> getExchangeRateCellValue(int i) {
        return cellValues.get(i);
    }

    /**
     * Immutable snapshot handed to ExchangeRateCell; a crossing value carries null for all three
     * numbers.
     */
    public static class ExchangeRateCellValue {

        private final BigDecimal bid;

        private final BigDecimal change;

        private final BigDecimal scaling;

        private final boolean isCrossing;

        public ExchangeRateCellValue(BigDecimal bid, BigDecimal change, BigDecimal scaling, boolean isCrossing) {
            this.bid = bid;
            this.change = change;
            this.scaling = scaling;
            this.isCrossing = isCrossing;
        }

        public BigDecimal getBid() {
            return bid;
        }

        public BigDecimal getChange() {
            return change;
        }

        public BigDecimal getScaling() {
            return scaling;
        }

        public boolean isCrossing() {
            return isCrossing;
        }
    }
}
