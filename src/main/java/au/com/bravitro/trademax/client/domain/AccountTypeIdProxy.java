/*
 * Identifies an account type by account source, organisation code and type code, with a getter,
 * setter and JavaFX property for each part. Util.create builds one from the three parts in that
 * order, so callers need not fill a bare proxy by hand.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AccountTypeIdProxy extends BaseEntityProxy {
    AccountSourceProxy getAccountSource();
    void setAccountSource(AccountSourceProxy accountSource);
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    String getOrganisationCode();
    void setOrganisationCode(String organisationCode);
    StringProperty organisationCodeProperty();
    String getAccountType();
    void setAccountType(String accountType);
    StringProperty accountTypeProperty();

    /** Makes account type ids. */
    final class Util {
        private Util() {
        }

        public static AccountTypeIdProxy create(final AccountSourceProxy accountSource, final String organisationCode, final String accountType) {
            // Makes a bare proxy through EntityProxy.createProxy, then sets source, organisation
            // code and account type as given, without checks.
            final AccountTypeIdProxy id = EntityProxy.createProxy(AccountTypeIdProxy.class);
            id.setAccountSource(accountSource);
            id.setOrganisationCode(organisationCode);
            id.setAccountType(accountType);
            return id;
        }
    }
}
