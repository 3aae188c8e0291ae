/*
 * Creates a FinancialStatementTabWidget for the FinancialStatementTypeProxy passed in, whatever
 * the parameter name suggests.
 */
package au.com.bravitro.trademax.client.inject.factories;

import au.com.bravitro.trademax.client.domain.types.FinancialStatementTypeProxy;
import au.com.bravitro.trademax.client.widget.companydetails.financialstatement.FinancialStatementTabWidget;

public interface CompanyDetailsWidgetFactory {

	FinancialStatementTabWidget createFinancialStatementTabWidget(
			FinancialStatementTypeProxy income);

}
