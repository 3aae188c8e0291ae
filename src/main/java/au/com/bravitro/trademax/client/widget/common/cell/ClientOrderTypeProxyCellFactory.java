/*
 * Shows an order type proxy as its short display text in a table cell. The static format method
 * maps the proxy to the client order type enum by constant name and then asks ClientOrderTypeUtils
 * for market-specific short text. The value's market is used when present, and ASX otherwise.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class ClientOrderTypeProxyCellFactory<S> implements Callback<TableColumn<S, ClientOrderTypeProxyCellFactory.Value>, TableCell<S, ClientOrderTypeProxyCellFactory.Value>> {

    public static class Value {

        private final ExchangeMarket exchangeMarket;
        private final ClientOrderTypeProxy orderType;

        public Value(ExchangeMarket exchangeMarket, ClientOrderTypeProxy orderType) {

            this.exchangeMarket = exchangeMarket;
            this.orderType = orderType;
        }

        public ExchangeMarket getExchangeMarket() {

            return exchangeMarket;
        }

        public ClientOrderTypeProxy getOrderType() {

            return orderType;
        }
    }

    @Override
    public TableCell<S, Value> call(TableColumn<S, Value> tableColumn) {

        return new AbstractTableCell<S, Value>() {

            @Override
            protected void updateItemNotEmpty(@Nonnull Value value) {

                // AbstractTableCell calls this only for non-empty rows, so value is non-null.
                // Either of its fields may still be null.
                setText(format(value.getOrderType(), value.getExchangeMarket()));
            }
        };
    }

    /**
     * Returns "" when the proxy is null or has no same-named ClientOrderType constant. For
     * example, format(type, null) formats as if the market were ASX.
     */
    public static String format(ClientOrderTypeProxy orderType, ExchangeMarket exchangeMarket) {

        ClientOrderType clientOrderType = toOrderClientOrderType(orderType);
        ExchangeMarket effectiveExchangeMarket = exchangeMarket != null ? exchangeMarket : ExchangeMarket.ASX;
        return clientOrderType != null ? ClientOrderTypeUtils.getOrderTypeShortText(effectiveExchangeMarket, clientOrderType) : "";
    }

    private static ClientOrderType toOrderClientOrderType(ClientOrderTypeProxy orderType) {

        if (orderType == null) {
            return null;
        }

        try {
            // Matching is purely by enum constant name, so renaming a constant in either enum
            // silently makes that type render as "".
            return ClientOrderType.valueOf(orderType.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
