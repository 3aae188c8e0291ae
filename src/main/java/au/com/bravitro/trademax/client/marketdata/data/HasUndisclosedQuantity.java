/*
 * Reports, as observable values, whether a quantity is undisclosed and the current overlap state.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;

public interface HasUndisclosedQuantity {
    ObservableBooleanValue undisclosedQuantityProperty();

    ObservableObjectValue<OverlapState> overlapProperty();
}
