/*
 * Describes one equity order as observable properties: instrument and market identifiers, order
 * class and type, status and who placed it, a BigDecimal limit with its method, Integer units and
 * unfilled counts, and order, placed and expiry dates.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsEquityOrderProxy extends BaseEntityProxy {
    ObjectProperty<Date> expiryDateProperty();
    BooleanProperty instrumentActiveProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> limitProperty();
    StringProperty limitMethodProperty();
    StringProperty marketCodeProperty();
    StringProperty orderClassProperty();
    StringProperty orderClassCodeProperty();
    ObjectProperty<Date> orderDateProperty();
    StringProperty orderNumberProperty();
    StringProperty orderStatusProperty();
    StringProperty orderTypeProperty();
    StringProperty placedByProperty();
    StringProperty securityCodeProperty();
    /**
     * unfilled and units are separate Integer values that may be null; nothing here keeps unfilled
     * at or below units.
     */
    ObjectProperty<Integer> unfilledProperty();
    ObjectProperty<Integer> unitsProperty();
    ObjectProperty<Date> whenPlacedProperty();
}
