/*
 * Supplies table cells that list an order's brokerage legs as text, one description per line.
 * listToString turns each leg into text with displayValue and joins the results. The cell shows
 * that string with no graphic or tooltip. displayValue gives a scale code when no value type is
 * set, an amount, or a percentage with an optional minimum, and null when there is nothing to
 * show.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BrokerageLegsCellFactory<T> implements Callback<TableColumn<T, ObservableList<OrderLegBrokerageBeanProxy>>, TableCell<T, ObservableList<OrderLegBrokerageBeanProxy>>> {
    @Override
    public TableCell<T, ObservableList<OrderLegBrokerageBeanProxy>> call(TableColumn<T, ObservableList<OrderLegBrokerageBeanProxy>> column) {
        return new Cell<>();
    }

    @Nonnull
    public static String listToString(@Nullable ObservableList<OrderLegBrokerageBeanProxy> item) {
        // Null descriptions are dropped and the rest go into a Set, so identical lines appear once
        // and their order need not follow the list; a null list gives an empty string.
        return item == null ? "" : String.join("\n", item.stream().map(BrokerageLegsCellFactory::displayValue).filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    @Nullable
    public static String displayValue(@Nullable OrderLegBrokerageBeanProxy brokerage) {
        if (brokerage == null) {
            return null;
        } else if (brokerage.brokerageValueTypeProperty().getValue() == null) {
            return brokerage.brokerageCodeProperty().getValue() == null ? null : "Scale: " + brokerage.brokerageCodeProperty().getValue();
        } else if (brokerage.brokerageValueProperty().getValue() == null) {
            return null;
        } else {
            switch (brokerage.brokerageValueTypeProperty().getValue()) {
                case AMOUNT:
                    return formatBigDecimal(brokerage.brokerageValueProperty().getValue());
                case PERCENTAGE:
                    String text = formatBigDecimal(brokerage.brokerageValueProperty().getValue()) + "%";
                    // The minimum is added only when it is above zero, giving "0.1%; Min 20" when
                    // the value formats as 0.1 and the minimum as 20.
                    if (brokerage.minimumBrokerageProperty().getValue() != null
                            && brokerage.minimumBrokerageProperty().getValue().compareTo(BigDecimal.ZERO) > 0) {
                        text += "; Min " + formatBigDecimal(brokerage.minimumBrokerageProperty().getValue());
                    }
                    return text;
                // Any other value type produces no line.
                default:
                    return null;
            }
        }
    }

    @Nonnull
    private static String formatBigDecimal(@Nullable BigDecimal val) {
        // Trailing zeros are stripped by BigDecimalUtils, and toPlainString writes the number
        // without exponent notation.
        return val == null ? "" : BigDecimalUtils.stripTrailingZeros(val).toPlainString();
    }

    private static class Cell<T> extends TableCell<T, ObservableList<OrderLegBrokerageBeanProxy>> {

        @Override
        protected void updateItem(@Nullable ObservableList<OrderLegBrokerageBeanProxy> item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : listToString(item));
            // Graphic and tooltip are cleared on every update, so a reused cell shows only the
            // text.
            setGraphic(null);
            setTooltip(null);
        }
    }
}
