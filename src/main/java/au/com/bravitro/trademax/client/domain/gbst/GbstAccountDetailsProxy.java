/*
 * Carries an account's details as eighteen string properties: account identity, class, type and
 * designation, adviser and branch, contact phones and email, and the hin, organisation code,
 * external reference and status.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface GbstAccountDetailsProxy extends BaseEntityProxy {
    StringProperty accountClassProperty();
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    /**
     * Account type, adviser and branch each come as a code plus a readable name in separate
     * properties.
     */
    StringProperty accountTypeProperty();
    StringProperty accountTypeDescriptionProperty();
    StringProperty adviserCodeProperty();
    StringProperty adviserNameProperty();
    StringProperty branchCodeProperty();
    StringProperty branchNameProperty();
    StringProperty designationProperty();
    StringProperty emailProperty();
    StringProperty externalRefProperty();
    StringProperty hinProperty();
    StringProperty homePhoneProperty();
    StringProperty mobilePhoneProperty();
    StringProperty organisationCodeProperty();
    StringProperty statusProperty();
    StringProperty workPhoneProperty();
}
