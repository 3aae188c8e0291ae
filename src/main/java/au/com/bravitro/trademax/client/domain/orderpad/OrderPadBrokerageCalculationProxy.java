/*
 * Holds the figures of a brokerage calculation as observable BigDecimal properties: trade value,
 * total value, admin fee, gst, commission and misc fee. No arithmetic lives here, so each total is
 * whatever value is set on it.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface OrderPadBrokerageCalculationProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> tradeValueProperty();
    ObjectProperty<BigDecimal> totalValueProperty();
    ObjectProperty<BigDecimal> adminFeeProperty();
    ObjectProperty<BigDecimal> gstProperty();
    ObjectProperty<BigDecimal> commissionProperty();
    ObjectProperty<BigDecimal> miscFeeProperty();
}
