/*
 * The answer to a combination request: a success flag, the new instrument id, and an error code
 * and message.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface CreateCombinationResponseProxy extends BaseEntityProxy {
    BooleanProperty successProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    StringProperty errorCodeProperty();
    StringProperty errorMessageProperty();
}
