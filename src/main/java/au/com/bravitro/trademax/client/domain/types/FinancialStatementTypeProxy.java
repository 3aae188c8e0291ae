package au.com.bravitro.trademax.client.domain.types;

/**
 * The financial statements of a company.
 */
public enum FinancialStatementTypeProxy {
    PROFIT_LOSS, BALANCE_SHEET, CASH_FLOW
}
