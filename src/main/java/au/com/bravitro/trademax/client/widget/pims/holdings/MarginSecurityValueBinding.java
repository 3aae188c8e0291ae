/*
 * Multiplies an observable market value by an observable lvr and recomputes when either changes.
 * It returns null whenever either input is null.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class MarginSecurityValueBinding extends ObjectBinding<BigDecimal> {

    private final ObservableValue<BigDecimal> marketValue;
    private final ObservableValue<BigDecimal> lvr;

    public MarginSecurityValueBinding(ObservableValue<BigDecimal> marketValue,
                                      ObservableValue<BigDecimal> lvr) {
        this.marketValue = marketValue;
        this.lvr = lvr;
        bind(marketValue, lvr);
    }

    @Override
    protected BigDecimal computeValue() {
        BigDecimal mv = marketValue.getValue();
        BigDecimal lvr = this.lvr.getValue();
        // For example, a market value of 1000 and an lvr of 0.70 give 700.00. If either input is
        // missing, the result is null rather than zero.
        if (mv != null && lvr != null) {
            return mv.multiply(lvr);
        }
        return null;
    }

}
