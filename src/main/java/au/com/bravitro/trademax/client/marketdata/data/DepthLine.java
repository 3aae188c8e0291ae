/*
 * Models one price level of market depth, built either from order lines or from values pushed in
 * an aggregated depth line. When built from order lines, the level's quantity is bound to the sum
 * of the lines' shown quantities and its undisclosed flag to their logical OR, kept live by two
 * private bindings. Adding, removing or merging lines updates those bindings and then rebuilds the
 * immutable-count snapshot `CrossRefAndNumberOfOrders`, which carries cross-references and order
 * number only when exactly one line is present. A level built from pushed values sets quantity and
 * flag directly and keeps its order-line list empty.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteBooleanProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteLongProperty;
import au.com.bravitro.trademax.client.orders.MarketOrderId;

import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.LongBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DepthLine implements HasUndisclosedQuantity, HasPremiumProperty {

    /**
     * Total quantity of the level: bound to `quantityBinding` by the two order-line constructors,
     * set once by the value constructor.
     */
    private final LiteLongProperty quantity;
    private final LiteObjectObservable<BigDecimal> premium;
    private final LiteBooleanProperty undisclosedQuantity;

    private final QuantityBinding quantityBinding;
    private final UndisclosedBinding undisclosedBinding;

    /**
     * Starts as NO_OVERLAP and changes only through `setOverlap`.
     */
    private final LiteObjectObservable<OverlapState> overlap;

    /**
     * Kept in caller-given order; stays empty for a level built from pushed values, which
     * `noPremiumAtLevel` then reports as true.
     */
    private final List<OrderLine> orderLines;

    /**
     * Number of orders, cross-references and order number of this `DepthLine`,
     * rebuilt whenever the order lines or cross-references change.
     */
    private final LiteObjectObservable<CrossRefAndNumberOfOrders> crossRefAndNumberOfOrders;

    /**
     * Holds ASX until a constructor overwrites it with the market of the first order line or the
     * given market.
     */
    private final LiteObjectObservable<ExchangeMarket> exchangeMarket;


    @Override
    public String toString() {
        // The snapshot read three times here is never null, because every constructor sets an
        // initial instance before any other work.
        return new StringBuilder("DepthLine{")
                .append("premium=").append(this.premium.get())
                .append(", quantity=").append(this.quantity.get())
                .append(", crossReference=").append(this.crossRefAndNumberOfOrders.get().getCrossReference())
                .append(", orders=").append(this.crossRefAndNumberOfOrders.get().getOrders())
                .append(", undisclosedQuantity=").append(this.undisclosedQuantity.get())
                .append(", overlap=").append(this.overlap.get())
                .append(", orderNumber=").append(this.crossRefAndNumberOfOrders.get().getOrderNumber())
                .append(", orderLines=").append(this.orderLines)
                .append('}').toString();
    }

    /**
     * Premium is decoded only when the message carries one, otherwise null; demand becomes the
     * quantity, the order count is narrowed to int by a plain cast, and no cross-reference or
     * order lines are given.
     */
    public static DepthLine createFromPush(MDPAggregatedDepthLine aggregatedDepthLine, ExchangeMarket exchangeMarket) {
        final BigDecimal premium;
        if (aggregatedDepthLine.hasPremium()) {
            premium = DataTypeUtils.decodeBigDecimal(aggregatedDepthLine.getPremium());
        } else {
            premium = null;
        }
        return new DepthLine(
                premium,
                aggregatedDepthLine.getDemand(),
                (int) aggregatedDepthLine.getNumberOfOrders(),
                aggregatedDepthLine.getUndisclosedQuantity(),
                null,
                exchangeMarket
        );
    }

    /**
     * Premium and market are copied once from the order line as values, not bound, so later
     * changes to the line's premium are not followed.
     */
    public DepthLine(OrderLine orderLine) {
        this.quantity = new LiteLongProperty(0);
        this.premium = new LiteObjectObservable<>();
        this.undisclosedQuantity = new LiteBooleanProperty();
        this.quantityBinding = new QuantityBinding();
        this.undisclosedBinding = new UndisclosedBinding();
        this.overlap = new LiteObjectObservable<>(OverlapState.NO_OVERLAP);
        this.orderLines = Lists.newArrayList();
        this.crossRefAndNumberOfOrders = new LiteObjectObservable<>(new CrossRefAndNumberOfOrders(0, null, null, null, null));
        this.exchangeMarket = new LiteObjectObservable<>(ExchangeMarket.ASX);

        this.premium.set(orderLine.premiumProperty().get());
        // From here on the quantity and flag follow the bindings, so each line added below feeds
        // the totals.
        this.quantity.bind(this.quantityBinding);
        this.undisclosedQuantity.bind(this.undisclosedBinding);
        this.exchangeMarket.setValue(orderLine.getExchangeMarket());

        // Adds without rebuilding, then rebuilds the snapshot once; with one line it carries that
        // line's cross-references and order number.
        this.doAddOrderLine(0, orderLine);
        this.updateCrossRefAndNumberOfOrders();
    }

    /**
     * The list must be non-empty, since its first element supplies premium and market through
     * get(0); the other elements' premiums and markets are not checked.
     */
    public DepthLine(List<OrderLine> orderLines) {
        this.overlap = new LiteObjectObservable<>(OverlapState.NO_OVERLAP);
        this.quantity = new LiteLongProperty(0);
        this.premium = new LiteObjectObservable<>();
        this.undisclosedQuantity = new LiteBooleanProperty();
        this.quantityBinding = new QuantityBinding();
        this.undisclosedBinding = new UndisclosedBinding();
        this.orderLines = Lists.newArrayList();
        this.crossRefAndNumberOfOrders = new LiteObjectObservable<>(new CrossRefAndNumberOfOrders(0, null, null, null, null));
        this.exchangeMarket = new LiteObjectObservable<>(ExchangeMarket.ASX); // sane default

        this.premium.set(orderLines.get(0).premiumProperty().get());
        this.exchangeMarket.set(orderLines.get(0).getExchangeMarket());
        this.quantity.bind(this.quantityBinding);
        this.undisclosedQuantity.bind(this.undisclosedBinding);

        // Each element is inserted at its own index, so the input order is kept; the snapshot is
        // rebuilt once after the loop rather than per line.
        for (int i = 0; i < orderLines.size(); i++) {
            doAddOrderLine(i, orderLines.get(i));
        }

        this.updateCrossRefAndNumberOfOrders();
    }

    /**
     * Builds a level from plain values with no order lines; the bindings are created but nothing
     * is bound to them.
     */
    public DepthLine(
            BigDecimal premium,
            long quantity,
            int numberOfOrders,
            boolean undisclosedQuantity,
            String crossReference,
            ExchangeMarket exchangeMarket
    ) {
        this.orderLines = Lists.newArrayList();
        this.quantity = new LiteLongProperty(0);
        this.premium = new LiteObjectObservable<>();
        this.undisclosedQuantity = new LiteBooleanProperty();
        this.quantityBinding = new QuantityBinding();
        this.undisclosedBinding = new UndisclosedBinding();
        this.overlap = new LiteObjectObservable<>(OverlapState.NO_OVERLAP);
        this.crossRefAndNumberOfOrders = new LiteObjectObservable<>(new CrossRefAndNumberOfOrders(0, null, null, null, null));
        this.exchangeMarket = new LiteObjectObservable<>(ExchangeMarket.ASX); // sane default

        this.premium.set(premium);
        this.quantity.set(quantity);
        this.undisclosedQuantity.set(undisclosedQuantity);
        // The cross-reference goes in as the depth cross-reference with no order number; for
        // example numberOfOrders 1 with crossReference "X" makes `isOwnOrderDepthLine` true.
        this.crossRefAndNumberOfOrders.setValue(new CrossRefAndNumberOfOrders(numberOfOrders, crossReference, null, exchangeMarket, null));
        this.exchangeMarket.setValue(exchangeMarket);
    }

    /**
     * True if there is no own orders on the selected price level
     *
     * @return boolean
     */
    public boolean noPremiumAtLevel() {
        // True whenever the list is empty: always for pushed levels, and for an order-line level
        // after its last line is removed.
        if (this.orderLines.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Read from the snapshot, so a pushed level returns its pushed count and an order-line level
     * the list size at the last rebuild.
     */
    public int getOrdersCount() {
        return this.crossRefAndNumberOfOrders.get().getOrders();
    }

    public ObservableLongValue quantityProperty() {
        return this.quantity;
    }

    @Override
    public ObservableValue<BigDecimal> premiumProperty() {
        return this.premium;
    }

    public String getCrossReference() {
        return this.crossRefAndNumberOfOrders.get().getCrossReference();
    }

    /**
     * The count is taken from orderLines.size(), not from the previous snapshot, while the order
     * cross-reference and order number are carried over.
     */
    public void setDepthCrossReference(String depthCrossReference) {
        this.crossRefAndNumberOfOrders.setValue(new CrossRefAndNumberOfOrders(
                this.orderLines.size(),
                depthCrossReference,
                this.crossRefAndNumberOfOrders.get().getOrderCrossReference(),
                this.exchangeMarket.getValue(),
                this.crossRefAndNumberOfOrders.get().getOrderNumber()
        ));
    }

    /**
     * Unlike the depth setter, this keeps the previous snapshot's count and replaces only the
     * order cross-reference.
     */
    public void setOrderCrossReference(String orderCrossReference) {
        this.crossRefAndNumberOfOrders.setValue(new CrossRefAndNumberOfOrders(
                this.crossRefAndNumberOfOrders.get().orders,
                this.crossRefAndNumberOfOrders.get().getDepthCrossReference(),
                orderCrossReference,
                this.exchangeMarket.getValue(),
                this.crossRefAndNumberOfOrders.get().getOrderNumber()
        ));
    }

    @Override
    public ReadOnlyBooleanProperty undisclosedQuantityProperty() {
        return this.undisclosedQuantity;
    }

    @Override
    public ObservableObjectValue<OverlapState> overlapProperty() {
        return this.overlap;
    }

    public void setOverlap(OverlapState overlap) {
        this.overlap.set(overlap);
    }

    /**
     * In short, this field is the only point of information about
     * number of orders, orderNumber (marketOrderId) and any cross-references
     *
     * @return CrossRefAndNumberOfOrders
     */
    public ObservableObjectValue<CrossRefAndNumberOfOrders> crossRefAndNumberOfOrdersProperty() {
        return crossRefAndNumberOfOrders;
    }

    /**
     * Registers the line's properties with both bindings and inserts it, but does not rebuild the
     * snapshot, so batch callers can rebuild once; position must lie in 0..size for List.add.
     */
    private void doAddOrderLine(int position, OrderLine orderLine) {
        this.quantityBinding.add(orderLine.shownQuantityProperty());
        this.undisclosedBinding.add(orderLine.undisclosedQuantityProperty());
        this.orderLines.add(position, orderLine);
    }

    /**
     * Public single-line add that also rebuilds the snapshot, so listeners see the new count at
     * once.
     */
    public void addOrderLine(int position, OrderLine orderLine) {
        doAddOrderLine(position, orderLine);
        this.updateCrossRefAndNumberOfOrders();
    }

    /**
     * Rebuilds the `CrossRefAndNumberOfOrders` value from the current order lines
     */
    private void updateCrossRefAndNumberOfOrders() {
        // Cross-references and order number come only from a single line; with two lines, for
        // example, the snapshot is count 2 with all three set to null.
        int numberOfOrders = this.orderLines.size();
        this.crossRefAndNumberOfOrders.setValue(new CrossRefAndNumberOfOrders(
                numberOfOrders,
                numberOfOrders == 1 ? this.orderLines.get(0).depthCrossReferenceProperty().get() : null,
                numberOfOrders == 1 ? this.orderLines.get(0).orderCrossReferenceProperty().get() : null,
                this.exchangeMarket.getValue(),
                numberOfOrders == 1 ? this.orderLines.get(0).getOrderNumber() : null
        ));
    }

    /**
     * Conditions short-circuit, so removal is tried only when the market is the same constant and
     * the premiums are numerically equal; compareTo ignores scale, so 10.0 and 10.00 match. Both
     * premiums must be non-null.
     */
    public boolean removeOrderLineChecked(OrderLine orderLineToRemove) {
        if (
                this.exchangeMarketProperty().getValue() == orderLineToRemove.getExchangeMarket()
                        && premiumProperty().getValue().compareTo(orderLineToRemove.premiumProperty().get()) == 0
                        && removeOrderLine(orderLineToRemove)
        ) {
            return true;
        }
        return false;
    }

    public boolean removeOrderLine(OrderLine orderLine) {
        boolean removed = false;
        // Matches by order number, not identity, and stops after the first match, so only one line
        // with that number is removed; the argument's order number must be non-null, as equals is
        // called on it.
        for (Iterator<OrderLine> iterator = this.orderLines.iterator(); iterator.hasNext() && !removed; ) {
            OrderLine next = iterator.next();
            if (orderLine.getOrderNumber().equals(next.getOrderNumber())) {
                iterator.remove();
                // The properties of the element taken from the list are unbound here, not those of
                // the argument.
                this.quantityBinding.remove(next.shownQuantityProperty());
                this.undisclosedBinding.remove(next.undisclosedQuantityProperty());
                // The snapshot is rebuilt only when a line was actually removed; otherwise false
                // is returned with no change.
                this.updateCrossRefAndNumberOfOrders();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Unbinds both bindings from their dependencies and empties the list; the snapshot is not
     * rebuilt, so the count and cross-references keep their last values.
     */
    public void dispose() {
        this.quantityBinding.dispose();
        this.undisclosedBinding.dispose();
        this.orderLines.clear();
    }

    /**
     * Aggregation needs numerically equal premiums, no cross-reference on either side and the same
     * market; both premiums must be non-null for compareTo.
     */
    public boolean canAggregate(OrderLine orderLine) {
        return orderLine.premiumProperty().get().compareTo(premiumProperty().getValue()) == 0
                && getCrossReference() == null
                && orderLine.crossReferenceProperty().get() == null
                && orderLine.getExchangeMarket() == this.exchangeMarket.getValue();
    }

    /**
     * Same rule between two levels; it reads the other level's market field directly.
     */
    public boolean canAggregate(DepthLine other) {
        return other.premiumProperty().getValue().compareTo(premiumProperty().getValue()) == 0
                && getCrossReference() == null
                && other.getCrossReference() == null
                && other.exchangeMarket.getValue() == this.exchangeMarket.getValue();
    }

    /**
     * Appends the other level's lines at the end in their order; the other level is not changed,
     * so the same lines now feed both levels' bindings.
     */
    public void mergeAppend(DepthLine other) {
        for (OrderLine orderLine : other.orderLines) {
            doAddOrderLine(this.orderLines.size(), orderLine);
        }

        this.updateCrossRefAndNumberOfOrders();
    }

    /**
     * Returns a live view of the backing list, not a copy; structural changes through it bypass
     * the bindings and the snapshot.
     */
    public List<OrderLine> getOrderLinesSublist(int fromIndex, int toIndex) {
        return orderLines.subList(fromIndex, toIndex);
    }

    /**
     * Read-only view that still reflects later adds and removes.
     */
    public List<OrderLine> getOrderLines() {
        return Collections.unmodifiableList(orderLines);
    }

    public String getOrderNumber() {
        return this.crossRefAndNumberOfOrders.get().getOrderNumber();
    }

    public ObservableObjectValue<ExchangeMarket> exchangeMarketProperty() {
        return exchangeMarket;
    }

    /**
     * Non-null only when the snapshot has an order number, which only a single-line rebuild can
     * supply; pushed levels always return null.
     */
    public MarketOrderId getMarketOrderId() {
        if (this.getOrderNumber() == null) {
            return null;
        }
        return new MarketOrderId(this.exchangeMarketProperty().get(), this.getOrderNumber());
    }

    /**
     * Binding preserving only the sum of the provided long values as its output.
     * Used to keep the summary quantity up-to-date.
     */
    private static class QuantityBinding extends LongBinding {

        /**
         * Returned by getDependencies and kept in step with the bind and unbind calls below.
         */
        private final ObservableList<ObservableLongValue> dependencies = FXCollections.observableArrayList();

        @Override
        protected long computeValue() {
            // Plain long addition over every dependency; an empty list gives 0, e.g. shown
            // quantities 100 and 250 give 350.
            long value = 0;
            for (ObservableLongValue dependency : dependencies) {
                value += dependency.get();
            }
            return value;
        }

        @Override
        public ObservableList<?> getDependencies() {
            return dependencies;
        }

        /**
         * bind makes the binding listen for invalidation of the new term, and invalidate forces a
         * recompute because the sum now has one more term.
         */
        public void add(ObservableLongValue observable) {
            this.bind(observable);
            this.dependencies.add(observable);
            this.invalidate();
        }

        /**
         * ObservableList.remove drops the first equal element only, so a property added twice
         * still has one entry left.
         */
        public void remove(ObservableLongValue observable) {
            this.unbind(observable);
            this.dependencies.remove(observable);
            this.invalidate();
        }

        /**
         * Stops listening but keeps the list, so a later recompute still sums the remaining
         * entries.
         */
        public void dispose() {
            for (ObservableLongValue dependency : dependencies) {
                this.unbind(dependency);
            }
        }
    }

    /**
     * Binding preserving only the disjunction of the provided boolean values as its output.
     * Used to keep undisclosed quantity flag up-to-date.
     */
    private static class UndisclosedBinding extends BooleanBinding {

        private final ObservableList<ObservableBooleanValue> dependencies = FXCollections.observableArrayList();

        @Override
        protected boolean computeValue() {
            // Logical OR of every dependency, false when empty; |= reads all values instead of
            // stopping at the first true.
            boolean value = false;
            for (ObservableBooleanValue dependency : dependencies) {
                value |= dependency.getValue();
            }
            return value;
        }

        @Override
        public ObservableList<?> getDependencies() {
            return dependencies;
        }

        /**
         * Same register-then-invalidate order as QuantityBinding.add.
         */
        public void add(ObservableBooleanValue observable) {
            this.bind(observable);
            this.dependencies.add(observable);
            this.invalidate();
        }

        /**
         * Unbinds, drops the first equal entry and invalidates so the OR is recomputed without it.
         */
        public void remove(ObservableBooleanValue observable) {
            this.unbind(observable);
            this.dependencies.remove(observable);
            this.invalidate();
        }

        /**
         * Overrides Binding.dispose; unbinds every dependency without clearing the list.
         */
        @Override
        public void dispose() {
            for (ObservableBooleanValue dependency : dependencies) {
                this.unbind(dependency);
            }
        }
    }

    /**
     * Snapshot of count, cross-references, market and order number; the owning level replaces it
     * with a new instance rather than mutating it, though the cross-reference setters allow
     * mutation.
     */
    public static class CrossRefAndNumberOfOrders {
        private final int orders;

        private String depthCrossReference;
        private String orderCrossReference;
        private final ExchangeMarket exchangeMarket;

        private final String orderNumber;

        public CrossRefAndNumberOfOrders(int orders, String depthCrossReference, String orderCrossReference, ExchangeMarket exchangeMarket, String orderNumber) {
            this.orders = orders;
            this.depthCrossReference = depthCrossReference;
            this.orderCrossReference = orderCrossReference;
            this.exchangeMarket = exchangeMarket;
            this.orderNumber = orderNumber;
        }

        public int getOrders() {
            return orders;
        }

        /**
         * Depth cross-reference wins; for example depth null and order "A" returns "A", depth "D"
         * and order "A" returns "D".
         */
        public String getCrossReference() {
            if (this.depthCrossReference != null) {
                return depthCrossReference;
            }
            return orderCrossReference;
        }

        public String getDepthCrossReference() {
            return depthCrossReference;
        }

        public void setDepthCrossReference(String depthCrossReference) {
            this.depthCrossReference = depthCrossReference;
        }

        public String getOrderCrossReference() {
            return orderCrossReference;
        }

        public void setOrderCrossReference(String orderCrossReference) {
            this.orderCrossReference = orderCrossReference;
        }

        public ExchangeMarket getExchangeMarket() {
            return exchangeMarket;
        }

        public String getOrderNumber() {
            return orderNumber;
        }

        /**
         * If this depth line consists of one order line with a cross-reference, then consider it as own order depth line
         * @return boolean
         */
        public boolean isOwnOrderDepthLine() {
            // True only for a count of exactly 1 with either cross-reference set; a count of 2
            // with a cross-reference gives false.
            if (this.orders == 1 && this.getCrossReference() != null) {
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CrossRefAndNumberOfOrders that = (CrossRefAndNumberOfOrders) o;

            // Compares all five fields, null-safe for the strings and by identity for the market
            // constant.
            if (orders != that.orders) return false;
            if (depthCrossReference != null ? !depthCrossReference.equals(that.depthCrossReference) : that.depthCrossReference != null) return false;
            if (orderCrossReference != null ? !orderCrossReference.equals(that.orderCrossReference) : that.orderCrossReference != null) return false;
            if (exchangeMarket != that.exchangeMarket) return false;
            if (orderNumber != null ? !orderNumber.equals(that.orderNumber) : that.orderNumber != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the same five fields with multiplier 31, so equal snapshots hash equally.
            int result = orders;
            result = 31 * result + (depthCrossReference != null ? depthCrossReference.hashCode() : 0);
            result = 31 * result + (orderCrossReference != null ? orderCrossReference.hashCode() : 0);
            result = 31 * result + (exchangeMarket != null ? exchangeMarket.hashCode() : 0);
            result = 31 * result + (orderNumber != null ? orderNumber.hashCode() : 0);
            return result;
        }
    }
}
