/*
 * Editable client record for an account: names, gender, ABN and ACN, tax file and exemption
 * fields, employer, comments, investor and relationship types, with a mode and call status like
 * the other setting proxies.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerClientProxy extends BaseEntityProxy {
    StringProperty ABNProperty();
    /**
     * accountClientNo is a boxed Integer and may be null, while the account number beside it is a
     * string.
     */
    ObjectProperty<Integer> accountClientNoProperty();
    StringProperty accountNumberProperty();
    StringProperty ACNProperty();
    ObjectProperty<BrokerCallStatusProxy> callStatusProperty();
    StringProperty chessTFNPrefProperty();
    StringProperty clientCommentsProperty();
    StringProperty clientTypeProperty();
    StringProperty currentFlagProperty();
    StringProperty currentRelProperty();
    /**
     * Date of birth, date received and TFN exemption expiry are plain strings, so the type does
     * not check their format and any date logic must parse them.
     */
    StringProperty dateOfBirthProperty();
    StringProperty dateRecdProperty();
    StringProperty employerNameProperty();
    StringProperty firstNameProperty();
    StringProperty genderProperty();
    StringProperty intReferenceProperty();
    StringProperty investorTypeProperty();
    StringProperty lastNameProperty();
    ObjectProperty<Integer> modeProperty();
    StringProperty mothersNameProperty();
    StringProperty orgNameProperty();
    StringProperty relationshipTypeProperty();
    StringProperty salutationProperty();
    StringProperty tableRowIDProperty();
    StringProperty taxFileNoProperty();
    StringProperty tfnExemptProperty();
    StringProperty tfnExemptExpiryDateProperty();
    StringProperty wTaxCodeProperty();
}
