/*
 * Lists contract notes in a sortable table, one row per note, with the newest contract date first.
 * The constructor wires each column to a property of the note, attaches formatters and sets the
 * sort. It then starts tracking the quantity column header, so that column's horizontal position
 * and width are published through two double properties that other nodes can bind to.
 * setScanResult swaps the whole row set in one step, and setTableRowOnMouseClicked installs or
 * removes a shared click handler on every row.
 */
package au.com.bravitro.trademax.client.summit.scan.table;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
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

public class SummitScanContractNotesTable extends MyTableView<SummitScanContractNoteProxy> {
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> accountId;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> accountName;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, Integer> id;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> exchange;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> security;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> side;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> price;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> quantity;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> value;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> settleValue;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> brokerage;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, BigDecimal> gst;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, String> status;
    @FXML
    private TableColumn<SummitScanContractNoteProxy, Date> contractDate;

    /**
     * Last result passed to setScanResult, returned as-is by getScanResult. The rows are taken
     * from its results once, at set time, so later changes to that list do not reach the table.
     */
    private SummitScanResultProxy<SummitScanContractNoteProxy> scanResult;

    /**
     * Left edge of the quantity column header in this table's coordinates, and its width. Both
     * stay 0 until the header's bounds first change.
     */
    private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0.0);
    private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0.0);

    public SummitScanContractNotesTable() {
        // configureColumns and configureSort dereference the @FXML columns, so this call has to
        // come first.
        FXBinder.bindRootUi(this);

        configureColumns();
        configureSort();

        // The listener reads the new bounds as scene coordinates and converts them into this
        // table's space, so X is measured from the table's own left edge. Only the minimum X and
        // the width are kept.
        addColumnHeaderBoundsListener(quantity, new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
                totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
                totalUnitsWidth.setValue(newBounds.getWidth());
            }
        });
    }

    /**
     * These getters hand out the live properties, so a binding to them follows the column as its
     * header moves or resizes.
     */
    public DoubleProperty totalUnitsXProperty() {
        return totalUnitsX;
    }

    public DoubleProperty totalUnitsWidthProperty() {
        return totalUnitsWidth;
    }

    public void setScanResult(SummitScanResultProxy<SummitScanContractNoteProxy> scanResult) {
        this.scanResult = scanResult;
        // Clearing first means a null result empties the table instead of leaving the previous
        // rows behind.
        getItems().clear();
        if (scanResult != null) {
            getItems().addAll(scanResult.getResults());
        }
    }

    public SummitScanResultProxy<SummitScanContractNoteProxy> getScanResult() {
        return scanResult;
    }

    public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler) {
        // Passing null restores the table's default row factory, so rows created after that carry
        // no handler.
        if (handler == null) {
            setRowFactory(null);
        } else {
            setRowFactory(new Callback<TableView<SummitScanContractNoteProxy>, TableRow<SummitScanContractNoteProxy>>() {
                @Override
                public TableRow<SummitScanContractNoteProxy> call(TableView<SummitScanContractNoteProxy> tableView) {
                    // Every row gets the same handler instance, including rows that currently hold
                    // no note. The handler must therefore read the clicked row's item itself and
                    // may find it null.
                    TableRow<SummitScanContractNoteProxy> tableRow = new TableRow<SummitScanContractNoteProxy>();
                    tableRow.setOnMouseClicked(handler);
                    return tableRow;
                }
            });
        }
    }

    private void configureSort() {
        // Sorting uses the contract date alone; setting the type to descending puts the newest
        // notes at the top.
        getSortOrder().setAll(contractDate);
        contractDate.setSortType(TableColumn.SortType.DESCENDING);
    }

    private void configureColumns() {
        accountId.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                // The account id is not observable, so a fresh string property is built from its
                // number. It will not follow later changes to the id, and a missing id leaves the
                // cell with no value.
                AccountIdProxy accountId = value.getAccountId();
                return accountId != null ? new SimpleStringProperty(accountId.getAccountNumber()) : null;
            }
        });

        id.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(SummitScanContractNoteProxy value) {
                return value.idProperty();
            }
        });

        exchange.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                return value.exchangeCodeProperty();
            }
        });

        security.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                return value.securityCodeProperty();
            }
        });

        side.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                return value.sideProperty();
            }
        });
        // The raw Callback cast removes the compile-time type check between this factory and the
        // column's generic types.
        side.setCellFactory((Callback) new BuySellCellFactory());


        price.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.priceProperty();
            }
        });
        // Money columns share the pattern $#,##0.00, so 1234.5 shows as $1,234.50; each column
        // gets its own DecimalFormat instance.
        price.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

        quantity.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.quantityProperty();
            }
        });
        // Quantity gets a pattern string instead of a DecimalFormat. Read as a DecimalFormat
        // pattern, #,##0 groups thousands and drops decimals, so 1500.4 shows as 1,500.
        quantity.setCellFactory(new BigDecimalCellFactory("#,##0"));

        value.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.valueProperty();
            }
        });
        value.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

        settleValue.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.settleValueProperty();
            }
        });
        settleValue.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));
        brokerage.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.brokerageProperty();
            }
        });
        brokerage.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

        gst.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanContractNoteProxy value) {
                return value.gstProperty();
            }
        });
        gst.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("$#,##0.00")));

        status.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                return value.statusProperty();
            }
        });

        contractDate.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(SummitScanContractNoteProxy value) {
                return value.contractDateProperty();
            }
        });
        // Dates show as a two-digit day, a two-digit month and a four-digit year, separated by
        // slashes.
        contractDate.setCellFactory((Callback) new DateCellFactory("dd/MM/yyyy"));

        accountName.setCellValueFactory(new ObservableValueFactory<SummitScanContractNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanContractNoteProxy value) {
                return value.accountNameProperty();
            }
        });
        accountName.setCellFactory(new StringCellFactory());
    }
}
