/*
 * Keeps one side of a price-aggregated market depth: an observable list of levels, each holding a
 * premium and a summed quantity, looked up by binary search on premium. Order lines are added,
 * adjusted by their change in shown quantity, or removed. A level is created by the first line at
 * its premium and dropped once its total falls to zero or below. add and remove do the same for
 * depth lines, except that add appends at the end of the list without a search.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DepthAggregation {
    private static final Logger logger = Logger.getLogger(DepthAggregation.class.getName());
    // Buy side is ordered by descending premium, sell side by ascending premium.
    private final int compareMultiplier;
    private final ObservableList<AggregatedDepthLine> aggregatedDepth = FXCollections.observableArrayList();

    public DepthAggregation(boolean isBuy) {
        // Negating the comparison reverses the order. On the buy side, premiums 10.5, 10.4 and
        // 10.3 sit at indexes 0, 1 and 2.
        compareMultiplier = isBuy ? -1 : 1;
    }

    public void addOrderLine(OrderLine orderLine) {
        // The temporary line serves as the search key, and it becomes the new level when none
        // exists at this premium.
        AggregatedDepthLine depthLine = new AggregatedDepthLine(orderLine.premiumProperty().get(), orderLine.shownQuantityProperty().get());
        int pos = getPosition(depthLine);
        if (pos < 0) {
            // A miss returns -(insertion point) - 1. For example, pos -3 inserts at index 2, which
            // keeps the side ordering.
            aggregatedDepth.add(-pos - 1, depthLine);
        } else {
            aggregatedDepth.get(pos).addQuantity(orderLine.shownQuantityProperty().get());
        }
    }

    public void removeOrderLine(OrderLine orderLine) {
        AggregatedDepthLine depthLine = new AggregatedDepthLine(orderLine.premiumProperty().get(), orderLine.shownQuantityProperty().get());
        int pos = getPosition(depthLine);
        if (pos >= 0) {
            aggregatedDepth.get(pos).removeQuantity(orderLine.shownQuantityProperty().get());
            // A level whose total reaches zero or below is dropped, so the list holds only
            // positive totals.
            if (!aggregatedDepth.get(pos).hasQuantity()) {
                aggregatedDepth.remove(pos);
            }
        } else {
            // A missing level is logged and skipped rather than thrown, so the list is left
            // unchanged.
            logger.severe(String.format("removeOrderLine: Order not found in Depth at price %s and orderNumber %s", orderLine.premiumProperty().get().toPlainString(), orderLine.getOrderNumber()));
        }
    }

    private int getPosition(AggregatedDepthLine depthLine) {
        return Collections.binarySearch(aggregatedDepth, depthLine, new Comparator<AggregatedDepthLine>() {
            @Override
            public int compare(AggregatedDepthLine o1, AggregatedDepthLine o2) {
                // Uses BigDecimal.compareTo, so 10.50 and 10.5 match the same level.
                return o1.getPremium().compareTo(o2.getPremium()) * compareMultiplier;
            }
        });
    }

    public void updateOrderLine(OrderLine orderLine, long previousVolume) {
        AggregatedDepthLine depthLine = new AggregatedDepthLine(orderLine.premiumProperty().get(), orderLine.shownQuantityProperty().get());
        int pos = getPosition(depthLine);
        if (pos >= 0) {
            // Adds only the difference. Example: previousVolume 300 and a new shown quantity of
            // 500 add 200. The level is found by the line's current premium.
            aggregatedDepth.get(pos).addQuantity(orderLine.shownQuantityProperty().get() - previousVolume);
        } else {
            logger.severe(String.format("updateOrderLine: Order not found in Depth at price %s and orderNumber %s", orderLine.premiumProperty().get().toPlainString(), orderLine.getOrderNumber()));
        }
    }

    public void clear() {
        aggregatedDepth.clear();
    }

    public ObservableList<AggregatedDepthLine> getAggregatedDepth() {
        return aggregatedDepth;
    }

    public void add(DepthLine line) {
        // Appends without searching or merging. getPosition can find these levels only if the
        // lines arrive in this side's sort order.
        aggregatedDepth.add(new AggregatedDepthLine(line.premiumProperty().getValue(), line.quantityProperty().get()));
    }

    /**
     * Takes a line given to add off its level again, and drops the level once its total is zero or
     * less.
     */
    public void remove(DepthLine line) {
        int pos = getPosition(new AggregatedDepthLine(line.premiumProperty().getValue(), line.quantityProperty().get()));
        if (pos >= 0) {
            aggregatedDepth.get(pos).removeQuantity(line.quantityProperty().get());
            if (!aggregatedDepth.get(pos).hasQuantity()) {
                aggregatedDepth.remove(pos);
            }
        }
    }

    /**
     * The mutators are private, so only the enclosing aggregation changes totals, while the public
     * properties allow binding.
     */
    public static class AggregatedDepthLine {
        private final SimpleObjectProperty<BigDecimal> premium = new SimpleObjectProperty<>();
        private final SimpleLongProperty quantity = new SimpleLongProperty(0);

        private AggregatedDepthLine(BigDecimal premium, long quantity) {
            this.premium.setValue(premium);
            this.quantity.set(quantity);
        }

        private BigDecimal getPremium() {
            return premium.getValue();
        }

        private void addQuantity(long quantity) {
            this.quantity.set(this.quantity.get() + quantity);
        }

        private void removeQuantity(long quantity) {
            this.quantity.set(this.quantity.get() - quantity);
        }

        private boolean hasQuantity() {
            // Strictly positive, so a total of 0 or a negative total counts as empty.
            return quantity.get() > 0;
        }

        public SimpleObjectProperty<BigDecimal> premiumProperty() {
            return premium;
        }

        public SimpleLongProperty quantityProperty() {
            return quantity;
        }
    }
}
