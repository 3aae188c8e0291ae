/*
 * Computes a holding's market value as price times quantity, and recomputes whenever either
 * observed value changes.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class MarketValueBinding extends ObjectBinding<BigDecimal>{

    private final ObservableValue<BigDecimal> price;
    private final ObservableValue<BigDecimal> quantity;

    public MarketValueBinding(ObservableValue<BigDecimal> price, ObservableValue<BigDecimal> quantity) {
        this.price = price;
        this.quantity = quantity;
        // Registers both values as dependencies so that a change to either one invalidates the
        // cached product.
        bind(price, quantity);
    }

    @Override
    public void dispose() {
        // Removes both dependencies so the binding stops following price and quantity.
        unbind(price, quantity);
    }

    @Override
    protected BigDecimal computeValue() {
        // For example, a price of 1.50 and a quantity of 200 give 300.00.
        BigDecimal price = this.price.getValue();
        BigDecimal quantity = this.quantity.getValue();

        // if price or quantity is missing then we can't compute the market value
        return (price != null) && (quantity != null) ? price.multiply(quantity) : null;
    }
}
