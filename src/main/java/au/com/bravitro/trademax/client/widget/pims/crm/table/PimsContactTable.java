/*
 * Shows PIMS contact records as table rows, with one String column for each contact field. The
 * constructor runs FXBinder.bindRootUi on the table and then configureColumns. configureColumns
 * gives every FXML-declared column a cell value factory that picks one property from the row's
 * PimsContactProxy. Each factory returns the property itself rather than its current text, so a
 * cell can follow later changes to that field without the rows being reloaded.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsContactProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Every column holds Strings, so unlike the Integer and Date columns in the sibling tables, no
 * cell factory is set here and only the value source is configured.
 */
public class PimsContactTable extends MyTableView<PimsContactProxy>
{
    /**
     * All twelve column fields have no initializer and are filled only by FXML injection. The
     * fx:id of each column in the markup must equal the field name, or the field stays null and
     * configureColumns throws a NullPointerException on it.
     */
    @FXML
    private TableColumn<PimsContactProxy, String> contactGivenNameColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactSurnameColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactSalutationColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactHomePhoneColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactWorkPhoneColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactMobilePhoneColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactFaxColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactEmailColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactPositionColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactDepartmentColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactContactSourceColumn;
    @FXML
    private TableColumn<PimsContactProxy, String> contactContactTypeColumn;
    
    /**
     * The order is required: configureColumns dereferences the injected column fields, so it can
     * only run after bindRootUi has processed this table.
     */
    public PimsContactTable()
    {
        FXBinder.bindRootUi(this);
        configureColumns();       
    }

    /**
     * Wires each column to exactly one proxy property through its own anonymous
     * ObservableValueFactory. The column-to-property pairing exists only in these statements, so
     * changing a column's meaning means editing its factory here.
     */
    private void configureColumns()
    {
        // getObservableValue receives the proxy for the row being rendered. Here givenNameProperty
        // is returned, so a change to that proxy's given name is reflected in this cell.
        contactGivenNameColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.givenNameProperty();
            }
        });
        
        contactSurnameColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.surnameProperty();
            }
        });
        
        contactSalutationColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.salutationProperty();
            }
        });
        
        // The home, work, mobile and fax columns each read their own property, with no formatting
        // or fallback between them. An empty mobile number, for example, shows an empty cell
        // rather than the home number.
        contactHomePhoneColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.homePhoneProperty();
            }
        });
        
        contactWorkPhoneColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.workPhoneProperty();
            }
        });
        
        contactMobilePhoneColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.mobilePhoneProperty();
            }
        });
        
        contactFaxColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.faxProperty();
            }
        });
        
        contactEmailColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.emailProperty();
            }
        });
        
        contactPositionColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.positionProperty();
            }
        });
        
        contactDepartmentColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.departmentProperty();
            }
        });
        
        // Source and type are read from two separate properties of the same proxy, so they are
        // shown independently and are never combined into one cell.
        contactContactSourceColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.contactSourceProperty();
            }
        });
       
        contactContactTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsContactProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsContactProxy value)
            {
                return value.contactTypeProperty();
            }
        });     
    }
}
