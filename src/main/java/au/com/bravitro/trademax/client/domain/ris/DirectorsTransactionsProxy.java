package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableLongValue;

public interface DirectorsTransactionsProxy extends BaseEntityProxy {
    StringProperty directorNameProperty();
    ObjectProperty<ObservableLongValue> sharesTradedProperty();
    ObjectProperty<Date> transactionDateProperty();
    StringProperty transactionTypeProperty();
}
