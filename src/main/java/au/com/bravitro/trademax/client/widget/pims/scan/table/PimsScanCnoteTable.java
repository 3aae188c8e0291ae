/*
 * Lists contract-note scan rows, with each column reading one property of the row proxy. The
 * contract type column uses a buy/sell cell factory and the nett and brokerage columns use
 * BigDecimal cell factories. The constructor binds the FXML, wires the columns and locks column
 * order. It then follows the contract units column header, publishing that header's local x
 * position and width as properties that other layout can bind to. A mouse-click handler can be
 * attached to every row through a row factory, and the scan the rows belong to is held for
 * callers.
 */
package au.com.bravitro.trademax.client.widget.pims.scan.table;

import au.com.bravitro.trademax.client.domain.pims.PimsScanCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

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

public class PimsScanCnoteTable extends MyTableView<PimsScanCnoteProxy> {


	@FXML
	private TableColumn<PimsScanCnoteProxy, String> accountCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> optionAccountCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> designationColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> branchCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> advisorCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, Long> contractNumberColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> marketCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> securityCodeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> contractTypeColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, Integer> contractUnitsColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, BigDecimal> nettColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, BigDecimal> brokerageColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> surnameColumn;
	@FXML
	private TableColumn<PimsScanCnoteProxy, String> givenNamesColumn;
	/**
	 * Held only for callers through the getter and setter; nothing in this class reads it.
	 */
	private PimsScanProxy<PimsScanCnoteProxy> pimsScan;
	/**
	 * Left edge of the contract units column header in this table's local coordinates. It stays 0
	 * until the header bounds listener first fires.
	 */
	private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0);
	/**
	 * Width of the same header, copied from the reported bounds without conversion.
	 */
	private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0);

	public PimsScanCnoteTable() {
		// configureTable and the header listener dereference the @FXML column fields, so the FXML
		// binding has to come first.
		FXBinder.bindRootUi(this);
		configureTable();
		disableColumnReordering();
		// The new bounds are treated as scene coordinates and only the x position is converted to
		// local. For example, a header starting at scene x 300 in a table placed at scene x 100
		// gives totalUnitsX 200.
		addColumnHeaderBoundsListener(contractUnitsColumn, new ChangeListener<Bounds>() {
			
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds oldBounds, Bounds newBounds) {
		        totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
		        totalUnitsWidth.setValue(newBounds.getWidth());
			}
		});
	}	
	
	/**
	 * Returns the live property rather than its value, so a binding keeps following later header
	 * moves and resizes.
	 */
	public DoubleProperty totalUnitsXProperty(){
		return totalUnitsX;
	}

	public DoubleProperty totalUnitsWidthProperty(){
		return totalUnitsWidth;
	}

    /**
     * Passing null restores the table's default rows. Otherwise every row built by the factory
     * shares the one handler. The event's source is the clicked TableRow, so the handler can read
     * that row's item.
     */
    public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler){
    	if (handler == null)
    		setRowFactory(null);
    	else
	        setRowFactory(new Callback<TableView<PimsScanCnoteProxy>, TableRow<PimsScanCnoteProxy>>() {
	            @Override
	            public TableRow<PimsScanCnoteProxy> call(TableView<PimsScanCnoteProxy> tableView) {
	                // Rows are reused for different items as the table scrolls, so the shared
	                // handler has to read the row's item at click time rather than one captured
	                // earlier.
	                final TableRow<PimsScanCnoteProxy> tableRow = new TableRow<PimsScanCnoteProxy>();
	                tableRow.setOnMouseClicked(handler);
	                return tableRow;
	            }
	        });
    }

	/**
	 * Each column maps to exactly one property of the row proxy through ObservableValueFactory's
	 * getObservableValue hook. The given names column reads givenNameProperty.
	 */
	private void configureTable() {
		accountCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.accountCodeProperty();
			}
		});
		optionAccountCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.optionAccountCodeProperty();
			}
		});
		designationColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.designationProperty();
			}
		});
		branchCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.branchCodeProperty();
			}
		});
		advisorCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.advisorCodeProperty();
			}
		});
		contractNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, Long>() {
			@Override
			protected ObservableValue<Long> getObservableValue(PimsScanCnoteProxy value) {
				return value.contractNumberProperty();
			}
		});
		marketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.marketCodeProperty();
			}
		});
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.securityCodeProperty();
			}
		});
		contractTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.contractTypeProperty();
			}
		});
		// Contract type values are rendered through the buy/sell cell factory instead of as plain
		// text.
		contractTypeColumn.setCellFactory(new BuySellCellFactory<PimsScanCnoteProxy>());
		contractUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(PimsScanCnoteProxy value) {
				return value.contractUnitsProperty();
			}
		});
		nettColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsScanCnoteProxy value) {
				return value.nettProperty();
			}
		});
		// Nett and brokerage each get their own BigDecimalCellFactory instance for rendering their
		// amounts.
		nettColumn.setCellFactory(new BigDecimalCellFactory<PimsScanCnoteProxy>());
		brokerageColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsScanCnoteProxy value) {
				return value.brokerageProperty();
			}
		});
		brokerageColumn.setCellFactory(new BigDecimalCellFactory<PimsScanCnoteProxy>());
		surnameColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.surnameProperty();
			}
		});
		givenNamesColumn.setCellValueFactory(new ObservableValueFactory<PimsScanCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsScanCnoteProxy value) {
				return value.givenNameProperty();
			}
		});
	}

	/**
	 * Only stores the scan; the rows shown in the table are not changed here.
	 */
	public void setPimsScan(PimsScanProxy<PimsScanCnoteProxy> pimsScan) {
		this.pimsScan = pimsScan;
	}

	public PimsScanProxy<PimsScanCnoteProxy> getPimsScan() {
		return pimsScan;
	}
	
}
