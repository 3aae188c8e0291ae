/*
 * Exposes the summary of an account as eight string properties: account number and name, adviser
 * code, branch, code, organisation code, title and type.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAccountDetailProxy extends BaseEntityProxy {
    StringProperty accountNameProperty();
    StringProperty accountNumberProperty();
    StringProperty adviserCodeProperty();
    StringProperty branchProperty();
    StringProperty codeProperty();
    StringProperty organisationCodeProperty();
    StringProperty titleProperty();
    StringProperty typeProperty();
}
