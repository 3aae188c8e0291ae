/*
 * Describes one class of issued capital as JavaFX properties.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface IssuedCapitalDetailProxy extends BaseEntityProxy {
    StringProperty securityCodeProperty();
    /**
     * The value is a Long, so it holds numbers beyond the int range; the percent of capital is a
     * BigDecimal.
     */
    ObjectProperty<Long> valueProperty();
    StringProperty descriptionProperty();
    ObjectProperty<BigDecimal> percentOfCapitalProperty();
    BooleanProperty quotedProperty();
}
