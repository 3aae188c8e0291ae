/*
 * Lists holding scan rows, with each column bound to one property of the row proxy. The
 * constructor binds the FXML, wires the columns and locks column order. It then attaches listeners
 * to two column headers, units and chessRegUnits, so their local x positions and widths are
 * published as properties for other layout to line up with. A mouse-click handler can be given to
 * every row through a row factory, and the scan these rows came from is kept for callers.
 */
package au.com.bravitro.trademax.client.widget.pims.scan.table;

import au.com.bravitro.trademax.client.domain.pims.PimsScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class PimsScanHoldingTable extends MyTableView<PimsScanHoldingProxy> {

	@FXML
	private TableColumn<PimsScanHoldingProxy, String> accountCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> optionAccountCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> designationColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> branchCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> advisorCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> marketCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> securityCodeColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, Integer> unitsColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, Integer> chessRegUnitsColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> surnameColumn;
	@FXML
	private TableColumn<PimsScanHoldingProxy, String> givenNamesColumn;
	/**
	 * Kept only for callers through the getter and setter; no method here reads it.
	 */
	private PimsScanProxy<PimsScanHoldingProxy> pimsScan;
	/**
	 * Position and width pairs for the units and chessRegUnits headers. Each starts at 0 and is
	 * updated only when that header's bounds listener fires.
	 */
	private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0);
	private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0);
	private DoubleProperty registeredUnitsX = new SimpleDoubleProperty(0);
	private DoubleProperty registeredUnitsWidth = new SimpleDoubleProperty(0);

	public PimsScanHoldingTable() {
		// The column fields must be populated by the binding before configureTable and the two
		// listeners use them.
		FXBinder.bindRootUi(this);
		configureTable();
		disableColumnReordering();
		// Only x goes through sceneToLocal, while the width is copied as reported. For example, a
		// units header at scene x 420 in a table at scene x 20 gives totalUnitsX 400.
		addColumnHeaderBoundsListener(unitsColumn, new ChangeListener<Bounds>() {
			
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds newBounds) {
		        totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
		        totalUnitsWidth.setValue(newBounds.getWidth());
			}
		});
		// The same conversion, applied to the chessRegUnits header, updates the registered pair
		// independently of the units pair.
		addColumnHeaderBoundsListener(chessRegUnitsColumn, new ChangeListener<Bounds>() {
			
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds newBounds) {
		        registeredUnitsX.setValue(sceneToLocal(newBounds).getMinX());
		        registeredUnitsWidth.setValue(newBounds.getWidth());
			}
		});
	}
	
	public DoubleProperty totalUnitsXProperty() {
		return totalUnitsX;
	}

	public DoubleProperty totalUnitsWidthProperty() {
		return totalUnitsWidth;
	}

	/**
	 * Both getters hand out the live property, so anything bound to it follows later header
	 * changes.
	 */
	public DoubleProperty registeredUnitsXProperty() {
		return registeredUnitsX;
	}

	public DoubleProperty registeredUnitsWidthProperty() {
		return registeredUnitsWidth;
	}

    /**
     * A null handler resets the table to its default rows. Any other handler is attached to every
     * row the factory builds, and the clicked TableRow is the event source.
     */
    public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler){
    	if (handler == null)
    		setRowFactory(null);
    	else
	        setRowFactory(new Callback<TableView<PimsScanHoldingProxy>, TableRow<PimsScanHoldingProxy>>() {
	            @Override
	            public TableRow<PimsScanHoldingProxy> call(TableView<PimsScanHoldingProxy> tableView) {
	                // Rows are recycled across items, so the handler should look up the row's
	                // current item when the click happens.
	                final TableRow<PimsScanHoldingProxy> tableRow = new TableRow<PimsScanHoldingProxy>();
	                tableRow.setOnMouseClicked(handler);
	                return tableRow;
	            }
	        });
    }

	/**
	 * Each column reads one row-proxy property. The units and chessRegUnits columns stay Integer
	 * values with no custom cell factory.
	 */
	private void configureTable() {
		accountCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.accountCodeProperty();
			}
		});
		optionAccountCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.optionAccountCodeProperty();
			}
		});
		designationColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.designationProperty();
			}
		});
		branchCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.branchCodeProperty();
			}
		});
		advisorCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.advisorCodeProperty();
			}
		});
		marketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.marketCodeProperty();
			}
		});
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.securityCodeProperty();
			}
		});
		unitsColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(PimsScanHoldingProxy value) {
				return value.unitsProperty();
			}
		});
		chessRegUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(PimsScanHoldingProxy value) {
				return value.chessRegUnitsProperty();
			}
		});
		surnameColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.surnameProperty();
			}
		});
		givenNamesColumn.setCellValueFactory(new ObservableValueFactory<PimsScanHoldingProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanHoldingProxy value) {
				return value.givenNameProperty();
			}
		});
	}

	public PimsScanProxy<PimsScanHoldingProxy> getPimsScan() {
		return pimsScan;
	}

	/**
	 * Only records the scan reference; it does not change the table's items.
	 */
	public void setPimsScan(PimsScanProxy<PimsScanHoldingProxy> pimsScan) {
		this.pimsScan = pimsScan;
	}
}
