/*
 * Lists security holdings in a table sorted by security code, one row per holding. The constructor
 * binds the columns to holding properties and sets formatters and the sort. It then tracks the
 * headers of the three unit columns (total, registered, available), publishing each one's left
 * edge and width as double properties for other nodes to bind to. setScanResult replaces the rows
 * wholesale, and setTableRowOnMouseClicked shares one click handler across all rows.
 */
package au.com.bravitro.trademax.client.summit.scan.table;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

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

public class SummitScanHoldingsTable extends MyTableView<SummitScanHoldingProxy> {
    @FXML
    private TableColumn<SummitScanHoldingProxy, String> accountId;
    @FXML
    private TableColumn<SummitScanHoldingProxy, String> accountName;
    @FXML
    private TableColumn<SummitScanHoldingProxy, BigDecimal> totalUnits;
    @FXML
    private TableColumn<SummitScanHoldingProxy, BigDecimal> registeredUnits;
    @FXML
    private TableColumn<SummitScanHoldingProxy, String> securityCode;
    @FXML
    private TableColumn<SummitScanHoldingProxy, String> exchangeCode;
    @FXML
    private TableColumn<SummitScanHoldingProxy, BigDecimal> availableUnits;
    @FXML
    private TableColumn<SummitScanHoldingProxy, BigDecimal> averagePrice;

    /**
     * Kept only for getScanResult; the rows are taken from its results once, at set time.
     */
    private SummitScanResultProxy<SummitScanHoldingProxy> scanResult;

    /**
     * Three x and width pairs, one per tracked unit column, in this table's coordinates. Each pair
     * stays 0 until its header's bounds first change.
     */
    private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0.0);
    private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0.0);
    private DoubleProperty registeredUnitsX = new SimpleDoubleProperty(0.0);
    private DoubleProperty registeredUnitsWidth = new SimpleDoubleProperty(0.0);
    private DoubleProperty availableUnitsX = new SimpleDoubleProperty(0.0);
    private DoubleProperty availableUnitsWidth = new SimpleDoubleProperty(0.0);

    public SummitScanHoldingsTable() {
        // configureColumns and configureSort use the @FXML columns, so this binding has to run
        // before them.
        FXBinder.bindRootUi(this);

        configureColumns();
        configureSort();

        // Each listener treats the header bounds as scene coordinates, converts them into the
        // table's own space, and stores the left edge and width in its column's pair. The three
        // listeners differ only in the column watched and the properties written.
        addColumnHeaderBoundsListener(totalUnits, new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
                totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
                totalUnitsWidth.setValue(newBounds.getWidth());
            }
        });

        addColumnHeaderBoundsListener(registeredUnits, new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
                registeredUnitsX.setValue(sceneToLocal(newBounds).getMinX());
                registeredUnitsWidth.setValue(newBounds.getWidth());
            }
        });

        addColumnHeaderBoundsListener(availableUnits, new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
                availableUnitsX.setValue(sceneToLocal(newBounds).getMinX());
                availableUnitsWidth.setValue(newBounds.getWidth());
            }
        });
    }

    public void setScanResult(SummitScanResultProxy<SummitScanHoldingProxy> scanResult) {
        this.scanResult = scanResult;
        // Clearing before adding means a null result leaves an empty table rather than the
        // previous rows.
        getItems().clear();
        if (scanResult != null) {
            getItems().addAll(scanResult.getResults());
        }
    }

    public SummitScanResultProxy<SummitScanHoldingProxy> getScanResult() {
        return scanResult;
    }

    public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler) {
        if (handler == null) {
            // Null puts back the default row factory, so rows made afterwards carry no handler.
            setRowFactory(null);
        } else {
            setRowFactory(new Callback<TableView<SummitScanHoldingProxy>, TableRow<SummitScanHoldingProxy>>() {
                @Override
                public TableRow<SummitScanHoldingProxy> call(TableView<SummitScanHoldingProxy> tableView) {
                    // Every row, even an empty one, shares the same handler, which must fetch the
                    // clicked row's item itself and allow for null.
                    TableRow<SummitScanHoldingProxy> tableRow = new TableRow<SummitScanHoldingProxy>();
                    tableRow.setOnMouseClicked(handler);
                    return tableRow;
                }
            });
        }
    }

    /**
     * These getters hand out the live properties, so a binding follows the column as its header
     * moves or resizes.
     */
    public DoubleProperty totalUnitsXProperty() {
        return totalUnitsX;
    }

    public DoubleProperty totalUnitsWidthProperty() {
        return totalUnitsWidth;
    }

    public DoubleProperty registeredUnitsXProperty() {
        return registeredUnitsX;
    }

    public DoubleProperty registeredUnitsWidthProperty() {
        return registeredUnitsWidth;
    }

    public DoubleProperty availableUnitsXProperty() {
        return availableUnitsX;
    }

    public DoubleProperty availableUnitsWidthProperty() {
        return availableUnitsWidth;
    }

    private void configureSort() {
        // Only the security code column sorts, in the column's default ascending order, since no
        // sort type is set here.
        getSortOrder().setAll(securityCode);
    }

    private void configureColumns() {
        accountId.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanHoldingProxy value) {
                // A fresh property is built from the account number, so the cell does not follow
                // later id changes, and a missing id gives the cell no value.
                AccountIdProxy accountId = value.getAccountId();
                return accountId != null ? new SimpleStringProperty(accountId.getAccountNumber()) : null;
            }
        });

        accountName.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanHoldingProxy value) {
                return value.accountNameProperty();
            }
        });
        accountName.setCellFactory(new StringCellFactory());

        totalUnits.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanHoldingProxy value) {
                return value.totalUnitsProperty();
            }
        });
        // The three unit columns use the factory's no-argument form, unlike average price, which
        // uses the shared dollar format.
        totalUnits.setCellFactory(new BigDecimalCellFactory());

        registeredUnits.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanHoldingProxy value) {
                return value.registeredUnitsProperty();
            }
        });
        registeredUnits.setCellFactory(new BigDecimalCellFactory());

        securityCode.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanHoldingProxy value) {
                return value.securityCodeProperty();
            }
        });

        exchangeCode.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitScanHoldingProxy value) {
                return value.exchangeCodeProperty();
            }
        });

        availableUnits.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanHoldingProxy value) {
                return value.availableUnitsProperty();
            }
        });
        availableUnits.setCellFactory(new BigDecimalCellFactory());

        averagePrice.setCellValueFactory(new ObservableValueFactory<SummitScanHoldingProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(SummitScanHoldingProxy value) {
                return value.averagePriceProperty();
            }
        });
        averagePrice.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
    }
}
