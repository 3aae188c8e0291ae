/*
 * A hypothetical trade in one instrument within a reshape scenario, with the contract terms needed
 * to value it: expiry, strike, option type, exercise style, multiplier and underlying price.
 * RiskPositionProxy.Util.createClosingTransaction builds one from a position by copying these
 * fields and negating its quantity and delta.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.OptionStyleProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ReshapeTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> basisPriceProperty();
    ObjectProperty<BigDecimal> contractMultiplierProperty();
    StringProperty descriptionProperty();
    ObjectProperty<OptionStyleProxy> exerciseStyleProperty();
    ObjectProperty<Date> expiryProperty();
    /**
     * Signed; createClosingTransaction stores minus the position's full net quantity here, so a
     * position of 150 gives -150.
     */
    ObjectProperty<Integer> fullNetQuantityProperty();
    BooleanProperty futureProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> netDeltaProperty();
    ObjectProperty<OptionTypeProxy> optionTypeProperty();
    BooleanProperty otcProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> strikePriceProperty();
    BooleanProperty toressProperty();
    StringProperty underlyingCodeProperty();
    ObjectProperty<BigDecimal> underlyingPriceProperty();
}
