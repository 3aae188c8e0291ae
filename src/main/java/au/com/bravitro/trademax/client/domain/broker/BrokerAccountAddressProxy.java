/*
 * Exposes an account address as string properties for the account number, six address lines,
 * postcode, status and type code and description. It also has a full-address text and a boxed
 * integer mode.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerAccountAddressProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty addressLine1Property();
    StringProperty addressLine2Property();
    StringProperty addressLine3Property();
    StringProperty addressLine4Property();
    StringProperty addressLine5Property();
    StringProperty addressLine6Property();
    StringProperty addressStatusProperty();
    StringProperty addressTypeCodeProperty();
    StringProperty addressTypeDescProperty();
    StringProperty fullAddressProperty();
    /**
     * The mode is the only non-string value here and, being boxed, can hold null.
     */
    ObjectProperty<Integer> modeProperty();
    StringProperty postcodeProperty();
}
