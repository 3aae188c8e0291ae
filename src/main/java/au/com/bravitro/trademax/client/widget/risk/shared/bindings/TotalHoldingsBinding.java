/*
 * Sums the values of the holdings that are not suspended, but only when the non-lodged holdings
 * flag is true; otherwise the result is zero. It recomputes when the flag changes or the list
 * itself signals a change. With a null list there is nothing to observe or add, and the sum stays
 * zero.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import au.com.bravitro.trademax.client.domain.risk.GrossEquityPositionProxy;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class TotalHoldingsBinding extends ObjectBinding<BigDecimal> {

        private final ObservableList<GrossEquityPositionProxy> holdings;
        private final ObservableValue<Boolean> includeNonLodgedHoldingsSelection;

        public TotalHoldingsBinding(ObservableList<GrossEquityPositionProxy> holdings,
                                    ObservableValue<Boolean> includeNonLodgedHoldingsSelection) {
            this.holdings = holdings;
            this.includeNonLodgedHoldingsSelection = includeNonLodgedHoldingsSelection;
            // A null list is allowed and leaves the flag as the only dependency.
            if (holdings != null)
                bind(holdings);
            bind(includeNonLodgedHoldingsSelection);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(includeNonLodgedHoldingsSelection);
            if (holdings != null) {
                unbind(holdings);
            }
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal sum = BigDecimal.ZERO;
            if (holdings != null) {
                // The flag is unboxed directly here, with no null fallback.
                if (includeNonLodgedHoldingsSelection.getValue()) {
                    for (GrossEquityPositionProxy holding : holdings) {
                        @SuppressWarnings("unchecked")
                        final ReadOnlyProperty<BigDecimal> value =
                                holding.valueProperty();
                        // suspended holdings are left out of the total
                        if (value != null && value.getValue() != null) {
                            // Example: unsuspended holdings 100 and 250 plus a suspended 400 sum
                            // to 350.
                            if (!holding.suspendedProperty().get()) {
                                sum = sum.add(value.getValue());
                            }
                        }
                    }
                }
            }
            return sum;
        }

}
