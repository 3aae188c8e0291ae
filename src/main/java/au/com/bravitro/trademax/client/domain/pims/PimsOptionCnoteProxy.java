/*
 * Declares the fields of an option contract note as JavaFX properties. When EntityProxy backs it,
 * each property is created on first call from its return type: the string and object properties
 * read null until set. Numbers arriving in an EntityDescriptor are fitted to the declared type, so
 * a Long units value becomes an Integer.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsOptionCnoteProxy extends BaseEntityProxy {
    StringProperty activityProperty();
    ObjectProperty<BigDecimal> commissionProperty();
    ObjectProperty<BigDecimal> commissionGSTProperty();
    ObjectProperty<Date> contractDateProperty();
    StringProperty contractTypeProperty();
    ObjectProperty<Date> delMonthProperty();
    ObjectProperty<BigDecimal> feeGSTProperty();
    ObjectProperty<BigDecimal> feesProperty();
    /**
     * Backed by a SimpleBooleanProperty, so it reads false rather than null until set.
     */
    BooleanProperty instrumentActiveProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> multiplierProperty();
    ObjectProperty<BigDecimal> nettProperty();
    StringProperty optionTypeProperty();
    ObjectProperty<BigDecimal> premiumProperty();
    ObjectProperty<BigDecimal> priceProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> strikeProperty();
    StringProperty underlyingProperty();
    ObjectProperty<Integer> unitsProperty();
}
