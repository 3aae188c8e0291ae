package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.List;

/**
 * One page of PIMS scan results, with whether more are left and the unit totals.
 */
public interface PimsScanProxy<T> extends BaseEntityProxy {
    boolean isMoreResults();
    List<T> getResults();
    BigDecimal getTotalUnits();
    BigDecimal getTotalChessUnits();
}
