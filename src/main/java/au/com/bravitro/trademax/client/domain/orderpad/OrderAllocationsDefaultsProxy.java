/*
 * Pairs two OrderPadDefaultsProxy values through plain getters, one named for equity and one for
 * options.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface OrderAllocationsDefaultsProxy extends BaseEntityProxy {
    OrderPadDefaultsProxy getEquityDefaults();
    OrderPadDefaultsProxy getOptionDefaults();
}
