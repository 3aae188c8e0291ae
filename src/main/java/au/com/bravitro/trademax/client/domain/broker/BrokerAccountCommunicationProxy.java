/*
 * Exposes one communication record of an account: the account number, the call status as a
 * BrokerCallStatusProxy, comments, communication data and type, and destination details. It also
 * holds a boxed integer mode.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerAccountCommunicationProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty commentsProperty();
    StringProperty communicationDataProperty();
    StringProperty communicationDescProperty();
    StringProperty communicationTypeProperty();
    StringProperty currentFlagProperty();
    StringProperty destinationDescProperty();
    StringProperty destinationRefProperty();
    ObjectProperty<Integer> modeProperty();
    /**
     * The warning is a BigDecimal in an ObjectProperty, not text, and can hold null.
     */
    ObjectProperty<BigDecimal> warningProperty();
}
