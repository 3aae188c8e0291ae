/*
 * Pricing inputs for an option: basis price and delta, with the underlying code and price that
 * RiskPositionProxy and ReshapeTransactionProxy also carry.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OptionPriceDataProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> basisPriceProperty();
    ObjectProperty<BigDecimal> deltaProperty();
    StringProperty underlyingCodeProperty();
    ObjectProperty<BigDecimal> underlyingPriceProperty();
}
