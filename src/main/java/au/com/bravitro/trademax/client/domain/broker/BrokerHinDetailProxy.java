/*
 * Flattened HIN row joining bank account details, an email address and purpose, and HIN and SBN
 * values, with bank, HIN and default flags.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerHinDetailProxy extends BaseEntityProxy {
    StringProperty bankAccountNameProperty();
    StringProperty bankAccountNoProperty();
    StringProperty bankCurrentFlagProperty();
    StringProperty bsbCodeProperty();
    StringProperty defaultFlagProperty();
    StringProperty emailAddressProperty();
    StringProperty emailPurposeProperty();
    StringProperty hinProperty();
    StringProperty hinCurrentFlagProperty();
    StringProperty sbnProperty();
}
