/*
 * Cnote preferences for one account number: consolBook, partialOrder, remarks and the sepASP,
 * sepShort and sepTrade values, with a mode and call status.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerCnoteSettingProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty consolBookProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty partialOrderProperty();
    StringProperty remarksProperty();
    /**
     * The sep values are strings rather than booleans, so the type does not limit their allowed
     * values.
     */
    StringProperty sepASPProperty();
    StringProperty sepShortProperty();
    StringProperty sepTradeProperty();
}
