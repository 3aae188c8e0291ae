/*
 * Sets up a read-only table of allocation rows in which each column is bound to one property of
 * the row object, mostly through ObservableValueFactory subclasses, with custom cells for account,
 * brokerage type, averaged price and advice-overridden. Callers must construct the view and then
 * call init with a BrokerageScaleHelper before the table is used. initColumns dereferences every
 * @FXML column, so FXBinder.bindRootUi in the constructor has to have injected them by then. Only
 * the brokerage type and averaged price columns are marked editable, and every column has sorting
 * turned off.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class AllocationsTableView extends MyTableView<AllocationAndLegBrokerage> {
    @FXML
    private TableColumn<AllocationAndLegBrokerage, AccountProxy> accountColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, String> securityCodeColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> brokerageTypeColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, BigDecimal> brokerageEstimateColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> averagedPriceColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, BigDecimal> unitsColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, String> placerColumn;
    @FXML
    private TableColumn<AllocationAndLegBrokerage, Boolean> adviceOverriddenColumn;
    
    /**
     * Set by init and read each time a brokerage cell is created, so it must be assigned before
     * the table builds any rows.
     */
    private BrokerageScaleHelper brokerageScaleHelper;

    public AllocationsTableView() {
        FXBinder.bindRootUi(this);
        
        getStyleClass().add("order-table");
        // This policy only holds until init runs, because init replaces it with the unconstrained
        // policy.
        setColumnResizePolicy(FixedConstrainedResizePolicy.<AllocationAndLegBrokerage>getInstance());
    }
    
    /**
     * Stores the helper before initColumns runs, so the brokerage cell factory never captures a
     * null helper. Calling init twice would install the factories a second time.
     */
    public void init(BrokerageScaleHelper brokerageScaleHelper) {
        setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        this.brokerageScaleHelper = brokerageScaleHelper;
        initColumns();
    }

    /**
     * Each column's value factory picks which row property the cell observes, and its cell factory
     * picks how that value is drawn. Columns without a cell factory use the default text cell.
     */
    private void initColumns() {
        accountColumn.setSortable(false);
        accountColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, AccountProxy> () {
            @Override protected ObservableValue<AccountProxy> getObservableValue(AllocationAndLegBrokerage value) {
                // The account property is returned as-is, so the cell follows later account
                // changes on the row.
                return value.accountProperty();
            }
        }); 
        accountColumn.setCellFactory(new Callback<TableColumn<AllocationAndLegBrokerage,AccountProxy>, TableCell<AllocationAndLegBrokerage,AccountProxy>>() {
            @Override
            public TableCell<AllocationAndLegBrokerage, AccountProxy> call(TableColumn<AllocationAndLegBrokerage, AccountProxy> column) {
                // A new cell is returned on every call because the table reuses each cell across
                // many rows.
                return new AccountIdTableCell();
            }
        });
        
        securityCodeColumn.setSortable(false);
        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, String>() {
            @Override protected ObservableValue<String> getObservableValue(AllocationAndLegBrokerage value) {
                return value.securityCodeProperty();
            }
        });
        
        brokerageTypeColumn.setSortable(false);
        brokerageTypeColumn.setEditable(true);
        // The cell receives the whole row rather than a single property, so it can read several
        // row properties itself.
        brokerageTypeColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, AllocationAndLegBrokerage>() {
            @Override protected ObservableValue<AllocationAndLegBrokerage> getObservableValue(AllocationAndLegBrokerage value) {
                // The wrapper holds a fixed reference to the row, so it never reports a change;
                // the cell has to watch the row's own properties to pick up updates.
                return new SimpleObjectProperty<AllocationAndLegBrokerage>(value);
            }
        });
        brokerageTypeColumn.setCellFactory(new Callback<TableColumn<AllocationAndLegBrokerage,AllocationAndLegBrokerage>, TableCell<AllocationAndLegBrokerage,AllocationAndLegBrokerage>>() {
            @Override
            public TableCell<AllocationAndLegBrokerage, AllocationAndLegBrokerage> call(TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> column) {
                // Every brokerage cell shares the one helper held in the field, so its
                // descriptions come from the last setBrokerageScales call.
                return new BrokerageTableCell(brokerageScaleHelper);
            }
        });
        
        brokerageEstimateColumn.setSortable(false);
        brokerageEstimateColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(AllocationAndLegBrokerage value) {
                return value.brokerageEstimateProperty();
            }
        });
        // Estimates are shown as dollar amounts, while units below use the units format.
        brokerageEstimateColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
        
        unitsColumn.setSortable(false);
        unitsColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, BigDecimal>() {
            @Override protected ObservableValue<BigDecimal> getObservableValue(AllocationAndLegBrokerage value) {
                return value.unitsProperty();
            }
        }); 
        unitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));
        
        placerColumn.setSortable(false);
        placerColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, String>(){
            @Override protected ObservableValue<String> getObservableValue(AllocationAndLegBrokerage value) {
                return (ObservableValue) value.placerProperty();
            }
        });
        
        averagedPriceColumn.setSortable(false);
        averagedPriceColumn.setEditable(true);
        // As with brokerage type, the cell gets the row itself so that it can both read and write
        // the row's price property.
        averagedPriceColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, AllocationAndLegBrokerage>() {
            @Override protected ObservableValue<AllocationAndLegBrokerage> getObservableValue(AllocationAndLegBrokerage value) {
                return new SimpleObjectProperty<AllocationAndLegBrokerage>(value);
            }
        });
        averagedPriceColumn.setCellFactory(new Callback<TableColumn<AllocationAndLegBrokerage,AllocationAndLegBrokerage>, TableCell<AllocationAndLegBrokerage,AllocationAndLegBrokerage>>() {
            @Override
            public TableCell<AllocationAndLegBrokerage, AllocationAndLegBrokerage> call(TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> column) {
                return new AveragedPriceTableCell();
            }
        });
        
        adviceOverriddenColumn.setSortable(false);
        adviceOverriddenColumn.setCellValueFactory(new ObservableValueFactory<AllocationAndLegBrokerage, Boolean>() {
            @Override protected ObservableValue<Boolean> getObservableValue(AllocationAndLegBrokerage value) {
                // the only thing of interest here is whether there is something inside the advice, and not its contents
                // hence for the IsNotNull case, no need to bind to actual contents of advice object
                return value.adviceProperty() != null? Bindings.isNotNull(value.adviceProperty()) : null;
                
            }
        }); 
        // The check box can't be toggled, so this column only reports state and never changes the
        // row.
        adviceOverriddenColumn.setCellFactory(new ReadOnlyCheckBoxCellFactory());
    }
}
