/*
 * Computes a margin utilisation percentage as a JavaFX binding: the negated total margin divided
 * by a divisor built from fixed balances, plus stock and linked accounts when their flags ask for
 * them. Only the total margin and the two include flags are observed. The BigDecimal amounts
 * passed to the constructor are therefore fixed for the binding's life, and a change to any of
 * them needs a new binding. Call dispose to detach the listeners registered at construction.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.bindings;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

import static java.math.BigDecimal.ZERO;

public class UtilisationBinding extends ObjectBinding<BigDecimal> {
    private final BigDecimal collateralLodged;
    private final BigDecimal ledgerBalance;
    private final BigDecimal openTradeEquity;
    private final BigDecimal additionalAvailableStock;
    private final BigDecimal linkedAccounts;
    private final ObservableValue<Boolean> includeAdditionalAvailableStock;
    private final ObservableValue<Boolean> includeLinkedAccountsSelection;
    private final ObservableValue<BigDecimal> totalMargin;

    public UtilisationBinding(ObservableValue<BigDecimal> totalMargin,
                              BigDecimal collateralLodged, BigDecimal ledgerBalance, BigDecimal openTradeEquity,
                              BigDecimal additionalAvailableStock, BigDecimal linkedAccounts,
                              ObservableValue<Boolean> includeAdditionalAvailableStock,
                              ObservableValue<Boolean> includeLinkedAccountsSelection){
        this.totalMargin = totalMargin;
        this.collateralLodged = collateralLodged;
        this.ledgerBalance = ledgerBalance;
        this.openTradeEquity = openTradeEquity;
        this.additionalAvailableStock = additionalAvailableStock;
        this.linkedAccounts = linkedAccounts;
        this.includeAdditionalAvailableStock = includeAdditionalAvailableStock;
        this.includeLinkedAccountsSelection = includeLinkedAccountsSelection;

        // Registers invalidation on the three observables; any change marks the value stale, and
        // computeValue reruns on the next read.
        bind(new Observable[]{totalMargin, includeLinkedAccountsSelection, includeAdditionalAvailableStock});
    }

    @Override
    public void dispose() {
        super.dispose();
        unbind(new Observable[]{totalMargin, includeLinkedAccountsSelection, includeAdditionalAvailableStock});
    }


    @Override
    protected BigDecimal computeValue() {
        // The base utilisation calculation is:
        //     (Margin Balance / (Collateral Lodged + Ledger Balance + Open Trade Equity)) * 100%
        // Optionally, the divisor also includes:
        //     + Sum of all the linked accounts
        //     + Additional Available Stock

        BigDecimal totalRequirement = nvl(totalMargin.getValue(), ZERO).negate();

        BigDecimal divisor = nvl(collateralLodged, ZERO)
                .add(nvl(ledgerBalance, ZERO))
                .add(nvl(openTradeEquity, ZERO));

        // A null flag counts as false, so the stock amount is left out until the flag is true.
        if(includeAdditionalAvailableStock.getValue() != null && includeAdditionalAvailableStock.getValue()){
            divisor = divisor.add(nvl(additionalAvailableStock, ZERO));
        }
        if(includeLinkedAccountsSelection.getValue() != null &&includeLinkedAccountsSelection.getValue()){
            divisor = divisor.add(nvl(linkedAccounts, ZERO));
        }

        // A zero or negative divisor yields null instead of a division, so callers must handle a
        // missing value.
        if(divisor.signum() < 1){
            return null;
        }

        // Rounds to four decimals, then shifts two places: a margin of -5000 over a divisor of
        // 10000 gives 5000/10000 = 0.5000, returned as 50.00, and a third becomes 33.33.
        return totalRequirement.divide(divisor, 4, BigDecimal.ROUND_HALF_UP).movePointRight(2);
    }




    /**
     * Returns the fallback when the value is null; used here so that missing amounts count as
     * zero.
     */
    private static <T> T nvl(T value, T nullValue){
        return value != null ? value : nullValue;
    }
}
