/*
 * Adds the risk margin to total equity, with null total equity taken as zero, and adds the
 * additional margin when its flag is true and the amount is non-null. Only total equity and the
 * flag are observed; the two margins are fixed at construction.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class NetEquityBinding extends ObjectBinding<BigDecimal> {



        private final ObservableValue<BigDecimal> totalEquity;
        private final BigDecimal riskMargin;
        private final BigDecimal additionalMargin;
        private final ObservableValue<Boolean> includeAdditionalRequirementSelection;

        public NetEquityBinding(ObservableValue<BigDecimal> totalEquity, BigDecimal riskMargin, BigDecimal additionalMargin, ObservableValue<Boolean> includeAdditionalRequirementSelection) {
            this.totalEquity = totalEquity;
            this.riskMargin = riskMargin;
            this.additionalMargin = additionalMargin;
            this.includeAdditionalRequirementSelection = includeAdditionalRequirementSelection;
            bind(totalEquity, includeAdditionalRequirementSelection);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(totalEquity, includeAdditionalRequirementSelection);
        }

        @Override
        protected BigDecimal computeValue() {
            // riskMargin has no null fallback, unlike totalEquity, so it must be supplied.
            BigDecimal netEquity = nvl(totalEquity.getValue(), BigDecimal.ZERO).add(riskMargin);
            // A null flag counts as false; for example equity 5000, risk margin -1200 and
            // additional margin -300 give 3800 with the flag on and 3500 otherwise.
            if (includeAdditionalRequirementSelection.getValue() != null &&
                    includeAdditionalRequirementSelection.getValue() &&
                    additionalMargin != null) {
                netEquity = netEquity.add(additionalMargin);
            }
            return netEquity;
        }

        private static <T> T nvl(T value, T nullValue) {
            return value != null ? value : nullValue;
        }

}
