/*
 * Gives read-only brokerage and consideration amounts for a month, the month held as a Date.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;

public interface PerformanceStatisticProxy extends BaseEntityProxy {
    BigDecimal getBrokerage();
    BigDecimal getConsideration();
    Date getMonth();
}
