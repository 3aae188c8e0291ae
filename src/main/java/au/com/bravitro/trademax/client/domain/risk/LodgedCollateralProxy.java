/*
 * One item of collateral lodged against an account, typed CASH or STOCK by CollateralType, with a
 * full value, a haircut rate and the resulting haircut value.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface LodgedCollateralProxy extends BaseEntityProxy {
    ObjectProperty<CollateralType> collateralTypeProperty();
    ObjectProperty<BigDecimal> fullValueProperty();
    ObjectProperty<BigDecimal> haircutRateProperty();
    ObjectProperty<BigDecimal> haircutValueProperty();
    /**
     * The hin is a plain string, and primaryHin is a separate flag beside it.
     */
    StringProperty hinProperty();
    BooleanProperty primaryHinProperty();
    StringProperty securityCodeProperty();
    /**
     * Lodged units are split into general and specific cover, each a separate nullable Integer.
     */
    ObjectProperty<Integer> unitsLodgedGeneralCoverProperty();
    ObjectProperty<Integer> unitsLodgedSpecificCoverProperty();
}
