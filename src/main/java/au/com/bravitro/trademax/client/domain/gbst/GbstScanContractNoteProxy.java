/*
 * Holds one contract note row from a scan as observable JavaFX properties. It carries an
 * AccountIdProxy object beside a separate account number string, the organisation, branch and
 * adviser codes, trade amounts as BigDecimal, the side as SideTypeProxy and a
 * GbstContractNoteTypeProxy type.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstScanContractNoteProxy extends BaseEntityProxy {
    /**
     * accountId and accountNumber are independent properties; nothing in this interface keeps them
     * in step.
     */
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchCodeProperty();
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    ObjectProperty<Date> contractDateProperty();
    StringProperty contractNoteNumberProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> feesProperty();
    ObjectProperty<BigDecimal> nettProperty();
    StringProperty organisationCodeProperty();
    ObjectProperty<BigDecimal> priceProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<BigDecimal> taxProperty();
    /**
     * GbstContractNoteTypeProxy is used without an import, so it belongs to this same package.
     */
    ObjectProperty<GbstContractNoteTypeProxy> typeProperty();
    ObjectProperty<BigDecimal> unitsProperty();
}
