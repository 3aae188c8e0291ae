/*
 * Identifies an adviser code by account source, organisation code and the adviser code itself,
 * each with a getter, setter and JavaFX property. Util.create builds one from those three parts,
 * so an id is never handed out half filled by this helper.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AdviserCodeIdProxy extends BaseEntityProxy {
    AccountSourceProxy getAccountSource();
    void setAccountSource(AccountSourceProxy accountSource);
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    String getOrganisationCode();
    void setOrganisationCode(String organisationCode);
    StringProperty organisationCodeProperty();
    String getAdviserCode();
    void setAdviserCode(String adviserCode);
    StringProperty adviserCodeProperty();

    /** Makes adviser code ids. */
    final class Util {
        private Util() {
        }

        public static AdviserCodeIdProxy create(final AccountSourceProxy accountSource, final String organisationCode, final String adviserCode) {
            // Makes a bare proxy through EntityProxy.createProxy, then sets the three parts from
            // the arguments without checking them.
            final AdviserCodeIdProxy id = EntityProxy.createProxy(AdviserCodeIdProxy.class);
            id.setAccountSource(accountSource);
            id.setOrganisationCode(organisationCode);
            id.setAdviserCode(adviserCode);
            return id;
        }
    }
}
