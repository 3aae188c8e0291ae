/*
 * Builds the JavaFX table of contract notes. Each column reads one property of a
 * SummitContractNoteProxy, and date and amount columns format that value through a cell factory.
 * The constructor binds the FXML layout to this instance, then wires every column, then sets the
 * default sort so the newest contract dates come first. A row factory adds the sell-row style
 * class to rows whose side is "S" and removes it from all other rows.
 */
package au.com.bravitro.trademax.client.summit.contract;

import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.OptionTypeTableCell;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class SummitContractNotesTable extends MyTableView<SummitContractNoteProxy> {
	
	/**
	 * The row factory toggles this style class on each row; a row carries it only while its note's
	 * side equals "S".
	 */
	public static final String SELL_ROW_STYLE = "sellRow";
	
	/**
	 * FXML injection through FXBinder fills these columns, and they stay null until bindRootUi
	 * runs. Each field name must match an fx:id in the bound layout.
	 */
	@FXML private TableColumn<SummitContractNoteProxy, String> id;
	@FXML private TableColumn<SummitContractNoteProxy, String> exchange;
	@FXML private TableColumn<SummitContractNoteProxy, String> security;
	@FXML private TableColumn<SummitContractNoteProxy, Date> expiry;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> strike;
	@FXML private TableColumn<SummitContractNoteProxy, OptionTypeProxy> optionType;
	@FXML private TableColumn<SummitContractNoteProxy, String> side;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> price;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> quantity;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> value;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> settleValue;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> brokerage;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> gst;
	@FXML private TableColumn<SummitContractNoteProxy, BigDecimal> fees;
	@FXML private TableColumn<SummitContractNoteProxy, String> status;
	@FXML private TableColumn<SummitContractNoteProxy, Date> contractDate;


	public SummitContractNotesTable() {
		// Binding must come first because configureColumns and configureSort dereference the @FXML
		// columns; reversing the order would hit null fields.
		FXBinder.bindRootUi(this);
		
		configureColumns();
		
		configureSort();
	}

	private void configureSort() {
		// setAll replaces any sort order set by the layout, so contract date is the only sort key.
		// With the descending type below, the newest notes appear first.
		getSortOrder().setAll(contractDate);
		contractDate.setSortType(TableColumn.SortType.DESCENDING);
	}

	private void configureColumns() {
		// set row styling
		setRowFactory(new Callback<TableView<SummitContractNoteProxy>, TableRow<SummitContractNoteProxy>>() {
			@Override
			public TableRow<SummitContractNoteProxy> call(TableView<SummitContractNoteProxy> param) {
				return new TableRow<SummitContractNoteProxy>() {
					@Override
					protected void updateItem(SummitContractNoteProxy item, boolean empty) {
						super.updateItem(item, empty);
						// Empty and null items are tested first so getSide is never called on a
						// missing note, and "S".equals also copes with a null side.
						if (!empty && item != null && "S".equals(item.getSide())) {
							StyleClassUtils.addStyleClass(this, SELL_ROW_STYLE);
						} else {
							// The table recycles rows as it scrolls, so the style must be removed
							// as well as added. Without this branch, a reused row that once showed
							// a sell note would keep the style for another note or an empty slot.
							StyleClassUtils.removeStyleClass(this, SELL_ROW_STYLE);
						}
					};
				};
			}
		});

		id.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitContractNoteProxy value) {
				// Joins the id and accrual number with a dash into a fresh property; for example,
				// id 1234 and accrual 2 give "1234-2". Being a new property, it is a snapshot, so
				// later changes to either field do not refresh the cell.
				return new SimpleStringProperty(value.getId() + "-" + value.getAccrualNo());
			}
		});

		exchange.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitContractNoteProxy value) {
				// The other columns return the proxy's own properties, so a change made through
				// those properties shows up in the cell.
				return value.exchangeCodeProperty();
			}
		});

		security.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitContractNoteProxy value) {
				return value.securityCodeProperty();
			}
		});
		
		expiry.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(SummitContractNoteProxy value) {
				return value.expiryDateProperty();
			}
		});
		// Expiry uses a compact day, short month and two-digit year pattern, while contract date
		// below uses the full numeric day/month/year pattern.
		expiry.setCellFactory(new DateCellFactory("ddMMMyy"));

		strike.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.exercisePriceProperty();
			}
		});
		// Strike always keeps two decimals with grouping; for example, 1234.5 shows as 1,234.50.
		strike.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#,##0.00")));
		
		optionType.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, OptionTypeProxy>() {
			@Override
			protected ObservableValue<OptionTypeProxy> getObservableValue(SummitContractNoteProxy value) {
				return value.optionTypeProperty();
			}
		});
		// Option type uses the shared OptionTypeTableCell instead of default text. Each call
		// returns a new cell because JavaFX places every cell it gets from a factory in its own
		// slot.
		optionType.setCellFactory(new Callback<TableColumn<SummitContractNoteProxy,OptionTypeProxy>, TableCell<SummitContractNoteProxy,OptionTypeProxy>>() {
			@Override
			public TableCell<SummitContractNoteProxy, OptionTypeProxy> call(
					TableColumn<SummitContractNoteProxy, OptionTypeProxy> param) {
				return new OptionTypeTableCell<SummitContractNoteProxy>();
			}
		});
		
		side.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitContractNoteProxy value) {
				// Side is shown as raw text. The sell-row styling reads the same value, but it is
				// applied when a row updates, not through this column.
				return value.sideProperty();
			}
		});
		
		price.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.priceProperty();
			}
		});
		// Price shows two to four decimals, because the optional # digits appear only when they
		// are non-zero; for example, 1234.5 shows as $1,234.50 and 0.12346 as $0.1235.
		price.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00##")));

		quantity.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.quantityProperty();
			}
		});
		// Quantity passes its pattern as a string. Read as a DecimalFormat pattern, it groups
		// thousands and shows no decimals, so 15000 appears as 15,000.
		quantity.setCellFactory(new BigDecimalCellFactory("#,##0"));

		value.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.valueProperty();
			}
		});
		// Value, settle value, brokerage, GST and fees all use a two-decimal currency pattern; for
		// example, 1234.567 shows as $1,234.57.
		value.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

		settleValue.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.settleValueProperty();
			}
		});
		settleValue.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));
		
		brokerage.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.brokerageProperty();
			}
		});
		brokerage.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

		gst.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.gstProperty();
			}
		});
		gst.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

		fees.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitContractNoteProxy value) {
				return value.feesProperty();
			}
		});
		fees.setCellFactory(new BigDecimalCellFactory("$#,##0.00"));

		status.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitContractNoteProxy value) {
				// Status has no cell factory, so the default cell shows the string as it is.
				return value.statusProperty();
			}
		});

		contractDate.setCellValueFactory(new ObservableValueFactory<SummitContractNoteProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(SummitContractNoteProxy value) {
				// Contract date is also the sort column chosen in configureSort, so sorting
				// compares the Date values, not the formatted text.
				return value.contractDateProperty();
			}
		});
		contractDate.setCellFactory(new DateCellFactory("dd/MM/yyyy"));
	}

}
