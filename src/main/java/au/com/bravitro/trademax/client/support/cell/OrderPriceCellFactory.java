/*
 * Renders an order's Price object in table and tree table cells. Both factories pair the shared
 * text function with the static style function, and the formatted cell applies both on every
 * non-empty update, so text and the single chosen class follow the current Price. Price is
 * immutable, and style reads its passive flags directly rather than through getters.
 */
package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.util.function.Function;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * An order's price, right-aligned in the currency format. While an amendment is pending the
 * pending price follows in brackets, e.g. "1.25 (1.30)", and the cell is styled "pending-update";
 * a passive order's price is styled "passive".
 */
public class OrderPriceCellFactory<S> implements Callback<TableColumn<S, OrderPriceCellFactory.Price>, TableCell<S, OrderPriceCellFactory.Price>> {

    @Override
    public TableCell<S, Price> call(TableColumn<S, Price> column) {
        return new FormattedTableCell<>(text(), OrderPriceCellFactory::style, BigDecimalCellFactory.RIGHT_ALIGN);
    }

    /**
     * A null price gives empty text, and the pending price is ignored unless the pending flag is
     * set. A pending update with no pending price still adds empty brackets: price 1.25 in that
     * state shows as "1.25 ()" in the doc comment's form.
     */
    static Function<Object, String> text() {
        Function<Object, String> format = CellFormats.with(Formats.CURRENCY_FORMAT);
        return value -> {
            Price price = (Price) value;
            String text = price.getPrice() == null ? "" : format.apply(price.getPrice());
            if (price.isPendingPriceUpdate()) {
                text += " (" + (price.getPendingPrice() == null ? "" : format.apply(price.getPendingPrice())) + ")";
            }
            return text;
        };
    }

    /**
     * A pending price update wins. Otherwise, a pendingPassive that is set and differs from
     * passive also counts as pending: passive false with pendingPassive true, or passive null with
     * pendingPassive true, gives "pending-update". Only when nothing is pending is passive
     * checked, and a null passive gives no class.
     */
    static String style(Object value) {
        Price price = (Price) value;
        if (price.isPendingPriceUpdate() || (price.pendingPassive != null && !price.pendingPassive.equals(price.passive))) {
            return "pending-update";
        }
        return Boolean.TRUE.equals(price.passive) ? "passive" : null;
    }

    /**
     * Tree table variant.
     */
    public static class Tree<S> implements Callback<TreeTableColumn<S, Price>, TreeTableCell<S, Price>> {

        @Override
        public TreeTableCell<S, Price> call(TreeTableColumn<S, Price> column) {
            return new FormattedTreeTableCell<>(text(), OrderPriceCellFactory::style, BigDecimalCellFactory.RIGHT_ALIGN);
        }
    }

    /**
     * The price of an order with its pending amendment and passive flags.
     */
    public static class Price {
        /**
         * pendingPrice is shown only while pendingPriceUpdate is true. passive and pendingPassive
         * may be null, which style treats as not set.
         */
        private final BigDecimal price;
        private final BigDecimal pendingPrice;
        private final boolean pendingPriceUpdate;
        private final Boolean passive;
        private final Boolean pendingPassive;

        public Price(BigDecimal price, BigDecimal pendingPrice, boolean pendingPriceUpdate, Boolean passive, Boolean pendingPassive) {
            this.price = price;
            this.pendingPrice = pendingPrice;
            this.pendingPriceUpdate = pendingPriceUpdate;
            this.passive = passive;
            this.pendingPassive = pendingPassive;
        }

        public BigDecimal getPrice() {
            return price;
        }

        BigDecimal getPendingPrice() {
            return pendingPrice;
        }

        boolean isPendingPriceUpdate() {
            return pendingPriceUpdate;
        }
    }
}
