/*
 * Holds one table row of yields: a country label plus, for each column, a RIC, a yield property, a
 * change property and a derived cell-value binding. The widget calls setTRQuote as quotes arrive,
 * which binds that column's yield and change to the quote's own properties. The binding watches
 * both properties and recomputes the YieldCellValue that the table column reads through
 * getYieldCellValue. A null RIC marks a column with no instrument, and its cell value is always
 * flagged undefined. dispose releases both layers of bindings when the row is dropped.
 */
package au.com.bravitro.trademax.client.widget.tr.interestrates;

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

public class TRInterestRatesRow {

    /**
     * Value handed to the cell; computeValue builds it with both numbers null whenever undefined
     * is true.
     */
    public static class YieldCellValue {

        private final BigDecimal yield;
        private final BigDecimal change;
        private final boolean undefined;

        public YieldCellValue(BigDecimal yield, BigDecimal change, boolean isCrossing) {
            this.yield = yield;
            this.change = change;
            this.undefined = isCrossing;
        }

        public BigDecimal getYield() {
            return yield;
        }

        public BigDecimal getChange() {
            return change;
        }

        public boolean isUndefined() {
            return undefined;
        }
    }

    private static class YieldCellValueBinding extends ObjectBinding<YieldCellValue> {

        private final TRInterestRatesRow row;
        private final int index;

        private YieldCellValueBinding(TRInterestRatesRow row, int index) {
            this.row = row;
            this.index = index;
            // Registers as a listener on both properties, so a new yield or change marks the value
            // invalid and it is recomputed on the next read; the row's lists must already hold an
            // entry at this index.
            bind(new Observable[]{row.getYield(index), row.getChange(index)});
        }

        @Override
        public void dispose() {
            // Removes the same two listeners, so the row's properties stop referencing this
            // binding.
            unbind(new Observable[]{row.getYield(index), row.getChange(index)});
        }

        @Override
        protected YieldCellValue computeValue() {
            // The RIC list is fixed at construction, so it needs no dependency; only the yield and
            // change can change the result.
            boolean isCrossing = row.getRICs().get(index) == null;
            return !isCrossing ?
                    new YieldCellValue(row.getYield(index).getValue(), row.getChange(index).getValue(), false) :
                    new YieldCellValue(null, null, true);

        }
    }

    private final static Logger logger = Logger.getLogger(TRInterestRatesRow.class.getName());

    private String country;
    private List<String> rics;
    private List<ObjectProperty<BigDecimal>> yields;
    private List<ObjectProperty<BigDecimal>> changes;
    private List<YieldCellValueBinding> cellValues;

    public TRInterestRatesRow(String country, String... rics) {
        this.country = country;
        // Fixed-size list over the varargs array; table column i maps to rics[i].
        this.rics = Arrays.asList(rics);
        this.yields = new ArrayList<>(rics.length);
        this.changes = new ArrayList<>(rics.length);
        this.cellValues = new ArrayList<>(rics.length);
        // Properties are added before the binding at the same index, since the binding constructor
        // looks them up by index.
        for (int i = 0; i < rics.length; i++) {
            yields.add(new SimpleObjectProperty<>());
            changes.add(new SimpleObjectProperty<>());
            cellValues.add(new YieldCellValueBinding(this, i));
        }
    }

    public void dispose() {
        // Unbinding detaches the row from the quote properties that setTRQuote bound it to.
        for (ObjectProperty<BigDecimal> yield : yields) {
            yield.unbind();
        }
        for (ObjectProperty<BigDecimal> change : changes) {
            change.unbind();
        }
        for (YieldCellValueBinding cellValue : cellValues) {
            cellValue.dispose();
        }
    }

    public List<String> getRICs() {
        return rics;
    }

    public void setTRQuote(TRQuote quote) {
        // Finds the first column with this RIC; bind replaces any earlier binding, so a repeated
        // quote for the same RIC just rebinds that column.
        int i = rics.indexOf(quote.getRic());
        if (i >= 0) {
            yields.get(i).bind(quote.yieldProperty());
            changes.get(i).bind(quote.netChangeProperty());
        } else {
            // A quote for a RIC that is not in this row is logged and otherwise ignored.
            logger.warning("Setting Quote for non-existent column");
        }
    }

    public String getCountry() {
        return country;
    }

    private ObjectProperty<BigDecimal> getYield(int i) {
        return yields.get(i);
    }

    private ObjectProperty<BigDecimal> getChange(int i) {
        return changes.get(i);
    }

    public ObservableValue<YieldCellValue> getYieldCellValue(int i) {
        // Returns the live binding, so a cell that observes it updates as the quote moves.
        return cellValues.get(i);
    }

}
