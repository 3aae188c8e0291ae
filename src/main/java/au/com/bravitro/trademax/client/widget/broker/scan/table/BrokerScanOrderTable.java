/*
 * Shows a broker scan's order details as a table with one column per order field, each cell bound
 * to the row proxy's live property and drawn by a formatting cell factory where one is set. The
 * constructor binds the UI first, then wires the columns, the default sort and the column
 * reordering setting. It then starts tracking the units column header, so its horizontal position
 * and width are kept in two properties that callers can bind to. Row click handling is added later
 * by installing a row factory. The scan result is only stored and handed back; rows do not come
 * from it here.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.table;

import au.com.bravitro.trademax.client.domain.broker.BrokerOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class BrokerScanOrderTable extends MyTableView<BrokerOrderDetailProxy> {

	@FXML
	TableColumn<BrokerOrderDetailProxy, String> adviserColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, Integer> accountNoColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, String> accountNameColumn;

	@FXML
    TableColumn<BrokerOrderDetailProxy, String> securityCodeColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, String> exchangeColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, String> buySellColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, Integer> orderNoColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, Integer> unitsColumn;

	@FXML
    TableColumn<BrokerOrderDetailProxy, BigDecimal> netValueColumn;

	@FXML
    TableColumn<BrokerOrderDetailProxy, BigDecimal> brokerageColumn;

	@FXML
	TableColumn<BrokerOrderDetailProxy, Date> orderDateColumn;

	private BrokerScanResultProxy result;

	/**
	 * Starts at 0.0 and changes only when the units header bounds change; it holds the header's
	 * left edge in this table's local coordinates.
	 */
	private Property<Double> totalUnitsX =
			new SimpleObjectProperty<Double>(0.0);

	private Property<Double> totalUnitsWidth =
			new SimpleObjectProperty<Double>(0.0);

	public BrokerScanOrderTable() {
		// The @FXML column fields are used right after this call, so they must be set by then, or
		// configureTable throws a NullPointerException.
		FXBinder.bindRootUi(this);

		configureTable();
		configureSort();
		disableColumnReordering();

        addColumnHeaderBoundsListener(unitsColumn, new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
                // The new bounds are passed through sceneToLocal, so they are treated as scene
                // coordinates. For example, a header whose scene minX is 420 in a table whose
                // scene origin is at x 100 gives totalUnitsX 320.
                totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
                totalUnitsWidth.setValue(newBounds.getWidth());
            }
        });
	}

    /**
     * Callers can bind to this to line a node up with the units column's left edge.
     */
    public Property<Double> totalUnitsXProperty() {
        return totalUnitsX;
    }

    public Property<Double> totalUnitsWidthProperty() {
        return totalUnitsWidth;
    }

	/**
	 * A null handler clears the row factory, so the table goes back to its default rows with no
	 * click handling.
	 */
	public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler) {
		if (handler == null) {
			setRowFactory(null);
		}
		else {
			setRowFactory(new Callback<TableView<BrokerOrderDetailProxy>, TableRow<BrokerOrderDetailProxy>>(){
	            @Override
	            public TableRow<BrokerOrderDetailProxy> call(
	                    TableView<BrokerOrderDetailProxy> tableView) {
	                // Every row made by this factory shares the same handler, so the handler has
	                // to work out which row was clicked from the event itself.
	                final TableRow<BrokerOrderDetailProxy> tableRow = new TableRow<>();
	                tableRow.setOnMouseClicked(handler);
	                return tableRow;
	            }
	        });
		}
	}

    private void configureSort() {
		// setAll makes the order date the only sort column, removing any earlier sort columns;
		// with the descending type, the newest orders come first.
		getSortOrder().setAll(orderDateColumn);
		orderDateColumn.setSortType(TableColumn.SortType.DESCENDING);
	}

	@SuppressWarnings("unchecked")
	private void configureTable() {
        // Each value factory returns the proxy's own property, not a copy of its value, so a cell
        // updates when the proxy field changes.
        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderDetailProxy value) {
                return value.secCodeProperty();
            }
        });

        adviserColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderDetailProxy value) {
                return value.adviserCodeProperty();
            }
        });


		// Integer columns use IntegerCellValueFactory because the proxy exposes these fields as
		// ObservableIntegerValue, not as an ObservableValue of Integer.
		accountNoColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderDetailProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderDetailProxy value) {
                return value.accountNoProperty();
            }
        });

		accountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderDetailProxy value) {
                return value.accountNameProperty();
            }
        });

		exchangeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderDetailProxy value) {
                return value.exchCodeProperty();
            }
        });

		buySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderDetailProxy value) {
                return value.buySellDescrProperty();
            }
        });

		orderNoColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderDetailProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderDetailProxy value) {
                return value.orderNoProperty();
            }
        });

		unitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderDetailProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderDetailProxy value) {
                return value.unitsProperty();
            }
        });

		// The net value column shows the proxy's consideration field.
		netValueColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderDetailProxy value) {
                return value.considerationProperty();
            }
        });

		brokerageColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderDetailProxy value) {
                return value.brokerageProperty();
            }
        });

		orderDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderDetailProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerOrderDetailProxy value) {
                return value.orderDateProperty();
            }
        });

		// Value factories choose what each cell holds, and the cell factories below choose how it
		// is drawn. Columns given no cell factory here use the default cells.
		orderDateColumn.setCellFactory(new DateCellFactory("dd/MM/yyyy"));
		unitsColumn.setCellFactory(new IntegerCellFactory());
		buySellColumn.setCellFactory(new BuySellCellFactory());
		// getCurrencyInstance follows the JVM default locale, so the currency symbol and
		// separators follow the machine's settings. Each money column gets its own formatter.
		netValueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		brokerageColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
	}

	public BrokerScanResultProxy getResult() {
		return result;
	}

	/**
	 * Only stores the result; it does not change the rows or refresh the table.
	 */
	public void setResult(BrokerScanResultProxy result) {
		this.result = result;
	}
}
