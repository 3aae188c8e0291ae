package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface DirectorsHoldingsProxy extends BaseEntityProxy {
    StringProperty directorNameProperty();
    StringProperty designationProperty();
    ObjectProperty<BigDecimal> sharesHeldProperty();
    ObjectProperty<Date> dateHeldProperty();
    ObjectProperty<Integer> numberTransactionsProperty();
}
