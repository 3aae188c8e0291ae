/*
 * Works out how much collateral is used against the margin: the smaller of the negated total
 * margin and the available collateral. Lodged collateral and extra stock are fixed at
 * construction, so only changes to total margin or the include flag cause a recompute.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class CollateralUtilisedBinding extends ObjectBinding<BigDecimal> {

        private final ObservableValue<BigDecimal> totalMargin;
        private final BigDecimal collateralLodged;
        private final BigDecimal additionalAvailableStock;
        private final ObservableValue<Boolean> includeAdditionalAvailableStock;

        public CollateralUtilisedBinding(ObservableValue<BigDecimal> totalMargin,
                                         BigDecimal collateralLodged,
                                         BigDecimal additionalAvailableStock,
                                         ObservableValue<Boolean> includeAdditionalAvailableStock) {
            this.totalMargin = totalMargin;
            this.collateralLodged = collateralLodged;
            this.additionalAvailableStock = additionalAvailableStock;
            this.includeAdditionalAvailableStock = includeAdditionalAvailableStock;
            bind(totalMargin, includeAdditionalAvailableStock);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(totalMargin, includeAdditionalAvailableStock);
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal totalMargin = this.totalMargin.getValue();
            // A null lodged amount counts as zero, and the extra stock is added only when the flag
            // is true and the amount is non-null.
            BigDecimal collaterals = collateralLodged != null ? collateralLodged : BigDecimal.ZERO;
            if (includeAdditionalAvailableStock.getValue() != null &&
                    includeAdditionalAvailableStock.getValue() &&
                    additionalAvailableStock != null) {
                collaterals = collaterals.add(additionalAvailableStock);
            }
            // Without a margin, all available collateral is reported as used.
            if (totalMargin == null) {
                return collaterals;
            }
            // Takes the smaller of -totalMargin and collaterals; total margin -500 with 800 of
            // collateral gives 500, while total margin -1000 with 600 gives 600.
            return totalMargin.negate().compareTo(collaterals) < 0 ? totalMargin.negate() : collaterals;
        }

}
