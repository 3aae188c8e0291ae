/*
 * One account's result from a stress test, held as paired figures: each sod property has a
 * stressed twin for the same measure, covering ledger balance, margins, clearing house
 * requirement, collateral, linked accounts, available stock and holdings. The account, adviser
 * code, branch and picture name identify the result.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import java.math.BigDecimal;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface StressTestAccountPictureResultProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    StringProperty accountNameProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    ObjectProperty<BranchIdProxy> branchIdProperty();
    StringProperty pictureNameProperty();
    ObjectProperty<BigDecimal> sodAdditionalAvailableStockValueProperty();
    ObjectProperty<BigDecimal> sodAdditionalMarginProperty();
    ObjectProperty<BigDecimal> sodClearingHouseRequirementProperty();
    ObjectProperty<BigDecimal> sodCollateralLodgedValueProperty();
    ObjectProperty<BigDecimal> sodLedgerBalanceProperty();
    ObjectProperty<BigDecimal> sodLinkedAccountsValueProperty();
    /**
     * Holdings not lodged as collateral are kept as whole lists of gross equity positions on both
     * sides, not only as totals.
     */
    ListProperty<GrossEquityPositionProxy> sodNonLodgedHoldingsProperty();
    ObjectProperty<BigDecimal> sodPremiumMarginProperty();
    ObjectProperty<BigDecimal> sodTotalHoldingsProperty();
    ObjectProperty<BigDecimal> sodVariationMarginProperty();
    ObjectProperty<BigDecimal> stressedAdditionalAvailableStockValueProperty();
    ObjectProperty<BigDecimal> stressedAdditionalMarginProperty();
    ObjectProperty<BigDecimal> stressedClearingHouseRequirementProperty();
    ObjectProperty<BigDecimal> stressedCollateralLodgedValueProperty();
    ObjectProperty<BigDecimal> stressedLedgerBalanceProperty();
    ObjectProperty<BigDecimal> stressedLinkedAccountsValueProperty();
    ListProperty<GrossEquityPositionProxy> stressedNonLodgedHoldingsProperty();
    ObjectProperty<BigDecimal> stressedPremiumMarginProperty();
    /**
     * Only the stressed side has a risk margin; there is no sod risk margin property.
     */
    ObjectProperty<BigDecimal> stressedRiskMarginProperty();
    /**
     * An IntegerProperty holds an int, so unlike the ObjectProperty figures it cannot hold null
     * and reads 0 when set from null. StressedAccountIdProxy pairs this same id with an account
     * id.
     */
    IntegerProperty stressedRiskPictureIdProperty();
    ObjectProperty<BigDecimal> stressedTotalHoldingsProperty();
    ObjectProperty<BigDecimal> stressedVariationMarginProperty();
}
