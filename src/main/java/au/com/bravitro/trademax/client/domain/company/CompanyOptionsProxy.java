/*
 * Describes one company option series for display as JavaFX properties, with a suspended flag
 * beside its suspension start.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface CompanyOptionsProxy extends BaseEntityProxy {
    StringProperty asxCodeProperty();
    StringProperty companyNameProperty();
    StringProperty securityDescriptionProperty();
    StringProperty sharesIssuedProperty();
    /**
     * Only the expiry date is a Date; exercise price, shares issued and suspension start are text.
     */
    ObjectProperty<Date> expiryDateProperty();
    StringProperty exercisePriceProperty();
    StringProperty suspendStartDateProperty();
    BooleanProperty suspendedProperty();
}
