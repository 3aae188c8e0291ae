/*
 * Gives one director's holding as five string properties, with shares held and the transaction
 * count as text rather than numbers.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface DirectorsHoldingsProxy extends BaseEntityProxy {
    StringProperty directorNameProperty();
    StringProperty designationProperty();
    StringProperty sharesHeldProperty();
    StringProperty dateHeldProperty();
    StringProperty numberTransactionsProperty();
}
