/*
 * Pairs an account id with the id of its stressed risk picture;
 * StressTestAccountPictureResultProxy carries the same pair.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

public interface StressedAccountIdProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    IntegerProperty stressedRiskPictureIdProperty();
}
