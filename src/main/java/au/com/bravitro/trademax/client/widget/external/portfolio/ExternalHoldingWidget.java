/*
 * Shows the external holdings of one account in a table, with summed values in text fields, and
 * lets the user narrow both to one portfolio. Setting accountIdProperty starts an asynchronous
 * fetch, or clears the view when set to null. A successful response is sorted into the shared
 * holdings list, the portfolio choices are rebuilt, and totals and table rows are recomputed for
 * all portfolios. Picking a choice in portfolioSelector recomputes the table rows and totals from
 * that same list.
 */
package au.com.bravitro.trademax.client.widget.external.portfolio;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.external.portfolio.ExternalHoldingProxy;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.converter.NullItemStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.external.portfolio.table.ExternalHoldingTable;
import au.com.bravitro.trademax.client.widget.external.portfolio.table.PortfolioTableConfig;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

public class ExternalHoldingWidget extends BorderPane {

	@FXML private TextField cashValue;
	@FXML private TextField marketValue;
	@FXML private TextField unsettledIncome;
	@FXML private TextField grossCostBasis;
	@FXML private TextField grossUnrealisedPL;
	@FXML private TextField grossRealisedPL;
	@FXML private TextField grossTotalPL;
	@FXML private TextField nettCostBasis;
	@FXML private TextField nettUnrealisedPL;
	@FXML private TextField nettRealisedPL;
	@FXML private TextField nettTotalPL;
	@FXML private ChoiceBox<String> portfolioSelector;
	@FXML private ExternalHoldingTable table;

	/**
	 * A provider, so each load asks it for a context through get().
	 */
	private final Provider<ExternalHoldingContext> externalHoldingContextProvider;
	private final RequestTokenFactory requestTokenFactory;
	private final ObjectProperty<AccountIdProxy> accountId = new SimpleObjectProperty<>();
	/**
	 * The full sorted result of the last applied load; the table shows only the subset matching
	 * the selected portfolio.
	 */
	private final List<ExternalHoldingProxy> holdings = new ArrayList<>();

	@Inject
	public ExternalHoldingWidget(Provider<ExternalHoldingContext> externalHoldingContextProvider, RequestTokenFactory requestTokenFactory, TableColumnOrderManager tableColumnOrderManager) {

		this.externalHoldingContextProvider = externalHoldingContextProvider;
		this.requestTokenFactory = requestTokenFactory;

		// The @FXML fields are not assigned in this class, so the steps that use them run after
		// bindRootUi(this), and this listener, which touches none of them on registration, runs
		// before it.
		configureAccountNumber();

		FXBinder.bindRootUi(this);

		configurePortfolioSelector();

		tableColumnOrderManager.orderColumnsAndRegister(PortfolioTableConfig.EXTERNAL_PORTFOLIO_TABLE_ORDERING_KEY.getValue(), table);
	}

