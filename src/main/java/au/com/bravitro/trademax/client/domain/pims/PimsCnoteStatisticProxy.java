package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface PimsCnoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<Date> monthProperty();
    ObjectProperty<Number> numberOfContractsProperty();
    ObjectProperty<Number> totalBrokerageProperty();
}
