/*
 * Describes one holding row from a scan as observable JavaFX properties, combining the account
 * identity and its codes with two unit counts.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstScanHoldingProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchCodeProperty();
    /**
     * Both unit counts are BigDecimal rather than integer, so fractional units can be held; no
     * relation between chessUnits and totalUnits is enforced here.
     */
    ObjectProperty<BigDecimal> chessUnitsProperty();
    StringProperty exchangeCodeProperty();
    StringProperty organisationCodeProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> totalUnitsProperty();
}
