/*
 * One attribute value: a key proxy plus string, number, boolean and timestamp slots. The interface
 * does not say which slot the key selects, so a reader picks by key.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.AttributeKeyProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AttributeValueBeanProxy extends BaseEntityProxy {
    ObjectProperty<AttributeKeyProxy> attributeKeyProperty();
    StringProperty stringValueProperty();
    ObjectProperty<BigDecimal> numberValueProperty();
    BooleanProperty booleanValueProperty();
    ObjectProperty<Date> timestampValueProperty();
}
