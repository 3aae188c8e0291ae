/*
 * Describes a broker statement schedule as JavaFX properties. Account, portfolio and type are
 * text, frequency comes as both a code and a description, and the last and next statement dates
 * are Date.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerStatementProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty frequencyProperty();
    StringProperty frequencyDescrProperty();
    StringProperty HINProperty();
    ObjectProperty<Date> lastStatementDateProperty();
    ObjectProperty<Date> nextStatementDateProperty();
    StringProperty portfolioIdProperty();
    StringProperty typeProperty();
}
