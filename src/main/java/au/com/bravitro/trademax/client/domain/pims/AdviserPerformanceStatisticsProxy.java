/*
 * Links an AdviserCodeIdProxy to a plain list of PerformanceStatisticProxy entries, both read
 * through getters rather than properties.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface AdviserPerformanceStatisticsProxy extends BaseEntityProxy {
    AdviserCodeIdProxy getAdviserCodeId();
    List<PerformanceStatisticProxy> getStatistics();
}
