/*
 * Pairs the result of a trading action with the result of its instruction. Both are read-only
 * properties that callers can observe but not set.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ReadOnlyProperty;

public interface TradingResultProxy extends BaseEntityProxy {
    ReadOnlyProperty<ActionResultProxy> actionResultProperty();

    ReadOnlyProperty<InstructionResultProxy> instructionResultProperty();
}
