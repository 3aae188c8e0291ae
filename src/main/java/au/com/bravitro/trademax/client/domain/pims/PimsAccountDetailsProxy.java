/*
 * Gathers an account's bank accounts, demographics, hins and notes as four observable lists, each
 * holding the matching proxy type from this package.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;

public interface PimsAccountDetailsProxy extends BaseEntityProxy {
    ListProperty<PimsBankAccountProxy> bankAccountsProperty();
    ListProperty<PimsDemographicProxy> demographicsProperty();
    ListProperty<PimsAccountHinProxy> hinsProperty();
    ListProperty<PimsAccountNoteProxy> notesProperty();
}
