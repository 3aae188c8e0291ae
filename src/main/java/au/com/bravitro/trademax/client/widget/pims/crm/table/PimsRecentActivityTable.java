/*
 * Lists recent PIMS activities as rows of date, type and description. The constructor binds the
 * FXML-defined columns through FXBinder.bindRootUi before configureTable reads them. Each column
 * takes the matching property of the row's PimsRecentActivityProxy. The date column also gets a
 * DateCellFactory, so a Date value is stored but formatted text is shown.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsRecentActivityProxy;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsRecentActivityTable extends MyTableView<PimsRecentActivityProxy>
{
    /**
     * The column holds java.util.Date values rather than preformatted strings, so formatting is
     * left to the cell factory set in configureTable.
     */
    @FXML
    private TableColumn<PimsRecentActivityProxy, Date> dateColumn;
    @FXML
    private TableColumn<PimsRecentActivityProxy, String> typeColumn;
    @FXML
    private TableColumn<PimsRecentActivityProxy, String> descriptionColumn;
    
    public PimsRecentActivityTable()
    {
        FXBinder.bindRootUi(this);
        
        configureTable();
    }
    
    private void configureTable()
    {
        dateColumn.setCellValueFactory(new ObservableValueFactory<PimsRecentActivityProxy, Date>()
        {
            @Override
            protected ObservableValue<Date> getObservableValue(PimsRecentActivityProxy value)
            {
                return value.dateProperty();
            }
        });
        // The pattern string is handed to DateCellFactory, which decides how each Date is
        // rendered. Only the display changes; the values the column carries remain the Date
        // objects from dateProperty.
        dateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
        
        typeColumn.setCellValueFactory(new ObservableValueFactory<PimsRecentActivityProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsRecentActivityProxy value)
            {
                return value.typeProperty();
            }
        });
        
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<PimsRecentActivityProxy, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(PimsRecentActivityProxy value)
            {
                return value.descriptionProperty();
            }
        });
    }
}
