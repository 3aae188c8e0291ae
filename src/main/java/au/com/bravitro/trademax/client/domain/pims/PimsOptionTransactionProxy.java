/*
 * Declares an option account transaction as JavaFX properties; under EntityProxy the two dates
 * start null, and a numeric amount is fitted to BigDecimal through its decimal text.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsOptionTransactionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> amountProperty();
    StringProperty extraDescriptionProperty();
    StringProperty postCodeProperty();
    StringProperty postDescriptionProperty();
    ObjectProperty<Date> postingDateProperty();
    ObjectProperty<Date> valueDateProperty();
}
