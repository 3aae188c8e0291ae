/*
 * Read-only account statistics with a single figure, the cmt balance, as a BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;

public interface SummitAccountStatisticsProxy extends BaseEntityProxy {
    BigDecimal getCmtBalance();
}
