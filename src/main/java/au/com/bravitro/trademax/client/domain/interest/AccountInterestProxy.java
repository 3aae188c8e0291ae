/*
 * Exposes an account's interest as one observable string property rather than a numeric value.
 */
package au.com.bravitro.trademax.client.domain.interest;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface AccountInterestProxy extends BaseEntityProxy {
    StringProperty interestProperty();
}
