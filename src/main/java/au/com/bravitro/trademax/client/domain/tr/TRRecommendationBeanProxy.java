/*
 * Recommendation counts as primitive ints; the interface does not require them to add up to the
 * estimate count.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface TRRecommendationBeanProxy extends BaseEntityProxy {
    int getStrongBuy();
    int getBuy();
    int getHold();
    int getSell();
    int getStrongSell();
    int getNumberOfEstimates();
}
