/*
 * Shows the demographic entries of a PIMS account as a three-column table of class, numeric value
 * and description. After FXBinder.bindRootUi injects the columns, configureColumns maps each one
 * to a property of the row's PimsDemographicProxy. The Integer column also gets its own cell
 * factory, and the table then switches to a fixed constrained column resize policy.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsDemographicTable extends MyTableView<PimsDemographicProxy>
{
    @FXML
    private TableColumn<PimsDemographicProxy, String> demographicDemographicClassColumn;
    /**
     * This is the only non-String column here, so it is the only one that needs a custom cell
     * factory for display.
     */
    @FXML
    private TableColumn<PimsDemographicProxy, Integer> demographicValueColumn;
    @FXML
    private TableColumn<PimsDemographicProxy, String> demographicDescriptionColumn;
    
    public PimsDemographicTable()
    {
        FXBinder.bindRootUi(this);
        configureColumns();
        
        // The raw Callback cast lets the shared policy instance be passed where the setter expects
        // a generically typed callback. It is set after the columns are configured, once the
        // column fields are populated.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
    }

    private void configureColumns()
    {
        demographicDemographicClassColumn.setCellValueFactory(new ObservableValueFactory<PimsDemographicProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsDemographicProxy value)
            {
                return value.demographicClassProperty();
            }
        });
        
        demographicValueColumn.setCellValueFactory(new ObservableValueFactory<PimsDemographicProxy, Integer>()
        {
            @Override
            protected ObservableValue<Integer> getObservableValue(PimsDemographicProxy value)
            {
                return value.valueProperty();
            }
        });
        // The cell value factory above still supplies the Integer itself. IntegerCellFactory
        // controls only how that value is drawn, so the column's data stays numeric.
        demographicValueColumn.setCellFactory((Callback) new IntegerCellFactory());
        
        demographicDescriptionColumn.setCellValueFactory(new ObservableValueFactory<PimsDemographicProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsDemographicProxy value)
            {
                return value.descriptionProperty();
            }
        });
    }
}
