/*
 * A read-only pair of a period label and the historical volatility for that period, with no
 * observable properties.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;

public interface HistoricalVolatilityProxy extends BaseEntityProxy {
    String getPeriod();
    BigDecimal getHistoricalVolatility();
}
