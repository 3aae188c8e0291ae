package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

/**
 * The results of a GBST scan.
 */
public interface GbstScanResultProxy<T> extends BaseEntityProxy {
    List<T> getResults();
}
