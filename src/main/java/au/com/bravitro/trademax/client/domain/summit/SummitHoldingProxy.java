/*
 * Read-only view of one holding in which every field comes twice: as a ReadOnlyProperty for
 * binding and as a plain getter for one-off reads. ReadOnlyProperty has no setter, so callers
 * cannot change a holding through this interface.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ReadOnlyProperty;

public interface SummitHoldingProxy extends BaseEntityProxy {
    ReadOnlyProperty<String> exchangeCodeProperty();
    String getExchangeCode();
    ReadOnlyProperty<String> securityCodeProperty();
    String getSecurityCode();
    ReadOnlyProperty<String> securityDescriptionProperty();
    String getSecurityDescription();
    /**
     * The unit figures (units, registered, total, available, pending buy, pending sell, reserved)
     * are separate BigDecimal values. The interface fixes no sum or relation between them.
     */
    ReadOnlyProperty<BigDecimal> unitsProperty();
    BigDecimal getUnits();
    ReadOnlyProperty<BigDecimal> registeredUnitsProperty();
    BigDecimal getRegisteredUnits();
    ReadOnlyProperty<BigDecimal> totalUnitsProperty();
    BigDecimal getTotalUnits();
    ReadOnlyProperty<BigDecimal> availableUnitsProperty();
    BigDecimal getAvailableUnits();
    ReadOnlyProperty<BigDecimal> pendingBuyUnitsProperty();
    BigDecimal getPendingBuyUnits();
    ReadOnlyProperty<BigDecimal> pendingSellUnitsProperty();
    BigDecimal getPendingSellUnits();
    ReadOnlyProperty<BigDecimal> totalCostValueProperty();
    BigDecimal getTotalCostValue();
    ReadOnlyProperty<String> hinProperty();
    String getHin();
    ReadOnlyProperty<BigDecimal> reservedUnitsProperty();
    BigDecimal getReservedUnits();
    /**
     * The instrument id is a boxed Integer, so compare it with equals.
     */
    ReadOnlyProperty<Integer> instrumentIdProperty();
    Integer getInstrumentId();
    ReadOnlyProperty<String> instrumentTypeProperty();
    String getInstrumentType();
}
