package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface IndexWeightProxy extends BaseEntityProxy {
    StringProperty indexProperty();
    ObjectProperty<BigDecimal> weightProperty();
}
