/*
 * Identifies a branch by account source, organisation code and branch code, each with a getter,
 * setter and JavaFX property. Util.create builds one from the three parts, which AccountProxy and
 * ImmutableAccount then carry as the account's branch id.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BranchIdProxy extends BaseEntityProxy {
    AccountSourceProxy getAccountSource();
    void setAccountSource(AccountSourceProxy accountSource);
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    String getOrganisationCode();
    void setOrganisationCode(String organisationCode);
    StringProperty organisationCodeProperty();
    String getBranchCode();
    void setBranchCode(String branchCode);
    StringProperty branchCodeProperty();

    /** Makes branch ids. */
    final class Util {
        private Util() {
        }

        public static BranchIdProxy create(final AccountSourceProxy accountSource, final String organisationCode, final String branchCode) {
            // Makes a bare proxy through EntityProxy.createProxy, then sets the three parts as
            // passed, with no checks.
            final BranchIdProxy id = EntityProxy.createProxy(BranchIdProxy.class);
            id.setAccountSource(accountSource);
            id.setOrganisationCode(organisationCode);
            id.setBranchCode(branchCode);
            return id;
        }
    }
}
