/*
 * Turns a list of order leg brokerage entries into multi-line text for table cells. Both the table
 * cell and the tree table cell under Tree call listToString, which formats each entry through
 * displayValue and formatBigDecimal. Amount entries show the plain number, percentage entries show
 * a percent with an optional minimum, and any other entry shows its scale code.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.orders.OrderLegBrokerage;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a list of order leg brokerage commission details
 */
public class OrderLegBrokerageCellFactory<T> implements Callback<TableColumn<T,List<OrderLegBrokerage>>, TableCell<T, List<OrderLegBrokerage>>> {

    /**
     * Each update clears the graphic and tooltip, so a reused cell keeps nothing from an earlier
     * row.
     */
    private static class Cell<T> extends TableCell<T, List<OrderLegBrokerage>> {
        @Override
        protected void updateItem(@Nullable List<OrderLegBrokerage> item, boolean empty) {
            super.updateItem(item, empty);
            this.setText(empty || item == null ? null : listToString(item));
            this.setGraphic(null);
            this.setTooltip(null);
        }
    }

    /**
     * Gives the same text as the table cell, for tree table columns.
     */
    public static class Tree<T> implements Callback<TreeTableColumn<T,List<OrderLegBrokerage>>, TreeTableCell<T, List<OrderLegBrokerage>>> {

        private static class Cell<T> extends TreeTableCell<T, List<OrderLegBrokerage>> {
            @Override
            protected void updateItem(@Nullable List<OrderLegBrokerage> item, boolean empty) {
                super.updateItem(item, empty);
                this.setText(empty || item == null ? null : listToString(item));
                this.setGraphic(null);
                this.setTooltip(null);
            }
        }

        @Override
        public TreeTableCell<T, List<OrderLegBrokerage>> call(TreeTableColumn<T, List<OrderLegBrokerage>> param) {
            return new Cell<>();
        }
    }

    @Override
    public TableCell<T, List<OrderLegBrokerage>> call(TableColumn<T, List<OrderLegBrokerage>> param) {
        return new Cell<>();
    }

    @Nonnull
    public static String listToString(@Nullable List<OrderLegBrokerage> item) {
        if (item == null) {
            return "";
        }

        // Entries for which displayValue returns null are dropped. The set removes duplicate
        // lines, and it gives no fixed line order.
        final String text = String.join("\n", item.stream().map(OrderLegBrokerageCellFactory::displayValue)
                .filter(Objects::nonNull).collect(Collectors.toSet()));
        return text;
    }

    @Nullable
    public static String displayValue(@Nullable OrderLegBrokerage brokerage) {
        if (brokerage == null) {
            return null;
        }

        // A null value type becomes an empty string, which matches neither name and so falls
        // through to the scale branch.
        final String brokerageValueType = brokerage.getBrokerageValueType() == null ? ""
                                                : brokerage.getBrokerageValueType();
        if (BrokerageValueTypeProxy.AMOUNT.name().equals(brokerageValueType)) {
            return brokerage.getBrokerageValue() == null ? null
                            : formatBigDecimal(brokerage.getBrokerageValue());
        } else if (BrokerageValueTypeProxy.PERCENTAGE.name().equals(brokerageValueType)) {
            if (brokerage.getBrokerageValue() == null) {
                return null;
            }

            // For a value of 2.5 and a minimum of 10, this builds "2.5%; Min 10". A minimum of
            // zero or less adds no suffix.
            String text = formatBigDecimal(brokerage.getBrokerageValue()) + "%";
            if (brokerage.getMinimumBrokerage() != null
                        && brokerage.getMinimumBrokerage().compareTo(BigDecimal.ZERO) > 0) {
                text = text + "; Min " + formatBigDecimal(brokerage.getMinimumBrokerage());
            }
            return text;
        } else {
            // A null code gives null, and listToString then leaves that entry out.
            return brokerage.getBrokerageCode() == null ? null
                            : "Scale: " + brokerage.getBrokerageCode();
        }
    }

    @Nonnull
    private static String formatBigDecimal(@Nullable BigDecimal val) {
        if (val == null) {
            return "";
        }

        // toPlainString keeps the result out of exponent notation.
        return BigDecimalUtils.stripTrailingZeros(val).toPlainString();
    }
}
