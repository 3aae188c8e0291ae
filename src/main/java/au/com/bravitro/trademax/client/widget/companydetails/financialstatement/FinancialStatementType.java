/*
 * Names three kinds of financial statement: balance sheet, profit and loss, and cash flow.
 */
package au.com.bravitro.trademax.client.widget.companydetails.financialstatement;

public enum FinancialStatementType {
    BALANCE_SHEET,
    PROFIT_LOSS,
    CASH_FLOW
}
