/*
 * Everything held about one account's exposure at a single point: a summary plus lists of
 * positions, product results, lodged collateral, additional available stock, linked accounts,
 * gross equity positions, reshape transactions and stress conditions. RiskAccountScreenDataProxy
 * holds two of these, one current and one at start of day.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface CompleteAccountExposureProxy extends BaseEntityProxy {
    List<AdditionalAvailableStockProxy> getAdditionalAvailableStock();
    List<LodgedCollateralProxy> getCollateralsLodged();
    ExposureSummaryProxy getExposureSummary();
    List<GrossEquityPositionProxy> getGrossEquityPositions();
    List<LinkedAccountBalanceProxy> getLinkedAccounts();
    List<RiskPositionProxy> getPositions();
    List<RiskProductResultsProxy> getProducts();
    List<ReshapeTransactionProxy> getReshapeTransactions();
    List<StressTestConditionBeanProxy> getStressConditions();
}
