/*
 * Price-target figures as BigDecimal with a currency code; the estimate count is a primitive int,
 * so it is never null.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;

public interface TRPriceTargetBeanProxy extends BaseEntityProxy {
    String getCurrencyCode();
    BigDecimal getMean();
    BigDecimal getHigh();
    BigDecimal getLow();
    BigDecimal getMedian();
    int getNumberOfEstimates();
}
