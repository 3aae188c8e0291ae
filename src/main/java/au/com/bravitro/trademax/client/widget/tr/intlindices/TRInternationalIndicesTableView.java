/*
 * Builds the JavaFX table that shows the international index rows and styles region header rows
 * apart from index rows. Each column's cell value factory returns a property of the row's quote,
 * or a region label or empty value for header rows. Cells are drawn by shared formatting cell
 * classes. Every column also stores its matching TRInternationalIndexRow comparator in its
 * properties map, and the table itself stores the region and original-order comparators.
 */
package au.com.bravitro.trademax.client.widget.tr.intlindices;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class TRInternationalIndicesTableView extends ConfigurableTableView<TRInternationalIndexRow> {

	/**
	 * One property that is never given a value, shared by every header row's numeric cells so they
	 * show a null BigDecimal instead of reading a quote.
	 */
	private static final SimpleObjectProperty<BigDecimal> EMPTY_BD = new SimpleObjectProperty<>();

	public TRInternationalIndicesTableView() {

		getStyleClass().add("tableWithHeaderRows");
		setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		// Rows are reused as the table scrolls, so the header style must be removed whenever a row
		// gets an index row or no item. Otherwise a recycled header row would keep its styling.
		setRowFactory(new Callback<TableView<TRInternationalIndexRow>, TableRow<TRInternationalIndexRow>>() {
			public TableRow<TRInternationalIndexRow> call(TableView<TRInternationalIndexRow> tableView) {
				return new TableRow<TRInternationalIndexRow>() {
					@Override
					protected void updateItem(TRInternationalIndexRow item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty && item != null && item.isHeader()) {
							StyleClassUtils.addStyleClass(this, "headerRow");
						} else {
							StyleClassUtils.removeStyleClass(this, "headerRow");
						}
					}
				};
			}
		});

		TableColumn<TRInternationalIndexRow, String> name = new TableColumn<>("Name");
		name.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, String>() {
			@Override protected ObservableValue<String> getObservableValue(TRInternationalIndexRow value) {
				// Header rows show their region text, for example "North America", in a fresh
				// constant property because there is no quote to bind to.
				if (value.isHeader()) {
					return new SimpleStringProperty(value.getRegion().getText());
				} else {
					return value.getQuote().nameProperty();
				}
			}
		});
		name.setMinWidth(80.0);

		TableColumn<TRInternationalIndexRow, String> ric = new TableColumn<>("RIC");
		ric.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, String>() {
			@Override protected ObservableValue<String> getObservableValue(TRInternationalIndexRow value) {
				// The RIC is final, so a fixed property is enough; header rows get a property
				// holding null.
				return new SimpleStringProperty(value.getRic());
			}
		});
		ric.setMinWidth(80.0);

		TableColumn<TRInternationalIndexRow, BigDecimal> last = new TableColumn<>("Last");
		last.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, BigDecimal>() {
			@Override protected ObservableValue<BigDecimal> getObservableValue(TRInternationalIndexRow value) {
				// Returns the quote's own property rather than its current value, so later changes
				// to it reach the cell through JavaFX's observable binding. Header rows have no
				// quote and fall back to EMPTY_BD.
				return (value.getQuote() == null) ? EMPTY_BD : value.getQuote().lastProperty();
			}
		});
		last.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		last.setMinWidth(50.0);

		TableColumn<TRInternationalIndexRow, BigDecimal> high = new TableColumn<>("High");
		high.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, BigDecimal>() {
			@Override protected ObservableValue<BigDecimal> getObservableValue(TRInternationalIndexRow value) {
				return (value.getQuote() == null) ? EMPTY_BD : value.getQuote().highProperty();
			}
		});
		high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		high.setMinWidth(50.0);

		TableColumn<TRInternationalIndexRow, BigDecimal> low = new TableColumn<>("Low");
		low.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, BigDecimal>() {
			@Override protected ObservableValue<BigDecimal> getObservableValue(TRInternationalIndexRow value) {
				return (value.getQuote() == null) ? EMPTY_BD : value.getQuote().lowProperty();
			}
		});
		low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		low.setMinWidth(50.0);

		TableColumn<TRInternationalIndexRow, BigDecimal> pointsChange = new TableColumn<>("Chg");
		pointsChange.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, BigDecimal>() {
			@Override protected ObservableValue<BigDecimal> getObservableValue(TRInternationalIndexRow value) {
				return (value.getQuote() == null) ? EMPTY_BD : value.getQuote().netChangeProperty();
			}
		});
		pointsChange.setCellFactory(new Callback<TableColumn<TRInternationalIndexRow, BigDecimal>, TableCell<TRInternationalIndexRow, BigDecimal>>() {
			public TableCell<TRInternationalIndexRow, BigDecimal> call(TableColumn<TRInternationalIndexRow, BigDecimal> column) {
				return new RGBCell<TRInternationalIndexRow, BigDecimal>();
			}
		});
		pointsChange.setMinWidth(40.0);

		TableColumn<TRInternationalIndexRow, BigDecimal> percentageChange = new TableColumn<>("% Chg");
		percentageChange.setCellValueFactory(new ObservableValueFactory<TRInternationalIndexRow, BigDecimal>() {
			@Override protected ObservableValue<BigDecimal> getObservableValue(TRInternationalIndexRow value) {
				return (value.getQuote() == null) ? EMPTY_BD : value.getQuote().percentageChangeProperty();
			}
		});
		percentageChange.setCellFactory(new Callback<TableColumn<TRInternationalIndexRow, BigDecimal>, TableCell<TRInternationalIndexRow, BigDecimal>>() {
			public TableCell<TRInternationalIndexRow, BigDecimal> call(TableColumn<TRInternationalIndexRow, BigDecimal> column) {
				return new PercentageCell<TRInternationalIndexRow, BigDecimal>();
			}
		});
		percentageChange.setMinWidth(50.0);

		// The array sets the on-screen column order, which differs from the order the columns are
		// built in: the two change columns come before High and Low.
		@SuppressWarnings("unchecked")
		TableColumn<TRInternationalIndexRow, ?>[] columns = new TableColumn[]{
				name, ric, last, pointsChange, percentageChange, high, low
		};
		getColumns().addAll(columns);
		setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

		// Each comparator reads the same quote field its column displays, and the key strings must
		// match what the table support code looks up.
		name.getProperties().put("ColumnComparator", TRInternationalIndexRow.NAME_COMPARATOR);
		ric.getProperties().put("ColumnComparator", TRInternationalIndexRow.RIC_COMPARATOR);
		last.getProperties().put("ColumnComparator", TRInternationalIndexRow.LAST_COMPARATOR);
		pointsChange.getProperties().put("ColumnComparator", TRInternationalIndexRow.NET_CHANGE_COMPARATOR);
		percentageChange.getProperties().put("ColumnComparator", TRInternationalIndexRow.PCT_CHANGE_COMPARATOR);
		high.getProperties().put("ColumnComparator", TRInternationalIndexRow.HIGH_COMPARATOR);
		low.getProperties().put("ColumnComparator", TRInternationalIndexRow.LOW_COMPARATOR);
		// REGION_COMPARATOR groups rows by region with each header first, and ORDER_COMPARATOR
		// restores the widget's fixed list position. Both are stored on the table itself rather
		// than on a column.
		getProperties().put("FirstComparator", TRInternationalIndexRow.REGION_COMPARATOR);
		getProperties().put("UndefinedComparator", TRInternationalIndexRow.ORDER_COMPARATOR);

		// Called only after every comparator is registered; the widget still orders rows itself
		// through TableViewUtil.sort.
		TableViewUtil.disableSorting(this);
	}
}
