/*
 * A request to build a combination from a list of order legs and a transaction type. The legs are
 * held as one ObjectProperty of a List, so replacing the list, not editing it, is what observers
 * see.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;
import javafx.beans.property.ObjectProperty;

public interface CreateCombinationRequestProxy extends BaseEntityProxy {
    ObjectProperty<List<OrderLegProxy>> legsProperty();
    ObjectProperty<TransactionTypeProxy> transactionTypeProperty();
}
