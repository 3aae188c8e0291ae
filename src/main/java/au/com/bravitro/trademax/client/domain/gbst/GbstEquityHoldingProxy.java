/*
 * Gives one equity holding as read-only JavaFX properties, so views can observe them but can't set
 * them through this interface.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface GbstEquityHoldingProxy extends BaseEntityProxy {
    ReadOnlyStringProperty securityCodeProperty();
    ReadOnlyObjectProperty<Integer> instrumentIdProperty();
    ReadOnlyStringProperty exchangeCodeProperty();
    ReadOnlyObjectProperty<BigDecimal> intradayAvailableUnitsProperty();
    ReadOnlyStringProperty securityDescriptionProperty();
    ReadOnlyObjectProperty<BigDecimal> averageCostProperty();
    ReadOnlyObjectProperty<BigDecimal> totalCostProperty();
    /**
     * Total, registered, available and reserved units are Integer, while intraday available units
     * is a BigDecimal, as are average and total cost.
     */
    ReadOnlyObjectProperty<Integer> totalUnitsProperty();
    ReadOnlyObjectProperty<Integer> chessRegisteredUnitsProperty();
    ReadOnlyObjectProperty<Integer> availableUnitsProperty();
    ReadOnlyObjectProperty<Integer> reservedUnitsProperty();
}
