/*
 * Adds collateral utilised to total margin, giving null when either input is null, and recomputes
 * whenever either observable changes.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class CashCoverRequiredBinding extends ObjectBinding<BigDecimal> {

    private final ObservableValue<BigDecimal> totalMargin;
    private final ObservableValue<BigDecimal> collateralUtilised;

    public CashCoverRequiredBinding(ObservableValue<BigDecimal> totalMargin, ObservableValue<BigDecimal> collateralUtilised) {
        this.totalMargin = totalMargin;
        this.collateralUtilised = collateralUtilised;
        bind(totalMargin, collateralUtilised);
    }

    @Override
    public void dispose() {
        super.dispose();
        unbind(totalMargin, collateralUtilised);
    }

    @Override
    protected BigDecimal computeValue() {
        // Null means not computable yet, rather than zero; for example total margin -1000 and
        // collateral utilised 600 give -400.
        if (totalMargin.getValue() == null || collateralUtilised.getValue() == null) {
            return null;
        }
        return collateralUtilised.getValue().add(totalMargin.getValue());
    }

}
