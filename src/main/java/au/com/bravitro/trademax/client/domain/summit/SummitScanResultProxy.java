package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

/**
 * The results of a Summit scan.
 */
public interface SummitScanResultProxy<T> extends BaseEntityProxy {
    List<T> getResults();
}
