/*
 * Gives the negated clearing house requirement, adding the additional margin when its flag is true
 * and the amount is non-null, and null when there is no requirement. Only the flag is observed;
 * both amounts are fixed at construction.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class TotalMarginBinding extends ObjectBinding<BigDecimal> {

        private final BigDecimal clearingHouseRequirement;
        private final BigDecimal additionalMargin;
        private final ObservableValue<Boolean> includeAdditionalMargin;

        public TotalMarginBinding(BigDecimal clearingHouseRequirement, BigDecimal additionalMargin,
                                  ObservableValue<Boolean> includeAdditionalMargin) {
            this.clearingHouseRequirement = clearingHouseRequirement;
            this.additionalMargin = additionalMargin;
            this.includeAdditionalMargin = includeAdditionalMargin;
            bind(includeAdditionalMargin);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(includeAdditionalMargin);
        }

        @Override
        protected BigDecimal computeValue() {
            // A null flag or a null additional margin falls to the else branch, which ignores the
            // additional margin.
            if (includeAdditionalMargin.getValue() != null &&
                    includeAdditionalMargin.getValue() &&
                    additionalMargin != null) {
                if (clearingHouseRequirement == null) {
                    return null; // no total without a clearing house requirement
                }
                // Example: requirement 1000 with additional margin -200 gives -1200; with the flag
                // off it is -1000.
                return clearingHouseRequirement.negate().add(additionalMargin);
            } else {
                return clearingHouseRequirement != null ? clearingHouseRequirement.negate() : null;
            }
        }

}
