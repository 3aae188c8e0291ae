/*
 * Describes one dividend payment as JavaFX properties: a BigDecimal amount, with the franking
 * percentage, record, payment and ex-dividend dates, type and notes all held as text.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DividendProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> amountProperty();
    StringProperty frankedPercentageProperty();
    StringProperty recordDateProperty();
    StringProperty paymentDateProperty();
    StringProperty typeProperty();
    StringProperty notesProperty();
    StringProperty exDividendDateProperty();
}
