/*
 * Plain getters for account class, type and settlement type, plus Boolean flags that can hold null
 * as well as true or false.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface GbstEquityAndOptionAccountDetailsProxy extends BaseEntityProxy {
    String getAccountClass();
    String getAccountType();
    Boolean getOptionAgreement();
    String getSettlementType();
    Boolean getTfnProvided();
    Boolean getWarrantAgreement();
}
