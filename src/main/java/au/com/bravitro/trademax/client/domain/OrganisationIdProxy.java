/*
 * Identifies an organisation by account source and organisation code, each with a getter, setter
 * and JavaFX property. Util.create builds one from the two parts; AccountIdProxy.getOrganisationId
 * uses it to derive an account's organisation.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrganisationIdProxy extends BaseEntityProxy {
    AccountSourceProxy getAccountSource();
    void setAccountSource(AccountSourceProxy accountSource);
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    String getOrganisationCode();
    void setOrganisationCode(String organisationCode);
    StringProperty organisationCodeProperty();

    /** Makes organisation ids. */
    final class Util {
        private Util() {
        }

        public static OrganisationIdProxy create(final AccountSourceProxy accountSource, final String organisationCode) {
            // Makes a bare proxy through EntityProxy.createProxy, then sets the source and the
            // code from the arguments, unchecked.
            final OrganisationIdProxy id = EntityProxy.createProxy(OrganisationIdProxy.class);
            id.setAccountSource(accountSource);
            id.setOrganisationCode(organisationCode);
            return id;
        }
    }
}
