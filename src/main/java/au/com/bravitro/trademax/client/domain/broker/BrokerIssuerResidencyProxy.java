/*
 * Residency for one account number against an issuer, with the issuer code and name, a current
 * flag and a mode, but no call status.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerIssuerResidencyProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    StringProperty currentFlagProperty();
    StringProperty issuerCodeProperty();
    StringProperty issuerNameProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty residencyProperty();
}
