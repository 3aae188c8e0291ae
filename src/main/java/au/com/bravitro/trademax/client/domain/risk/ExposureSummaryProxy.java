/*
 * Headline figures for one account's risk picture: the account, adviser code and branch that
 * identify it, then balances, margins, collateral, linked accounts and holdings as observable
 * BigDecimals. It is the summary inside a CompleteAccountExposureProxy, and a
 * StressTestAccountExposuresBeanProxy holds three of them: start of day, current and stressed.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ExposureSummaryProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty accountNameProperty();
    ObjectProperty<BigDecimal> additionalAvailableStockValueProperty();
    ObjectProperty<BigDecimal> additionalMarginProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    ObjectProperty<BranchIdProxy> branchIdProperty();
    ObjectProperty<BigDecimal> clearingHouseRequirementProperty();
    ObjectProperty<BigDecimal> collateralLodgedValueProperty();
    ObjectProperty<BigDecimal> ledgerBalanceProperty();
    ObjectProperty<BigDecimal> linkedAccountsValueProperty();
    ObjectProperty<BigDecimal> newBusinessProperty();
    ObjectProperty<BigDecimal> openingBalanceProperty();
    /**
     * The timestamps, picture type and scenario name describe the run that produced the picture;
     * they are read-only getters, not properties, so no listener can observe them change.
     */
    Date getParameterFileTimestamp();
    SpanPictureType getPictureType();
    ObjectProperty<BigDecimal> premiumMarginProperty();
    ObjectProperty<BigDecimal> riskMarginProperty();
    ObjectProperty<Integer> riskPictureAccountIdProperty();
    Date getRunTimestamp();
    String getScenarioName();
    ObjectProperty<BigDecimal> totalHoldingsProperty();
    ObjectProperty<BigDecimal> variationMarginProperty();
}
