/*
 * Identifies an account by three parts, the account source, organisation code and account number,
 * each readable and writable directly or through a JavaFX property. The nested Util.create builds
 * an id from the three parts. The default getOrganisationId derives the holding organisation's id
 * from the first two parts.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AccountIdProxy extends BaseEntityProxy {
    AccountSourceProxy getAccountSource();
    void setAccountSource(AccountSourceProxy accountSource);
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    String getOrganisationCode();
    void setOrganisationCode(String organisationCode);
    StringProperty organisationCodeProperty();
    String getAccountNumber();
    void setAccountNumber(String accountNumber);
    StringProperty accountNumberProperty();

    /** The id of the organisation that holds the account. */
    default OrganisationIdProxy getOrganisationId() {
        // Builds the organisation id from this id's source and organisation code and leaves out
        // the account number, so two accounts of one organisation give ids with equal parts.
        return OrganisationIdProxy.Util.create(getAccountSource(), getOrganisationCode());
    }

    /** Makes account ids. */
    final class Util {
        private Util() {
        }

        public static AccountIdProxy create(final AccountSourceProxy accountSource, final String organisationCode, final String accountNumber) {
            // The proxy comes from EntityProxy.createProxy, and the three setters then fill it one
            // part at a time, with each argument passed on as given.
            final AccountIdProxy id = EntityProxy.createProxy(AccountIdProxy.class);
            id.setAccountSource(accountSource);
            id.setOrganisationCode(organisationCode);
            id.setAccountNumber(accountNumber);
            return id;
        }
    }
}
