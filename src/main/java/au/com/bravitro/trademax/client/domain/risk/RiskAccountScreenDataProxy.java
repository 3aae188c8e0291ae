/*
 * The data behind one account's risk screen: its allocations and two full exposures, current and
 * start of day.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface RiskAccountScreenDataProxy extends BaseEntityProxy {
    List<AllocationProxy> getAllocations();
    CompleteAccountExposureProxy getCurrentExposure();
    CompleteAccountExposureProxy getStartOfDayExposure();
}
