/*
 * Describes a branch by code, name and organisation code strings plus an AccountSourceProxy value,
 * all as observable properties.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsBranchProxy extends BaseEntityProxy {
    ObjectProperty<AccountSourceProxy> accountSourceProperty();
    StringProperty codeProperty();
    StringProperty nameProperty();
    StringProperty organisationCodeProperty();
}
