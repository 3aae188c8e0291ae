/*
 * Shows one broker settlement row as JavaFX properties, with trade and settlement dates as Date,
 * unit price as BigDecimal and identifiers as text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerSettlementProxy extends BaseEntityProxy {
    StringProperty buySellDescrProperty();
    StringProperty forGuaranteeProperty();
    StringProperty HINProperty();
    /**
     * Open units and units are primitive IntegerProperty, while the transaction number is
     * ObjectProperty<Integer>, so only the number can hold null.
     */
    IntegerProperty openUnitsProperty();
    StringProperty remarksProperty();
    StringProperty SBNProperty();
    StringProperty secCodeProperty();
    ObjectProperty<Date> settDateProperty();
    StringProperty SRNProperty();
    StringProperty transactionProperty();
    ObjectProperty<Date> txnDateProperty();
    ObjectProperty<Integer> txnNoProperty();
    ObjectProperty<BigDecimal> unitPriceProperty();
    IntegerProperty unitsProperty();
}
