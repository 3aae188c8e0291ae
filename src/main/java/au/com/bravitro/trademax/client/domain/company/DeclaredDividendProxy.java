/*
 * Describes a declared dividend as JavaFX properties. Only the amount is a BigDecimal; the
 * currency, both dates and the franking rate are text.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DeclaredDividendProxy extends BaseEntityProxy {
    StringProperty companyNameProperty();
    StringProperty companyCodeProperty();
    StringProperty currencyProperty();
    StringProperty exDividendDateProperty();
    StringProperty dividendPayableDateProperty();
    ObjectProperty<BigDecimal> dividendAmountProperty();
    StringProperty frankingRateProperty();
}
