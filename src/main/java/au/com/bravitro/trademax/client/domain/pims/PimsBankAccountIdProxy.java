/*
 * Identifies a bank account by name, number and bsb strings; it is the key type of the map in
 * PimsBankAccountTransactionsProxy.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface PimsBankAccountIdProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    StringProperty bsbProperty();
}
