/*
 * Writes account stress exposures to a two-sheet spreadsheet through ExcelExporter. The
 * constructor builds fixed column headers and, in matching order, one callback per column that
 * reads a value from a Row. Both sheets start with the same six identifying columns. export wraps
 * each ExposureSummaryProxy in an ExposureSummaryRow built with the four include selections and
 * pairs it with the scenario name. It then hands both tables, backed by the same Row list, to the
 * exporter and disposes every summary row afterwards.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.support.ExcelExporter;
import au.com.bravitro.trademax.client.support.StringTableGeneratorAndName;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

public class StressedExposureExporter {

	private final ExcelExporter excelExporter;
	/**
	 * Holds 19 headers. Entry i names the column that excessShortageCallbacks.get(i) fills, so the
	 * two lists must keep the same length and order.
	 */
	private List<String> excessShortageHeaders;
	/**
	 * Holds 12 headers, paired index by index with nlvCallbacks in the same way.
	 */
	private List<String> nlvHeaders;
	private List<Callback<Row, Object>> excessShortageCallbacks;
	private List<Callback<Row, Object>> nlvCallbacks;

	@Inject
	public StressedExposureExporter(ExcelExporter excelExporter) {
		this.excelExporter = excelExporter;
		// Both configure steps run once, at construction. Every export call then reuses the
		// resulting lists unchanged.
		configureHeaders();
		configureCallbacks();
	}

	private void configureHeaders() {
		// Arrays.asList returns a fixed-size list, so a new column means editing this literal
		// rather than calling add on the list later.
		this.excessShortageHeaders = Arrays.asList("Organisation", "Branch",
				"Adviser Code", "Account Number", "Account Name",
				"Stress Test", "Premium Margin", "Risk Margin",
				"Additional Margin", "Total Margin", "Collateral Lodged",
				"Additional Available Stock", "Collateral Utilised",
				"Cash Cover Required", "Variation Margin", "Ledger Balance",
				"Linked Accounts", "Excess or Shortage", "Utilisation %");
		this.nlvHeaders = Arrays.asList("Organisation", "Branch",
				"Adviser Code", "Account Number", "Account Name",
				"Stress Test", "Ledger Balance", "Open Trade Equity",
				"Total Holdings", "Linked Accounts", "Net Option Value",
				"Net Liquidating Value");
	}

	private void configureCallbacks() {
		// These six callbacks fill organisation, branch, adviser code, account number, account
		// name and stress test name, matching the first six entries of both header lists.
		List<Callback<Row, Object>> commonCallbacks = new ArrayList<Callback<Row, Object>>();
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				// Requires a non-null account id value on every row, or this lookup throws
				// NullPointerException. The branch and adviser code callbacks below have the same
				// requirement for their own ids.
				return row.getSummaryRow().accountIdProperty().getValue()
						.getOrganisationCode();
			}
		});
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().branchIdProperty().getValue()
						.getBranchCode();
			}
		});
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().adviserCodeIdProperty().getValue()
						.getAdviserCode();
			}
		});
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().accountIdProperty().getValue()
						.accountNumberProperty().getValue();
			}
		});
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().accountNameProperty().getValue();
			}
		});
		commonCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				// Read from Row rather than the summary row: it is the scenario name that export
				// copies in.
				return row.getStressTestName();
			}
		});

		// Copying commonCallbacks into a new list lets each sheet append its own columns without
		// the other sheet seeing them. The six common callbacks plus the 13 added below give 19,
		// matching excessShortageHeaders.
		this.excessShortageCallbacks = new ArrayList<Callback<Row, Object>>(
				commonCallbacks);
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().premiumMarginProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().riskMarginProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().additionalMarginProperty()
						.getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().totalMarginProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().collateralLodgedProperty()
						.getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow()
						.additionalAvailableStockProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().collateralUtilisedProperty()
						.getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().cashCoverRequiredProperty()
						.getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().variationMarginProperty()
						.getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().ledgerBalanceProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().linkedAccountsProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().excessShortageProperty().getValue();
			}
		});
		this.excessShortageCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().utilisationPercentageProperty()
						.getValue();
			}
		});

		// The six common callbacks plus the six added below give 12, matching nlvHeaders. The
		// added ones line up with headers seven through twelve, "Ledger Balance" through "Net
		// Liquidating Value".
		this.nlvCallbacks = new ArrayList<Callback<Row, Object>>(
				commonCallbacks);
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				// The seventh NLV column carries the row's ledger balance.
				return row.getSummaryRow().ledgerBalanceProperty().getValue();
			}
		});
		// Each callback added from here fills the next header in nlvHeaders. Reordering these
		// lines moves their values under different headers.
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().variationMarginProperty()
						.getValue();
			}
		});
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().totalHoldingsProperty().getValue();
			}
		});
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().linkedAccountsProperty().getValue();
			}
		});
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().premiumMarginProperty().getValue();
			}
		});
		this.nlvCallbacks.add(new Callback<Row, Object>() {
			@Override
			public Object call(Row row) {
				return row.getSummaryRow().totalEquityProperty().getValue();
			}
		});
	}

	public void export(List<ExposureSummaryProxy> accountExposures,
			final ObservableValue<Boolean> includeAdditionalMarginSelection,
			final ObservableValue<Boolean> includeAdditionalAvailableStockSelection,
			final ObservableValue<Boolean> includeLinkedAccountsSelection,
			final ObservableValue<Boolean> includeTotalHoldingsSelection) {
		// export builds one Row per exposure, in input order. An empty list still makes one
		// exportSpreadSheet call, with no rows.
		List<Row> rows = new ArrayList<StressedExposureExporter.Row>();
		for (ExposureSummaryProxy accountExposure : accountExposures) {
			// The four selection values are passed unchanged to every summary row, so all rows
			// share the same include settings.
			ExposureSummaryRow exposureSummaryRow = new ExposureSummaryRow(
					accountExposure, includeAdditionalMarginSelection,
					includeAdditionalAvailableStockSelection,
					includeLinkedAccountsSelection,
					includeTotalHoldingsSelection);
			Row row = new Row(accountExposure.getScenarioName(),
					exposureSummaryRow);
			rows.add(row);
		}

		// The "Net Liquidating Value" sheet is passed first and "Excess Shortage" second. Both
		// table generators read the same rows list through their callbacks.
		excelExporter.exportSpreadSheet(Arrays.asList(
				new StringTableGeneratorAndName("Net Liquidating Value",
						new CallbackBasedStringTableGenerator<Row>(rows,
								nlvHeaders, nlvCallbacks)),
				new StringTableGeneratorAndName("Excess Shortage",
						new CallbackBasedStringTableGenerator<Row>(rows,
								excessShortageHeaders, excessShortageCallbacks))));
		// Disposal waits until exportSpreadSheet returns, because the table generators read values
		// through these summary rows while the export runs.
		for (Row row : rows) {
			row.getSummaryRow().dispose();
		}
	}

	/**
	 * This non-static inner class pairs a scenario name with its summary row and is the type every
	 * column callback receives. Both fields are final and set once.
	 */
	class Row {
		private final String stressTestName;
		private final ExposureSummaryRow summaryRow;

		Row(String stressTestName, ExposureSummaryRow summaryRow) {
			this.stressTestName = stressTestName;
			this.summaryRow = summaryRow;
		}

		public String getStressTestName() {
			return stressTestName;
		}

		public ExposureSummaryRow getSummaryRow() {
			return summaryRow;
		}
	}

}
