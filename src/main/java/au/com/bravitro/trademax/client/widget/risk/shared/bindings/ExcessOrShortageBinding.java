/*
 * Sums the ledger balance, cash cover required and variation margin, then adds linked accounts and
 * non-lodged holdings when their flags are set. The three plain amounts are fixed at construction;
 * only the four observables trigger a recompute. Every null amount or flag counts as zero or
 * false, so the result is never null.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class ExcessOrShortageBinding extends ObjectBinding<BigDecimal> {

        private final BigDecimal ledgerBalance;
        private final BigDecimal linkedAccounts;
        private final BigDecimal variationMargin;
        private final ObservableValue<BigDecimal> cashCoverRequired;
        private final ObservableValue<BigDecimal> nonLodgedHoldings;
        private final ObservableValue<Boolean> includeLinkedAccountsSelection;
        private final ObservableValue<Boolean> includeNonLodgedHoldingsSelection;

        public ExcessOrShortageBinding(
                BigDecimal ledgerBalance,
                BigDecimal linkedAccounts,
                BigDecimal variationMargin,
                ObservableValue<BigDecimal> cashCoverRequired,
                ObservableValue<BigDecimal> nonLodgedHoldings,
                ObservableValue<Boolean> includeLinkedAccountsSelection,
                ObservableValue<Boolean> includeNonLodgedHoldingsSelection) {
            this.ledgerBalance = ledgerBalance;
            this.linkedAccounts = linkedAccounts;
            this.variationMargin = variationMargin;
            this.cashCoverRequired = cashCoverRequired;
            this.nonLodgedHoldings = nonLodgedHoldings;
            this.includeLinkedAccountsSelection = includeLinkedAccountsSelection;
            this.includeNonLodgedHoldingsSelection = includeNonLodgedHoldingsSelection;
            bind(cashCoverRequired, nonLodgedHoldings,
                    includeLinkedAccountsSelection, includeNonLodgedHoldingsSelection);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(cashCoverRequired, nonLodgedHoldings,
                    includeLinkedAccountsSelection, includeNonLodgedHoldingsSelection);
        }

        @Override
        protected BigDecimal computeValue() {
            // Example: ledger 2000, cash cover -400, variation margin -100 gives 1500; with linked
            // accounts 300 included it is 1800.
            BigDecimal excessOrShortage =
                    nvl(ledgerBalance, BigDecimal.ZERO)
                            .add(nvl(cashCoverRequired.getValue(), BigDecimal.ZERO))
                            .add(nvl(variationMargin, BigDecimal.ZERO));
            if (nvl(includeLinkedAccountsSelection.getValue(), Boolean.FALSE)) {
                excessOrShortage = excessOrShortage.add(nvl(linkedAccounts, BigDecimal.ZERO));
            }
            // Non-lodged holdings are added only when the flag is true and the observable is
            // present; a null value inside it adds zero.
            if (nvl(includeNonLodgedHoldingsSelection.getValue(), Boolean.FALSE) &&
                    nonLodgedHoldings != null) {
                excessOrShortage = excessOrShortage.add(nvl(nonLodgedHoldings.getValue(), BigDecimal.ZERO));
            }

            return excessOrShortage;
        }

        /**
         * Returns the fallback when value is null.
         */
        private static <T> T nvl(T value, T nullValue) {
            return value != null ? value : nullValue;
        }
}
