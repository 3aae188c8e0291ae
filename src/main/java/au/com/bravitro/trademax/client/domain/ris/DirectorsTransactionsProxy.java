/*
 * Declares one director's share transaction. Under EntityProxy sharesTraded is backed by a
 * SimpleLongProperty, so it reads 0 rather than null until set, while the name, type and date read
 * null.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DirectorsTransactionsProxy extends BaseEntityProxy {
    StringProperty directorNameProperty();
    LongProperty sharesTradedProperty();
    ObjectProperty<Date> transactionDateProperty();
    StringProperty transactionTypeProperty();
}
