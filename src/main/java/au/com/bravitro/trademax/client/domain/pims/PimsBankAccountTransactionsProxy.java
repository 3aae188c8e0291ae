/*
 * Maps each PimsBankAccountIdProxy to its transaction list in an observable map, so lookups rely
 * on that key type's equals and hashCode.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;
import javafx.beans.property.MapProperty;

public interface PimsBankAccountTransactionsProxy extends BaseEntityProxy {
    MapProperty<PimsBankAccountIdProxy, List<PimsBankAccountTransactionProxy>> transactionsByAccountProperty();
}
