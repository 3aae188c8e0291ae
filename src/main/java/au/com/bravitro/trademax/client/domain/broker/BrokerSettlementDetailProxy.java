package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerSettlementDetailProxy extends BaseEntityProxy {
    ObjectProperty<Number> adminFeeProperty();
    ObjectProperty<Integer> allocatedUnitsProperty();
    ObjectProperty<Number> brokProperty();
    ObjectProperty<Integer> contraUnitsProperty();
    StringProperty finSettProperty();
    ObjectProperty<Number> gstProperty();
    ObjectProperty<Number> nettValProperty();
    ObjectProperty<Number> paidValProperty();
    StringProperty partSettlementFlagProperty();
    StringProperty regAddress1Property();
    StringProperty regAddress2Property();
    StringProperty regAddress3Property();
    StringProperty regAddress4Property();
    StringProperty regAddress5Property();
    StringProperty regAddress6Property();
    StringProperty sendTfnProperty();
    StringProperty settSourceProperty();
    ObjectProperty<Number> stampDutyProperty();
    ObjectProperty<Integer> unitsProperty();
}
