/*
 * Shows a check box beside a PriceSpinner inside each averaged-price cell. While the box is ticked
 * the spinner can't be edited, and unticking it lets the user type a price. Each change to the
 * spinner's number is written into the price property of the row at this cell's index, provided
 * that property is writable. The spinner's disable state follows the owning column's editable
 * flag, and it is rebound whenever the cell moves to another column.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

public class AveragedPriceTableCell extends TableCell<AllocationAndLegBrokerage, AllocationAndLegBrokerage> {
    private final CheckBox checkBox;
    private final PriceSpinner spinner;
    private final HBox container;
    
    public AveragedPriceTableCell() {
        checkBox = new CheckBox();
        checkBox.setSelected(true);
        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Editability is the inverse of the box, so ticked means locked and unticked means
                // editable.
                AveragedPriceTableCell.this.spinner.setEditable(!newValue);
            }
        });

        spinner = new PriceSpinner();
        spinner.getNumberField().numberProperty().addListener(new ChangeListener<BigDecimal>() {
            @Override
            public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal oldValue, BigDecimal newValue) {
                // getIndex is -1 for a cell that isn't showing a row, and the bounds check below
                // rejects it.
                int index = getIndex();
                TableView<AllocationAndLegBrokerage> tableView = getTableView();
                if (tableView == null) {
                    return;
                }

                List<AllocationAndLegBrokerage> list = tableView.getItems();
                // This guards against a missing or empty item list and against stale indexes left
                // over after rows are removed.
                if (list == null || index < 0 || index >= list.size()) {
                    return;
                }         

                AllocationAndLegBrokerage rowData = list.get(index);
                ObservableValue<BigDecimal> priceObservable = null;
                if (rowData != null) {
                    priceObservable = rowData.priceProperty();
                }
                // A null row leaves priceObservable null and fails this test, and a read-only
                // price observable is skipped as well, so only writable prices are updated.
                if (priceObservable instanceof WritableValue<?>) {
                    ((WritableValue<BigDecimal>)priceObservable).setValue(newValue);
                }
            }
        });
        // The box starts ticked, so the spinner starts out locked.
        spinner.setEditable(!checkBox.isSelected());

        tableColumnProperty().addListener(new ChangeListener<TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage>>() {
            @Override
            public void changed(ObservableValue<? extends TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage>> observableValue,
                    TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> oldValue,
                    TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> newValue) {
                // Unbinding first means that when the cell leaves a column (newValue null), the
                // spinner stays unbound instead of following the old column.
                spinner.disableProperty().unbind();
                if (newValue != null) {
                    spinner.disableProperty().bind(Bindings.not(newValue.editableProperty()));
                }
            }
        });
        
        // The listener only fires on later changes, so a column that is already set at
        // construction is bound here.
        TableColumn<AllocationAndLegBrokerage, AllocationAndLegBrokerage> tableColumn = getTableColumn();
        if (tableColumn != null) {
            spinner.disableProperty().bind(Bindings.not(tableColumn.editableProperty()));
        }
        
        container = new HBox(10, checkBox, spinner);
    }
    
    @Override
    protected void updateItem(AllocationAndLegBrokerage item, boolean empty) {
        super.updateItem(item, empty);
        
        // The decision rests on the row's item rather than the empty flag, so a row with no item
        // shows nothing at all.
        if (isRowEmpty()) {
            setGraphic(null);
        } else {
            setGraphic(container);
        }

        setItemSilently(item);
    }
    
    private void setItemSilently(AllocationAndLegBrokerage item) {
        // A null item or a null price clears the spinner.
        spinner.setNumber(item != null? item.priceProperty().getValue() : null);
        
        // A row that already has a price unticks the box, which through its listener unlocks the
        // spinner. A null price leaves the box in whatever state it was in before.
        if (item != null && item.priceProperty().getValue() != null) {
            checkBox.setSelected(false);
        }
    }
    
    private boolean isRowEmpty() {
        if (getTableRow().getItem() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The table's edit mode is never entered, and edits reach the row only through the spinner
     * listener.
     */
    @Override
    public void startEdit() {
        // do nothing
    }
}
