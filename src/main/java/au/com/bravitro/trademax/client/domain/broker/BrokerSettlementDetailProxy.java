/*
 * Holds the detail of one broker settlement as bindable JavaFX properties. Money amounts are
 * BigDecimal, unit counts are Integer objects, flags and source are text, and the registration
 * address comes as six separate lines.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerSettlementDetailProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> adminFeeProperty();
    /**
     * Unit counts are ObjectProperty<Integer>, so null can stand apart from zero.
     */
    ObjectProperty<Integer> allocatedUnitsProperty();
    ObjectProperty<BigDecimal> brokProperty();
    ObjectProperty<Integer> contraUnitsProperty();
    StringProperty finSettProperty();
    ObjectProperty<BigDecimal> gstProperty();
    ObjectProperty<BigDecimal> nettValProperty();
    ObjectProperty<BigDecimal> paidValProperty();
    StringProperty partSettlementFlagProperty();
    /**
     * The address is six fixed properties rather than a list, so a seventh line would need a new
     * accessor.
     */
    StringProperty regAddress1Property();
    StringProperty regAddress2Property();
    StringProperty regAddress3Property();
    StringProperty regAddress4Property();
    StringProperty regAddress5Property();
    StringProperty regAddress6Property();
    StringProperty sendTfnProperty();
    StringProperty settSourceProperty();
    ObjectProperty<BigDecimal> stampDutyProperty();
    ObjectProperty<Integer> unitsProperty();
}
