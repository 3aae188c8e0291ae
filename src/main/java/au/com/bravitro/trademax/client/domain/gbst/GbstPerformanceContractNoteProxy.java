/*
 * Gives read-only access to a performance contract note through plain getters rather than JavaFX
 * properties, so callers get values but cannot bind to them or observe changes. Amounts and units
 * are BigDecimal, the contract date a Date and the side a SideTypeProxy.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;

public interface GbstPerformanceContractNoteProxy extends BaseEntityProxy {
    String getAccountNumber();
    String getAdviserCode();
    BigDecimal getBrokerage();
    BigDecimal getConsideration();
    Date getContractDate();
    String getContractNoteNumber();
    String getContractType();
    String getExchangeCode();
    BigDecimal getFees();
    BigDecimal getNett();
    BigDecimal getPrice();
    String getSecurityCode();
    String getSecurityDescription();
    SideTypeProxy getSide();
    BigDecimal getTax();
    BigDecimal getUnits();
}
