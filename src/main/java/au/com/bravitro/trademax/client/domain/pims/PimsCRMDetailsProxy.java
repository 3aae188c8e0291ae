/*
 * Collects an account's CRM details into one observable JavaFX object: account and classification
 * strings, adviser and branch codes with their names, personal and contact fields, a cmt balance
 * and a tfnProvided flag. Nested data comes as observable lists of addresses, contacts and recent
 * activity, and as object properties for equity and option settings.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsCRMDetailsProxy extends BaseEntityProxy {
    StringProperty accountCodeProperty();
    StringProperty accountStatusProperty();
    StringProperty accountTypeProperty();
    StringProperty accountTypeCodeProperty();
    ListProperty<PimsAddressProxy> addressesProperty();
    StringProperty advisorCodeProperty();
    StringProperty advisorNameProperty();
    StringProperty branchCodeProperty();
    StringProperty branchNameProperty();
    ObjectProperty<BigDecimal> cmtBalanceProperty();
    ListProperty<PimsContactProxy> contactsProperty();
    StringProperty designationProperty();
    StringProperty emailProperty();
    /**
     * The settings are held whole in ObjectProperty wrappers, so replacing a settings object
     * notifies listeners but changes to properties inside it fire only on that nested object.
     */
    ObjectProperty<PimsAccountEquitySettingsProxy> equitySettingsProperty();
    StringProperty faxProperty();
    StringProperty givenNameProperty();
    StringProperty homePhoneProperty();
    StringProperty mobilePhoneProperty();
    StringProperty optionAccountCodeProperty();
    ObjectProperty<PimsAccountOptionSettingsProxy> optionSettingsProperty();
    StringProperty organisationCodeProperty();
    ListProperty<PimsRecentActivityProxy> recentActivityProperty();
    StringProperty surnameProperty();
    /**
     * Only a boolean is exposed here; this interface carries no tfn value itself.
     */
    BooleanProperty tfnProvidedProperty();
    StringProperty workPhoneProperty();
}
