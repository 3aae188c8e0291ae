/*
 * Account figures: balances, credit limit, and brokerage and cnote totals for last year, month to
 * date and year to date.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface BrokerAccountStatisticsProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> accountBalanceProperty();
    ObjectProperty<BigDecimal> brokerageLastYearProperty();
    ObjectProperty<BigDecimal> brokerageMonthToDateProperty();
    ObjectProperty<BigDecimal> brokerageYearToDateProperty();
    /**
     * Counts are boxed Integer and amounts BigDecimal, so any value may be null and callers
     * summing them must check first to avoid a NullPointerException.
     */
    ObjectProperty<Integer> cnotesLastYearProperty();
    ObjectProperty<Integer> cnotesMonthToDateProperty();
    ObjectProperty<Integer> cnotesYearToDateProperty();
    ObjectProperty<BigDecimal> creditBalanceProperty();
    ObjectProperty<BigDecimal> creditLimitProperty();
    ObjectProperty<BigDecimal> debitBalanceProperty();
}
