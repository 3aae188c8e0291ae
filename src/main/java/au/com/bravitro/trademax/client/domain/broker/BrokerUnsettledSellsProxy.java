/*
 * Holds one unsettled sell as JavaFX properties: open and total units as primitive ints, open
 * value as BigDecimal, and codes and reference as text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerUnsettledSellsProxy extends BaseEntityProxy {
    StringProperty buySellCodeProperty();
    StringProperty exchCodeProperty();
    IntegerProperty openUnitsProperty();
    ObjectProperty<BigDecimal> openValueProperty();
    StringProperty securityCodeProperty();
    /**
     * The settlement date is text here, unlike the Date used in BrokerSettlementProxy.
     */
    StringProperty settlementDateProperty();
    StringProperty txnReferenceNoProperty();
    IntegerProperty unitsProperty();
}
