package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;

public interface SummitContractNoteStatisticProxy extends BaseEntityProxy {
    ObjectProperty<Date> monthProperty();
    ObjectProperty<Number> numberOfContractsProperty();
    ObjectProperty<Number> totalBrokerageProperty();
}
