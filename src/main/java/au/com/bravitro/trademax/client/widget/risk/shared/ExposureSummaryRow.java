/*
 * Adapts an ExposureSummaryProxy into a display row. Most accessors hand back the proxy's own
 * properties, while seven derived figures are bindings built in the constructor from values read
 * off the proxy and from four selection flags. The bindings form a chain: total margin feeds
 * collateral utilised, cash cover required and utilisation; cash cover required feeds excess or
 * shortage; and total equity feeds net equity. Two negated requirement figures are created lazily
 * on first request. The row owns its bindings and releases them in dispose.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.CashCoverRequiredBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.CollateralUtilisedBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.ExcessOrShortageBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.NetEquityBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.TotalEquityBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.TotalMarginBinding;
import au.com.bravitro.trademax.client.widget.risk.shared.bindings.UtilisationBinding;

import java.math.BigDecimal;

import javafx.beans.binding.Binding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class ExposureSummaryRow implements Disposable {
    private final ExposureSummaryProxy proxy;
    private final Binding<BigDecimal> totalMargin;
    private final Binding<BigDecimal> collateralUtilised;
    private final Binding<BigDecimal> cashCoverRequired;
    private final Binding<BigDecimal> excessOrShortage;
    private final Binding<BigDecimal> utilisationPercentage;
    private final Binding<BigDecimal> totalEquity;
    private final Binding<BigDecimal> netEquity;
    /**
     * Not final because they are created on first request and then cached.
     */
    private SimpleObjectProperty<BigDecimal> spanRequirement;
    private SimpleObjectProperty<BigDecimal> additionalRequirement;

    public ExposureSummaryRow( ExposureSummaryProxy proxy,
                               ObservableValue<Boolean> includeAdditionalMarginSelection,
                               ObservableValue<Boolean> includeAdditionalAvailableStockSelection,
                               ObservableValue<Boolean> includeLinkedAccountsSelection,
                               ObservableValue<Boolean> includeTotalHoldingsSelection ) {
        this.proxy = proxy;
        // Proxy figures are passed as values read now, and BigDecimal is immutable, so later
        // changes to the proxy's properties do not reach these bindings. Such changes show up only
        // in a newly built row.
        totalMargin = new TotalMarginBinding( proxy.clearingHouseRequirementProperty().getValue(),
                                              proxy.additionalMarginProperty().getValue(),
                                              includeAdditionalMarginSelection );
        // Takes the totalMargin binding itself, so it must be built after it; the same
        // construction order holds for every binding below that receives another binding.
        collateralUtilised = new CollateralUtilisedBinding( totalMargin,
                                                            proxy.collateralLodgedValueProperty().getValue(),
                                                            proxy.additionalAvailableStockValueProperty().getValue(),
                                                            includeAdditionalAvailableStockSelection );
        cashCoverRequired = new CashCoverRequiredBinding( totalMargin, collateralUtilised );
        // The two trailing arguments are a fresh empty property and a fixed false flag, so those
        // inputs of this binding never change for this row.
        excessOrShortage = new ExcessOrShortageBinding( proxy.ledgerBalanceProperty().getValue(),
                                                        proxy.linkedAccountsValueProperty().getValue(),
                                                        proxy.variationMarginProperty().getValue(),
                                                        cashCoverRequired,
                                                        new SimpleObjectProperty<BigDecimal>(),
                                                        includeLinkedAccountsSelection,
                                                        (ObservableValue<Boolean>)new SimpleBooleanProperty( false ) );
        // Receives the same totalMargin instance as the bindings above, so total margin is
        // computed in one place for the row.
        utilisationPercentage = new UtilisationBinding( totalMargin,
                                                        proxy.collateralLodgedValueProperty().getValue(),
                                                        proxy.ledgerBalanceProperty().getValue(),
                                                        proxy.variationMarginProperty().getValue(),
                                                        proxy.additionalAvailableStockValueProperty().getValue(),
                                                        proxy.linkedAccountsValueProperty().getValue(),
                                                        includeAdditionalAvailableStockSelection,
                                                        includeLinkedAccountsSelection );
        totalEquity = new TotalEquityBinding( proxy.ledgerBalanceProperty().getValue(),
                                              proxy.variationMarginProperty().getValue(),
                                              proxy.premiumMarginProperty().getValue(),
                                              proxy.totalHoldingsProperty().getValue(),
                                              proxy.linkedAccountsValueProperty().getValue(),
                                              includeTotalHoldingsSelection,
                                              includeLinkedAccountsSelection );
        // Reuses includeAdditionalMarginSelection, which also drives totalMargin, and takes
        // totalEquity, so that binding must exist first.
        netEquity = new NetEquityBinding( totalEquity,
                                          proxy.riskMarginProperty().getValue(),
                                          proxy.additionalMarginProperty().getValue(),
                                          includeAdditionalMarginSelection );
    }

    @Override
    public void dispose() {
        // Disposes all seven derived bindings. The lazily created requirement properties are plain
        // properties and are not touched.
        excessOrShortage.dispose();
        cashCoverRequired.dispose();
        totalMargin.dispose();
        collateralUtilised.dispose();
        utilisationPercentage.dispose();
        totalEquity.dispose();
        netEquity.dispose();
    }

    /**
     * Returns the wrapped proxy itself, not a copy.
     */
    public ExposureSummaryProxy getProxy () {
        return proxy;
    }

    /**
     * The accessors from here to totalHoldingsProperty return the proxy's own properties, so they
     * follow the proxy live. collateralLodgedProperty and linkedAccountsProperty map to the
     * proxy's ...ValueProperty names.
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

    public ObservableValue<BigDecimal> premiumMarginProperty() {
        return proxy.premiumMarginProperty();
    }

    public ObservableValue<BigDecimal> riskMarginProperty() {
        return proxy.riskMarginProperty();
    }

    public ObservableValue<BigDecimal> additionalMarginProperty() {
        return proxy.additionalMarginProperty();
    }

    public ObservableValue<BigDecimal> collateralLodgedProperty() {
        return proxy.collateralLodgedValueProperty();
    }

    public ObservableValue<BigDecimal> additionalAvailableStockProperty() {
        return proxy.additionalAvailableStockValueProperty();
    }

    public ObservableValue<BigDecimal> variationMarginProperty() {
        return proxy.variationMarginProperty();
    }

    public ObservableValue<BigDecimal> openingBalanceProperty() {
        return proxy.openingBalanceProperty();
    }

    public ObservableValue<BigDecimal> newBusinessProperty() {
        return proxy.newBusinessProperty();
    }

    public ObservableValue<BigDecimal> ledgerBalanceProperty() {
        return proxy.ledgerBalanceProperty();
    }

    public ObservableValue<BigDecimal> linkedAccountsProperty() {
        return proxy.linkedAccountsValueProperty();
    }

    public ObservableValue<BigDecimal> totalHoldingsProperty() {
        return proxy.totalHoldingsProperty();
    }

    /**
     * The accessors from here to netEquityProperty return the bindings built in the constructor,
     * and each returns the same instance on every call.
     */
    public ObservableValue<BigDecimal> totalMarginProperty() {
        return totalMargin;
    }

    public ObservableValue<BigDecimal> collateralUtilisedProperty() {
        return collateralUtilised;
    }

    public ObservableValue<BigDecimal> cashCoverRequiredProperty() {
        return cashCoverRequired;
    }

    public ObservableValue<BigDecimal> excessShortageProperty() {
        return excessOrShortage;
    }

    public ObservableValue<BigDecimal> utilisationPercentageProperty() {
        return utilisationPercentage;
    }

    public ObservableValue<BigDecimal> totalEquityProperty() {
        return totalEquity;
    }

    public ObservableValue<BigDecimal> netEquityProperty() {
        return netEquity;
    }

    /**
     * On the first call, creates a property holding the additional margin as read at that moment,
     * negated; later calls return that same property without re-reading the proxy. A null margin
     * stays null, and 250.00 becomes -250.00.
     */
    public ObservableValue<BigDecimal> additionalRequirementProperty() {
        if ( additionalRequirement == null ) {
            BigDecimal value = proxy.additionalMarginProperty().getValue();
            value = value != null ? value.negate() : null;
            additionalRequirement = new SimpleObjectProperty<BigDecimal>( value );
        }
        return additionalRequirement;
    }

    /**
     * Same lazy pattern applied to the risk margin: 1200.00 becomes -1200.00, null stays null, and
     * the value is fixed at the first call.
     */
    public ObservableValue<BigDecimal> spanRequirementProperty() {
        if ( spanRequirement == null ) {
            BigDecimal value = proxy.riskMarginProperty().getValue();
            value = value != null ? value.negate() : null;
            spanRequirement = new SimpleObjectProperty<BigDecimal>( value );
        }
        return spanRequirement;
    }
}
