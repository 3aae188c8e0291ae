/*
 * Declares nothing beyond BaseEntityProxy and serves as a distinct marker type.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface BrokerHoldingsProxy extends BaseEntityProxy {

}
