/*
 * Result of converting an order: the order id and version plus the trading result.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;

public interface OperatorConvertWorkingResultProxy extends BaseEntityProxy {
    ObjectProperty<Integer> orderIdProperty();
    ObjectProperty<Integer> orderVersionProperty();
    ObjectProperty<TradingResultProxy> tradingResultProperty();
}
