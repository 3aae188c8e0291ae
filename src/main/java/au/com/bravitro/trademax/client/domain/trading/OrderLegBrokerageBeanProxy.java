/*
 * Carries the brokerage settings for one order leg as JavaFX properties: the instrument and
 * adviser code they apply to, the brokerage class, GST and stamp duty types, the brokerage value
 * and its type, the codes, a minimum and a price-averaging flag.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderLegBrokerageBeanProxy extends BaseEntityProxy {
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<AdviserCodeIdProxy> brokerageAdviserCodeIdProperty();
    StringProperty brokerageClassProperty();
    StringProperty gstTypeProperty();
    StringProperty stampDutyTypeProperty();
    /**
     * Read together with brokerageValueType: AMOUNT makes this a money amount, PERCENTAGE a
     * percentage.
     */
    ObjectProperty<BigDecimal> brokerageValueProperty();
    ObjectProperty<BrokerageValueTypeProxy> brokerageValueTypeProperty();
    StringProperty brokerageCodeProperty();
    StringProperty adminFeeCodeProperty();
    ObjectProperty<BigDecimal> minimumBrokerageProperty();
    /**
     * A BooleanProperty holds a primitive, so this flag cannot be null.
     */
    BooleanProperty priceAveragedProperty();
}
