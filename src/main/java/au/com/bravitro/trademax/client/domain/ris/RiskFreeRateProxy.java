/*
 * A read-only pair of a period label and the average risk-free rate for that period.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;

public interface RiskFreeRateProxy extends BaseEntityProxy {
    String getPeriod();
    BigDecimal getAverage();
}
