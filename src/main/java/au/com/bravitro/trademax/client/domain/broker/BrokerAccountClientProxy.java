/*
 * Exposes the client details of an account as string properties only. These cover the account
 * number, name, adviser and branch, the tax file number and exemption data, the relationship type
 * and investor type, and a table row id.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAccountClientProxy extends BaseEntityProxy {
    StringProperty ABNProperty();
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    StringProperty advisorCodeProperty();
    StringProperty branchProperty();
    StringProperty chessTFNPrefProperty();
    StringProperty currentRelProperty();
    /**
     * The received date and the exemption expiry date are held as strings, so any parsing or
     * ordering of them happens outside this interface.
     */
    StringProperty dateRecdProperty();
    StringProperty investorTypeProperty();
    StringProperty relationshipTypeProperty();
    StringProperty relationshipTypeDescrProperty();
    StringProperty tableRowIDProperty();
    StringProperty taxFileNoProperty();
    StringProperty tfnExemptProperty();
    StringProperty tfnExemptExpiryDateProperty();
    StringProperty wTaxCodeProperty();
}
