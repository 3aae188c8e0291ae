/*
 * The same margin breakdown grouped four ways, by account, adviser code, product and sector, each
 * a list of MarginDistributionProxy rows.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface MarginDistributionsBeanProxy extends BaseEntityProxy {
    List<MarginDistributionProxy> getByAccount();
    List<MarginDistributionProxy> getByAdviserCode();
    List<MarginDistributionProxy> getByProduct();
    List<MarginDistributionProxy> getBySector();
}
