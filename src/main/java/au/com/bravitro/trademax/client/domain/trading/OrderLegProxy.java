/*
 * Describes one leg of an order as bindable properties: the instrument id and codes, the exchange,
 * side, whether the leg opens or closes a position, its ratio and its price.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.PositionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderLegProxy extends BaseEntityProxy {
    ObjectProperty<Integer> instrumentIdProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Exchange> exchangeProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<PositionTypeProxy> positionProperty();
    /**
     * Ratio is a boxed Integer, so a leg may carry no ratio.
     */
    ObjectProperty<Integer> ratioProperty();
    ObjectProperty<BigDecimal> priceProperty();
    StringProperty instrumentDescriptionProperty();
    StringProperty instrumentCodeSecurityCodeProperty();
}
