/*
 * Builds the JavaFX table for commodity rows. A custom row factory marks header rows with a style
 * class, and nine columns bind either to a row's category text and RIC or to properties of its
 * quote. The row comparators are stored in the columns' and the table's property maps under string
 * keys. The constructor ends by calling TableViewUtil.disableSorting once all columns and
 * comparators are in place.
 */
package au.com.bravitro.trademax.client.widget.tr.commodities;

import static au.com.bravitro.trademax.client.widget.tr.commodities.TRCommoditiesRow.*;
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

public class TRCommoditiesTableView extends ConfigurableTableView<TRCommoditiesRow> {
	public TRCommoditiesTableView() {
		// Pairs with the "headerRow" class that the row factory below adds, so a stylesheet can
		// style header rows inside this table.
		getStyleClass().add("tableWithHeaderRows");
		
		setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		
		// Table rows are recycled across items, so updateItem must remove "headerRow" whenever the
		// row becomes empty or shows an instrument. Without that branch, a recycled row would keep
		// its header styling.
		setRowFactory(new Callback<TableView<TRCommoditiesRow>, TableRow<TRCommoditiesRow>>() {
			@Override
			public TableRow<TRCommoditiesRow> call(TableView<TRCommoditiesRow> tableView) {
				return new TableRow<TRCommoditiesRow>() {
					@Override
					protected void updateItem(TRCommoditiesRow item, boolean empty) {
						super.updateItem(item, empty);
						
						if (!empty && item!=null && item.isHeader()) {
							StyleClassUtils.addStyleClass(this, "headerRow");
						} else {
							StyleClassUtils.removeStyleClass(this, "headerRow");
						}
					}
				};
			}
		});
		
		TableColumn<TRCommoditiesRow, String> name = new TableColumn<>("Name");
		name.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(TRCommoditiesRow value) {
				// A header row shows its category text as a fixed value, while an instrument row
				// binds to the quote's live name property so later updates appear without
				// rebuilding the cell.
				if (value.isHeader()) {
					return new SimpleStringProperty(value.getCategory().getText());
				} else {
					return value.getQuote().nameProperty();
				}
			}
		});
		name.setMinWidth(150);
		
		TableColumn<TRCommoditiesRow, String> ric = new TableColumn<>("RIC");
		ric.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(TRCommoditiesRow value) {
				// The RIC never changes for a row, so it is wrapped in a fresh property; for a
				// header the value is null and the cell is blank.
				return new SimpleStringProperty(value.getRic());
			}
		});
		ric.setMinWidth(80);
		
		TableColumn<TRCommoditiesRow, BigDecimal> last = new TableColumn<>("Last");
		last.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(TRCommoditiesRow value) {
				// Rows without a quote, such as headers, get the shared EMPTY_BD, whose value is
				// null; the High, Low, Chg and % Chg columns below follow the same rule.
				return value.getQuote()==null ? EMPTY_BD : value.getQuote().lastProperty();
			}
		});
		last.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		last.setMinWidth(50);
		
		TableColumn<TRCommoditiesRow, BigDecimal> high = new TableColumn<>("High");
		high.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(TRCommoditiesRow value) {
				return value.getQuote()==null ? EMPTY_BD : value.getQuote().highProperty();
			}
		});
		high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		high.setMinWidth(50);
		
		TableColumn<TRCommoditiesRow, BigDecimal> low = new TableColumn<>("Low");
		low.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(TRCommoditiesRow value) {
				return value.getQuote()==null ? EMPTY_BD : value.getQuote().lowProperty();
			}
		});
		low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		low.setMinWidth(50);
		
		TableColumn<TRCommoditiesRow, BigDecimal> pointsChange = new TableColumn<>("Chg");
		pointsChange.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(TRCommoditiesRow value) {
				return value.getQuote()==null ? EMPTY_BD : value.getQuote().netChangeProperty();
			}
		});
		pointsChange.setCellFactory(new Callback<TableColumn<TRCommoditiesRow, BigDecimal>, TableCell<TRCommoditiesRow, BigDecimal>>() {
			@Override
			public TableCell<TRCommoditiesRow, BigDecimal> call(TableColumn<TRCommoditiesRow, BigDecimal> column) {
				return new RGBCell<>();
			}
		});
		pointsChange.setMinWidth(40);
		
		TableColumn<TRCommoditiesRow, BigDecimal> percentageChange = new TableColumn<>("% Chg");
		percentageChange.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(TRCommoditiesRow value) {
				return value.getQuote()==null ? EMPTY_BD : value.getQuote().percentageChangeProperty();
			}
		});
		percentageChange.setCellFactory(new Callback<TableColumn<TRCommoditiesRow,BigDecimal>, TableCell<TRCommoditiesRow,BigDecimal>>() {
			@Override
			public TableCell<TRCommoditiesRow, BigDecimal> call(TableColumn<TRCommoditiesRow, BigDecimal> column) {
				return new PercentageCell<>();
			}
		});
		percentageChange.setMinWidth(50);
		
		TableColumn<TRCommoditiesRow, String> currency = new TableColumn<>("Currency");
		currency.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(TRCommoditiesRow value) {
				// Unlike the numeric columns, a quote-less row here gets a new empty property on
				// each call rather than a shared one.
				return value.getQuote()!=null ? value.getQuote().currencyProperty() : new SimpleObjectProperty<String>();
			}
		});
		currency.setMinWidth(80);
		// Currency and Lot Size are not sortable and get no column comparator below.
		currency.setSortable(false);
		
		TableColumn<TRCommoditiesRow, String> lotSize = new TableColumn<>("Lot Size");
		lotSize.setCellValueFactory(new ObservableValueFactory<TRCommoditiesRow, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(TRCommoditiesRow value) {
				return value.getQuote()!=null ? value.getQuote().lotsUnitsProperty() : new SimpleObjectProperty<String>();
			}
		});
		lotSize.setMinWidth(80);
		lotSize.setSortable(false);
		
		// Screen order differs from declaration order: Chg and % Chg come right after Last, before
		// High and Low.
		getColumns().addAll(name, ric, last, pointsChange, percentageChange, high, low, currency, lotSize);
		
		// Lifts the preferred-size cap so the table can grow to fill whatever space its parent
		// gives it.
		setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		
		// Each sortable column keeps its matching row comparator under the "ColumnComparator" key;
		// Currency and Lot Size have no entry.
		name.getProperties().put("ColumnComparator", NAME_COMPARATOR);
		ric.getProperties().put("ColumnComparator", RIC_COMPARATOR);
		last.getProperties().put("ColumnComparator", LAST_COMPARATOR);
		pointsChange.getProperties().put("ColumnComparator", NET_CHANGE_COMPARATOR);
		percentageChange.getProperties().put("ColumnComparator", PCT_CHANGE_COMPARATOR);
		high.getProperties().put("ColumnComparator", HIGH_COMPARATOR);
		low.getProperties().put("ColumnComparator", LOW_COMPARATOR);
		
		// The table itself holds two comparators: the category one under "FirstComparator" keeps
		// header grouping, and the creation-order one under "UndefinedComparator" keeps the
		// original row order.
		getProperties().put("FirstComparator", CATEGORY_COMPARATOR);
		getProperties().put("UndefinedComparator", ORDER_COMPARATOR);
		
		TableViewUtil.disableSorting(this);
	}
	
	/**
	 * A single static instance is shared by every table and column, so its value must stay null
	 * for quote-less rows to show blank cells.
	 */
	private static final SimpleObjectProperty<BigDecimal> EMPTY_BD = new SimpleObjectProperty<>();
}
