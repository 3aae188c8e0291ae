/*
 * Multi-value filter across orders and cnotes: lists of account numbers, adviser codes and
 * branches, plus buy and sell, a comparison type, a date range, a minimum CMT balance, order
 * status, security and units.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderCnoteRequestProxy extends BaseEntityProxy {
    /**
     * List criteria are ListProperty<String>, so several values can be given at once, where other
     * requests take a single account number.
     */
    ListProperty<String> accountNumbersProperty();
    ListProperty<String> adviserCodesProperty();
    ListProperty<String> branchesProperty();
    ObjectProperty<BuySellTypeProxy> buySellTypeProperty();
    ObjectProperty<ComparisonTypeProxy> comparisonTypeProperty();
    ObjectProperty<Date> fromDateProperty();
    ObjectProperty<BigDecimal> minCmtBalanceProperty();
    StringProperty orderStatusProperty();
    StringProperty securityProperty();
    ObjectProperty<Date> toDateProperty();
    ObjectProperty<Integer> unitsProperty();
}
