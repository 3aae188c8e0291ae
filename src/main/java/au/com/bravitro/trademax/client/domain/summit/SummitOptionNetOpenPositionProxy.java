/*
 * An option position row. Price, contract size, expiry, style, type, units and values are bindable
 * properties, and the instrument id, codes, description and total units can also be read through
 * plain getters. A selection flag lets the row be picked in a view.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitOptionNetOpenPositionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> averagePriceProperty();
    ObjectProperty<BigDecimal> contractSizeProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<BigDecimal> exercisePriceProperty();
    ObjectProperty<Date> expiryDateProperty();
    Integer getInstrumentId();
    StringProperty optionStyleProperty();
    StringProperty optionTypeProperty();
    String getSecurityCode();
    StringProperty securityCodeProperty();
    String getSecurityDescription();
    StringProperty securityDescriptionProperty();
    /**
     * The selection state has a BooleanProperty for binding, for example by a check-box column.
     * Beside it are plain accessors, with isSelected returning a primitive boolean and setSelected
     * taking a boxed Boolean.
     */
    boolean isSelected();
    BooleanProperty selectedProperty();
    void setSelected(Boolean selected);
    BigDecimal getTotalUnits();
    ObjectProperty<BigDecimal> totalUnitsProperty();
    ObjectProperty<BigDecimal> totalValueProperty();
    ObjectProperty<BigDecimal> unfilledOpenOrderUnitsProperty();
}