	private void configurePortfolioSelector() {
		// The null item placed first in the selector displays as "All" and means no portfolio
		// filter.
		portfolioSelector.setConverter((StringConverter) new NullItemStringConverter("All"));
		// Also fires when configurePortfolioIds resets the value to null from a non-null
		// selection, which re-runs the filter with no portfolio.
		portfolioSelector.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
				onPortfolioIdSelected(newValue);
			}
		});

		// Holdings are empty at construction, so the selector starts with only the "All" entry.
		configurePortfolioIds();
	}

	private void configureAccountNumber() {
		accountId.addListener(new ChangeListener<AccountIdProxy>() {
			@Override
			public void changed(ObservableValue<? extends AccountIdProxy> observableValue, AccountIdProxy oldValue, AccountIdProxy newValue) {
				onAccountIdChanged(newValue);
			}
		});
	}

	public ObjectProperty<AccountIdProxy> accountIdProperty() {
		return accountId;
	}

	private void onAccountIdChanged(final AccountIdProxy accountId) {

		// Taken on every change, including a change to null, before branching; a load's callback
		// applies its response only while its own token reports current.
		RequestToken token = requestTokenFactory.take();

		if (accountId != null) {
			loadAccount(accountId, token);
		} else {
			clear();
		}
	}

	/**
	 * Holdings are emptied before configurePortfolioIds so the selector is rebuilt with only
	 * "All"; profit and loss fields also lose their sign styling.
	 */
	private void clear() {
		table.getItems().clear();
		holdings.clear();
		configurePortfolioIds();

		cashValue.clear();
		marketValue.clear();
		unsettledIncome.clear();
		grossCostBasis.clear();
		clearPL(grossUnrealisedPL);
		clearPL(grossRealisedPL);
		clearPL(grossTotalPL);
		nettCostBasis.clear();
		clearPL(nettUnrealisedPL);
		clearPL(nettRealisedPL);
		clearPL(nettTotalPL);
	}

	private void loadAccount(AccountIdProxy accountId, final RequestToken token) {
		// Cleared before the fetch so the previous account's rows are not shown while the request
		// is outstanding.
		table.getItems().clear();
		holdings.clear();

		externalHoldingContextProvider.get().getExternalHoldings(accountId).fire(new AbstractReceiver<List<ExternalHoldingProxy>>(this) {
			@Override
			public void onSuccess(List<ExternalHoldingProxy> response) {
				// A response whose token is no longer current is dropped and leaves the table
				// empty.
				if (token.isCurrent()) {
					holdings.addAll(response);
					// Orders by security code, then exchange code: ("BHP","ASX") before
					// ("CBA","ASX"), and ("BHP","ASX") before ("BHP","NZX"); fully equal pairs
					// keep their response order because Collections.sort is stable.
					Collections.sort(holdings, new Comparator<ExternalHoldingProxy>() {
						@Override
						public int compare(ExternalHoldingProxy o1, ExternalHoldingProxy o2) {
							if (o1 == o2) {
								return 0;
							}
							String s1, s2;
							int comp;

							s1 = o1.securityCodeProperty().getValue();
							s2 = o2.securityCodeProperty().getValue();
							comp = s1.compareTo(s2);
							if (comp != 0) {
								return comp;
							}

							s1 = o1.exchangeCodeProperty().getValue();
							s2 = o2.exchangeCodeProperty().getValue();
							comp = s1.compareTo(s2);
							if (comp != 0) {
								return comp;
							}

							return 0;
						}
					});

					configurePortfolioIds();
					// Called directly because setValue(null) raises no change event when the
					// selection was already null, so the listener alone would not refresh totals.
					onPortfolioIdSelected(null);
				}
			}
		});
	}

	/**
	 * A HashSet drops duplicate ids, so the choices after "All" follow hash iteration order, not
	 * sorted order. Holdings with a null or empty portfolio id add no choice but still appear
	 * under "All".
	 */
	private void configurePortfolioIds() {
		Set<String> portfolioIds = new HashSet<>();
		for (ExternalHoldingProxy holding : holdings) {
			String portfolioId = holding.portfolioIdProperty().getValue();
			if (!Strings.isNullOrEmpty(portfolioId)) {
				portfolioIds.add(portfolioId);
			}
		}

		portfolioSelector.getItems().clear();
		portfolioSelector.getItems().add(null);
		portfolioSelector.getItems().addAll(portfolioIds);

		portfolioSelector.setValue(null);
	}

	/**
	 * A null portfolioId keeps every holding. Each kept holding goes into the table, but only AUD
	 * holdings feed the totals; a cash holding adds just its market value to the cash total, and a
	 * null cash flag counts as non-cash.
	 */
	private void onPortfolioIdSelected(String portfolioId) {
		List<ExternalHoldingProxy> filtered = new ArrayList<>(holdings.size());

		BigDecimal totalCashValue = BigDecimal.ZERO;
		BigDecimal totalMarketValue = BigDecimal.ZERO;
		BigDecimal totalUnsettledIncome = BigDecimal.ZERO;
		BigDecimal totalGrossCostBasis = BigDecimal.ZERO;
		BigDecimal totalGrossUnrealisedPL = BigDecimal.ZERO;
		BigDecimal totalGrossRealisedPL = BigDecimal.ZERO;
		BigDecimal totalGrossTotalPL = BigDecimal.ZERO;
		BigDecimal totalNettCostBasis = BigDecimal.ZERO;
		BigDecimal totalNettUnrealisedPL = BigDecimal.ZERO;
		BigDecimal totalNettRealisedPL = BigDecimal.ZERO;
		BigDecimal totalNettTotalPL = BigDecimal.ZERO;

		for (ExternalHoldingProxy holding : holdings) {

			if (portfolioId != null && !portfolioId.equals(holding.portfolioIdProperty().getValue())) {
				continue;
			}

			filtered.add(holding);

			if ("AUD".equals(holding.currencyCodeProperty().getValue())) {

				Boolean isCashHolding = holding.cashHoldingProperty().getValue();
				if (isCashHolding != null && isCashHolding) {
					totalCashValue = add(totalCashValue, holding.marketValueProperty());
				} else {
					totalMarketValue = add(totalMarketValue, holding.marketValueProperty());
					totalUnsettledIncome = add(totalUnsettledIncome, holding.unsettledIncomeProperty());
					totalGrossCostBasis = add(totalGrossCostBasis, holding.grossCostBasisProperty());
					totalGrossUnrealisedPL = add(totalGrossUnrealisedPL, holding.grossUnrealisedProfitLossProperty());
					totalGrossRealisedPL = add(totalGrossRealisedPL, holding.grossRealisedProfitLossProperty());
					totalGrossTotalPL = add(totalGrossTotalPL, holding.grossTotalProfitLossProperty());
					totalNettCostBasis = add(totalNettCostBasis, holding.nettCostBasisProperty());
					totalNettUnrealisedPL = add(totalNettUnrealisedPL, holding.nettUnrealisedProfitLossProperty());
					totalNettRealisedPL = add(totalNettRealisedPL, holding.nettRealisedProfitLossProperty());
					totalNettTotalPL = add(totalNettTotalPL, holding.nettTotalProfitLossProperty());
				}
			}
		}

		// Literal dollar sign, grouping, two to six decimals with the default HALF_EVEN rounding:
		// 1234.5 gives "$1,234.50", 0.1234567 gives "$0.123457", -5 gives "-$5.00".
		NumberFormat decimalFormat = new DecimalFormat("$#,##0.00####");

		cashValue.setText(decimalFormat.format(totalCashValue));
		marketValue.setText(decimalFormat.format(totalMarketValue));
		unsettledIncome.setText(decimalFormat.format(totalUnsettledIncome));
		grossCostBasis.setText(decimalFormat.format(totalGrossCostBasis));
		setTextPL(grossUnrealisedPL, totalGrossUnrealisedPL, decimalFormat);
		setTextPL(grossRealisedPL, totalGrossRealisedPL, decimalFormat);
		setTextPL(grossTotalPL, totalGrossTotalPL, decimalFormat);
		nettCostBasis.setText(decimalFormat.format(totalNettCostBasis));
		setTextPL(nettUnrealisedPL, totalNettUnrealisedPL, decimalFormat);
		setTextPL(nettRealisedPL, totalNettRealisedPL, decimalFormat);
		setTextPL(nettTotalPL, totalNettTotalPL, decimalFormat);

		// setAll replaces the rows in one change, after the totals are written.
		table.getItems().setAll(filtered);
	}

	/**
	 * A null property value is skipped, so it counts as zero in the total.
	 */
	private BigDecimal add(BigDecimal total, ReadOnlyProperty<BigDecimal> property) {
		BigDecimal value = property.getValue();
		if (value != null) {
			total = total.add(value);
		}
		return total;
	}

	/**
	 * All three sign classes are removed first so exactly one remains; signum ignores scale, so
	 * 0.00 is styled neutral.
	 */
	private void setTextPL(TextField textField, BigDecimal value, NumberFormat numberFormat) {
		textField.setText(numberFormat.format(value));
		StyleClassUtils.removeAllStyleClasses(textField, "neutralNumber", "positiveNumber", "negativeNumber");

		int signum = value.signum();
		if (signum < 0) {
			StyleClassUtils.addStyleClass(textField, "negativeNumber");
		} else if (signum > 0) {
			StyleClassUtils.addStyleClass(textField, "positiveNumber");
		} else {
			StyleClassUtils.addStyleClass(textField, "neutralNumber");
		}
	}

	/**
	 * Unlike setTextPL, leaves the field with no sign class at all.
	 */
	private void clearPL(TextField textField) {
		textField.clear();
		StyleClassUtils.removeAllStyleClasses(textField, "neutralNumber", "positiveNumber", "negativeNumber");
	}
}
