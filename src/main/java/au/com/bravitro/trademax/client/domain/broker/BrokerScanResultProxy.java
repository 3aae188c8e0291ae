package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.List;

/**
 * The results of a broker scan, with the unit totals.
 */
public interface BrokerScanResultProxy<T> extends BaseEntityProxy {
    List<T> getResults();
    BigDecimal getTotalUnits();
    BigDecimal getTotalRegisteredUnits();
}
