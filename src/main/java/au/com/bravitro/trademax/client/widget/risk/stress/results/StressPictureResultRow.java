/*
 * Wraps one account picture result as a table row and derives live figures for two pictures of the
 * account, stressed and start of day (sod). For each picture the constructor builds a chain of
 * bindings: total margin, collateral utilised from that margin, cash cover required from both,
 * then excess or shortage from cash cover and the non-lodged holdings total, and, separately,
 * total equity. Two subtraction bindings turn the two pictures into stressed-minus-sod changes.
 * The five selection observables passed in switch options inside these bindings, so changing a
 * selection recomputes every row built with it. Scalar proxy values are read once, at
 * construction, and passed in as plain values. destroy disposes the field bindings.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.risk.GrossEquityPositionProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.CashCoverRequiredBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.CollateralUtilisedBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.ExcessOrShortageBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.TotalEquityBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.TotalHoldingsBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.TotalMarginBinding;

import java.math.BigDecimal;

import javafx.beans.binding.Binding;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class StressPictureResultRow {

    public StressPictureResultRow(StressTestAccountPictureResultProxy proxy,
                                  ObservableValue<Boolean> includeAdditionalMarginSelection,
                                  ObservableValue<Boolean> includeAdditionalAvailableStockSelection,
                                  ObservableValue<Boolean> includeLinkedAccountsSelection,
                                  ObservableValue<Boolean> includeTotalHoldingsSelection,
                                  ObservableValue<Boolean> includeNonLodgedHoldingsSelection) {
        this.proxy = proxy;
        // The additional-margin selection is passed in so that option controls this binding; the
        // collateral and cash cover bindings below build on it, so it must be created first.
        stressedTotalMargin = new TotalMarginBinding(
                proxy.stressedClearingHouseRequirementProperty().getValue(),
                proxy.stressedAdditionalMarginProperty().getValue(),
                includeAdditionalMarginSelection
        );
        // Uses the stressed total margin binding itself, not its current value, so it tracks
        // changes in margin.
        stressedCollateralUtilised = new CollateralUtilisedBinding(
                stressedTotalMargin,
                proxy.stressedCollateralLodgedValueProperty().getValue(),
                proxy.stressedAdditionalAvailableStockValueProperty().getValue(),
                includeAdditionalAvailableStockSelection
        );
        stressedCashCoverRequired = new CashCoverRequiredBinding(
                stressedTotalMargin, stressedCollateralUtilised
        );

        // Raw cast passes the proxy's holdings list into the binding; it is a local because only
        // the excess-or-shortage binding below refers to it.
        Binding<BigDecimal> stressedTotalNonLodgedHoldings = new TotalHoldingsBinding((ObservableList) proxy.stressedNonLodgedHoldingsProperty().get(), includeNonLodgedHoldingsSelection);

        // Combines the stressed ledger balance, linked accounts value and variation margin with
        // the cash cover and non-lodged holdings bindings; the linked-accounts and non-lodged
        // selections decide which parts count.
        stressedExcessOrShortage = new ExcessOrShortageBinding(
                proxy.stressedLedgerBalanceProperty().getValue(),
                proxy.stressedLinkedAccountsValueProperty().getValue(),
                proxy.stressedVariationMarginProperty().getValue(),
                stressedCashCoverRequired,
                stressedTotalNonLodgedHoldings,
                includeLinkedAccountsSelection, includeNonLodgedHoldingsSelection);

        // Independent of the margin chain: it uses ledger balance, variation margin, premium
        // margin, total holdings and linked accounts value, and takes the total-holdings and
        // linked-accounts selections.
        stressedTotalEquity = new TotalEquityBinding(
                proxy.stressedLedgerBalanceProperty().getValue(),
                proxy.stressedVariationMarginProperty().getValue(),
                proxy.stressedPremiumMarginProperty().getValue(),
                proxy.stressedTotalHoldingsProperty().getValue(),
                proxy.stressedLinkedAccountsValueProperty().getValue(),
                includeTotalHoldingsSelection,
                includeLinkedAccountsSelection);

        // Same construction as the stressed side, with sod values and the same selection
        // observables, so both sides always use identical options and their difference is
        // comparable.
        sodTotalMargin = new TotalMarginBinding(
                proxy.sodClearingHouseRequirementProperty().getValue(),
                proxy.sodAdditionalMarginProperty().getValue(),
                includeAdditionalMarginSelection
        );
        sodCollateralUtilised = new CollateralUtilisedBinding(
                sodTotalMargin,
                proxy.sodCollateralLodgedValueProperty().getValue(),
                proxy.sodAdditionalAvailableStockValueProperty().getValue(),
                includeAdditionalAvailableStockSelection
        );
        sodCashCoverRequired = new CashCoverRequiredBinding(
                sodTotalMargin, sodCollateralUtilised
        );

        // Same role as the stressed holdings total above, fed from the sod non-lodged holdings
        // list.
        Binding<BigDecimal> sodTotalNonLodgedHoldings = new TotalHoldingsBinding((ObservableList) proxy.sodNonLodgedHoldingsProperty().get(), includeNonLodgedHoldingsSelection);

        sodExcessOrShortage = new ExcessOrShortageBinding(
                proxy.sodLedgerBalanceProperty().getValue(),
                proxy.sodLinkedAccountsValueProperty().getValue(),
                proxy.sodVariationMarginProperty().getValue(),
                sodCashCoverRequired,
                sodTotalNonLodgedHoldings,
                includeLinkedAccountsSelection, includeNonLodgedHoldingsSelection);

        sodTotalEquity = new TotalEquityBinding(
                proxy.sodLedgerBalanceProperty().getValue(),
                proxy.sodVariationMarginProperty().getValue(),
                proxy.sodPremiumMarginProperty().getValue(),
                proxy.sodTotalHoldingsProperty().getValue(),
                proxy.sodLinkedAccountsValueProperty().getValue(),
                includeTotalHoldingsSelection,
                includeLinkedAccountsSelection);

        // Stressed minus sod, for example a stressed excess of -50,000 against a sod excess of
        // 20,000 gives a change of -70,000; the raw cast adapts the subtract binding to the
        // field's type.
        excessShortageChange = (Binding) new BigDecimalBindings.BigDecimalSubtractBinding(stressedExcessOrShortage, sodExcessOrShortage, true);
        // Same subtraction for total equity, taking stressed total equity minus sod total equity.
        totalEquityChange = (Binding) new BigDecimalBindings.BigDecimalSubtractBinding(stressedTotalEquity, sodTotalEquity, true);
    }

    /**
     * Disposes each of the twelve bindings held in fields, the two change bindings first; after
     * this the row's derived properties should not be used.
     */
    public void destroy() {
        excessShortageChange.dispose();
        totalEquityChange.dispose();
        stressedExcessOrShortage.dispose();
        stressedCashCoverRequired.dispose();
        stressedTotalMargin.dispose();
        stressedCollateralUtilised.dispose();
        stressedTotalEquity.dispose();

        sodExcessOrShortage.dispose();
        sodCashCoverRequired.dispose();
        sodTotalMargin.dispose();
        sodCollateralUtilised.dispose();
        sodTotalEquity.dispose();
    }

    /**
     * Accessors up to the one for the stressed linked accounts value pass the proxy's own
     * properties straight through, so their values are not affected by the selections.
     */
    public ObservableValue<BranchIdProxy> branchIdProperty() {
        return proxy.branchIdProperty();
    }

    public ObservableValue<AdviserCodeIdProxy> adviserCodeIdProperty() {
        return proxy.adviserCodeIdProperty();
    }

    public ObservableValue<AccountIdProxy> accountIdProperty() {
        return proxy.accountIdProperty();
    }

    public ObservableValue<String> accountNameProperty() {
        return proxy.accountNameProperty();
    }

    public ObservableValue<String> pictureNameProperty() {
        return proxy.pictureNameProperty();
    }

    public ObservableIntegerValue stressedRiskPictureId() {
        return proxy.stressedRiskPictureIdProperty();
    }

    public ObservableValue<BigDecimal> stressedPremiumMarginProperty() {
        return proxy.stressedPremiumMarginProperty();
    }

    public ObservableValue<BigDecimal> stressedAdditionalMarginProperty() {
        return proxy.stressedAdditionalMarginProperty();
    }

    public ObservableValue<BigDecimal> stressedRiskMarginProperty() {
        return proxy.stressedRiskMarginProperty();
    }

    public ObservableValue<BigDecimal> stressedLedgerBalanceProperty() {
        return proxy.stressedLedgerBalanceProperty();
    }

    public ObservableValue<BigDecimal> stressedVariationMarginProperty() {
        return proxy.stressedVariationMarginProperty();
    }

    public ObservableValue<BigDecimal> stressedTotalHoldingsProperty() {
        return proxy.stressedTotalHoldingsProperty();
    }

    public ObservableValue<BigDecimal> stressedLinkedAccountsValueProperty() {
        return proxy.stressedLinkedAccountsValueProperty();
    }

    /**
     * From here the getters return bindings built in the constructor, whose values depend on the
     * current selections.
     */
    public ObservableValue<BigDecimal> stressedTotalMarginProperty() {
        return stressedTotalMargin;
    }

    public ObservableValue<BigDecimal> stressedExcessOrShortageProperty() {
        return stressedExcessOrShortage;
    }

    public ObservableValue<BigDecimal> stressedTotalEquityProperty() {
        return stressedTotalEquity;
    }

    public ObservableValue<BigDecimal> sodExcessOrShortageProperty() {
        return sodExcessOrShortage;
    }

    public ObservableValue<BigDecimal> sodTotalEquityProperty() {
        return sodTotalEquity;
    }

    public ObservableValue<BigDecimal> excessShortageChangeProperty() {
        return excessShortageChange;
    }

    public ObservableValue<BigDecimal> totalEquityChangeProperty() {
        return totalEquityChange;
    }

    /**
     * Returns the proxy's holdings list property directly, the same source fed into the stressed
     * holdings total binding.
     */
    public ObservableListValue<GrossEquityPositionProxy> stressedNonLodgedHoldingsProperty() {
        return proxy.stressedNonLodgedHoldingsProperty();
    }

    public ObservableListValue<GrossEquityPositionProxy> sodNonLodgedHoldingsProperty() {
        return proxy.sodNonLodgedHoldingsProperty();
    }

    /**
     * Source of every raw value and list used by the bindings and accessors.
     */
    private final StressTestAccountPictureResultProxy proxy;

    // stressed calculations
    private final Binding<BigDecimal> stressedTotalMargin;
    private final Binding<BigDecimal> stressedCollateralUtilised;
    private final Binding<BigDecimal> stressedCashCoverRequired;
    private final Binding<BigDecimal> stressedExcessOrShortage;
    private final Binding<BigDecimal> stressedTotalEquity;

    // start of day calculations
    private final Binding<BigDecimal> sodTotalMargin;
    private final Binding<BigDecimal> sodCollateralUtilised;
    private final Binding<BigDecimal> sodCashCoverRequired;
    private final Binding<BigDecimal> sodExcessOrShortage;
    private final Binding<BigDecimal> sodTotalEquity;

    // stressed -  sod
    private final Binding<BigDecimal> excessShortageChange;
    private final Binding<BigDecimal> totalEquityChange;
}
