/*
 * Describes one fill of a market order as bindable JavaFX properties: the order it belongs to, the
 * instrument, side, units, price, time, counterparty and trade reference.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderFillProxy extends BaseEntityProxy {
    /**
     * The id is a boxed Integer in an ObjectProperty, so it may be null.
     */
    ObjectProperty<Integer> idProperty();
    ObjectProperty<MarketOrderProxy> marketOrderProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<BigDecimal> unitsProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<Date> fillTimestampProperty();
    StringProperty counterPartyProperty();
    StringProperty lastSecondaryTradeReferenceProperty();
}
