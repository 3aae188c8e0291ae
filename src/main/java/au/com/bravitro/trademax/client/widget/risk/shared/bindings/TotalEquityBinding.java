/*
 * Adds ledger balance, open trade equity and net option value, then adds total holdings and linked
 * accounts when their flags are set. Every amount is fixed at construction and a null amount
 * counts as zero or is skipped. Only the two flags are observed, so toggling one is the only thing
 * that recomputes the value.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public class TotalEquityBinding extends ObjectBinding<BigDecimal> {

        private final BigDecimal ledgerBalance;
        private final BigDecimal openTradeEquity;
        private final BigDecimal netOptionValue;
        private final BigDecimal totalHoldings;
        private final BigDecimal linkedAccounts;
        private final ObservableValue<Boolean> includeTotalHoldingsSelection;
        private final ObservableValue<Boolean> includeLinkedAccountsSelection;

        public TotalEquityBinding(BigDecimal ledgerBalance, BigDecimal openTradeEquity, BigDecimal netOptionValue,
                                  BigDecimal totalHoldings, BigDecimal linkedAccounts,
                                  ObservableValue<Boolean> includeTotalHoldingsSelection, ObservableValue<Boolean> includeLinkedAccountsSelection) {
            this.ledgerBalance = ledgerBalance;
            this.openTradeEquity = openTradeEquity;
            this.netOptionValue = netOptionValue;
            this.totalHoldings = totalHoldings;
            this.linkedAccounts = linkedAccounts;
            this.includeTotalHoldingsSelection = includeTotalHoldingsSelection;
            this.includeLinkedAccountsSelection = includeLinkedAccountsSelection;

            // No BigDecimal input is observable, so only the two selections are dependencies.
            bind(includeTotalHoldingsSelection, includeLinkedAccountsSelection);
        }

        @Override
        public void dispose() {
            super.dispose();
            unbind(includeTotalHoldingsSelection, includeLinkedAccountsSelection);
        }

        @Override
        protected BigDecimal computeValue() {
            // Example: ledger 1000, open trade 200 and null net option give 1200; with holdings
            // 500 included it is 1700.
            BigDecimal totalEquity = nvl(ledgerBalance, BigDecimal.ZERO).
                    add(nvl(openTradeEquity, BigDecimal.ZERO)).
                    add(nvl(netOptionValue, BigDecimal.ZERO));
            if (includeTotalHoldingsSelection.getValue() != null &&
                    includeTotalHoldingsSelection.getValue() &&
                    totalHoldings != null) {
                totalEquity = totalEquity.add(totalHoldings);
            }
            // A null flag counts as false, the same as unchecked.
            if (includeLinkedAccountsSelection.getValue() != null &&
                    includeLinkedAccountsSelection.getValue() &&
                    linkedAccounts != null) {
                totalEquity = totalEquity.add(linkedAccounts);
            }
            return totalEquity;
        }

        private static <T> T nvl(T value, T nullValue) {
            return value != null ? value : nullValue;
        }
}
