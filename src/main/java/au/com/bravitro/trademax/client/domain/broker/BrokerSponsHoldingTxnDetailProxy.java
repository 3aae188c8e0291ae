/*
 * Describes one transaction against a sponsored holding as JavaFX properties. It gives the unit
 * balances in each state, registered, available, reserved, pending in several ways and
 * post-allocation, as BigDecimal beside the transaction's date, reference, type and details.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerSponsHoldingTxnDetailProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> availableUnitsProperty();
    /**
     * The three chessPending properties are separate counts; this interface neither sums them nor
     * checks them against registered units.
     */
    ObjectProperty<BigDecimal> chessPendingInUnitsProperty();
    ObjectProperty<BigDecimal> chessPendingOutUnitsProperty();
    ObjectProperty<BigDecimal> chessPendingReservedUnitsProperty();
    StringProperty detailsProperty();
    ObjectProperty<BigDecimal> orderPendingUnitsProperty();
    ObjectProperty<BigDecimal> pendingBuyUnitsProperty();
    ObjectProperty<BigDecimal> postAllocUnitsProperty();
    ObjectProperty<BigDecimal> registeredUnitsProperty();
    ObjectProperty<BigDecimal> reservedUnitsProperty();
    ObjectProperty<BigDecimal> sellPendingAllocUnitsProperty();
    ObjectProperty<Date> txnDateProperty();
    StringProperty txnRefProperty();
    StringProperty txnTypeProperty();
}
