/*
 * Describes one order row from a scan as observable JavaFX properties: account identity and codes,
 * order date and id, price and quantity as BigDecimal, a SideTypeProxy side and a status.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstScanOrderProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchCodeProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<Date> orderDateProperty();
    StringProperty orderIdProperty();
    StringProperty organisationCodeProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    /**
     * The status is a GbstOrderStatusProxy object, so a view reads its description property rather
     * than a plain string.
     */
    ObjectProperty<GbstOrderStatusProxy> statusProperty();
}
