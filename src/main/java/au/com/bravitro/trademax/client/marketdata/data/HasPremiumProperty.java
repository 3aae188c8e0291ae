/*
 * Exposes a premium as an observable value that callers can read or watch.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;

public interface HasPremiumProperty {
    ObservableValue<BigDecimal> premiumProperty();
}
