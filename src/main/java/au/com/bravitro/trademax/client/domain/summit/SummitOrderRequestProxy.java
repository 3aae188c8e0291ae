/*
 * Criteria for an order query, held in writable properties: account, exchange and security codes,
 * order status, side and a date range.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitOrderRequestProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty exchangeCodeProperty();
    /**
     * The range is two separate Date properties; nothing in this interface checks that the from
     * date precedes the to date.
     */
    ObjectProperty<Date> fromDateProperty();
    StringProperty orderStatusProperty();
    StringProperty securityCodeProperty();
    StringProperty sideProperty();
    ObjectProperty<Date> toDateProperty();
}
