/*
 * Client details as plain String getters: default custodian code and name, HIN, and the owning
 * broker's id and name.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface SummitEquityClientDetailsProxy extends BaseEntityProxy {
    String getDefaultCustodian();
    String getDefaultCustodianName();
    String getHin();
    String getOwnerBrokerID();
    String getOwnerBrokerName();
}
