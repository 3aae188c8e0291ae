/*
 * A table of an account's demographic classifications. Each row shows a class type and a class
 * value, each followed by its description. The columns are defined in FXML and bound in the
 * constructor. Each column is then pointed at the matching GbstDemographicProxy property and uses
 * default text cells.
 */
package au.com.bravitro.trademax.client.gbst.details;

import au.com.bravitro.trademax.client.domain.gbst.GbstDemographicProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstDemographicsTable extends MyTableView<GbstDemographicProxy> {

    @FXML
    private TableColumn<GbstDemographicProxy, String> classTypeColumn;

    @FXML
    private TableColumn<GbstDemographicProxy, String> classTypeDescriptionColumn;

    @FXML
    private TableColumn<GbstDemographicProxy, String> classValueColumn;

    @FXML
    private TableColumn<GbstDemographicProxy, String> classValueDescriptionColumn;

    public GbstDemographicsTable() {
        // Must precede configureColumns, since the four column fields are filled from FXML by this
        // call.
        FXBinder.bindRootUi(this);
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        configureColumns();
    }

    private void configureColumns() {
        // The columns are read-only views of the proxy properties; no cell factory is set, so the
        // strings render as plain text.
        classTypeColumn.setCellValueFactory(ObservableValueFactory.create(GbstDemographicProxy::classTypeProperty));
        classTypeDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstDemographicProxy::classTypeDescriptionProperty));
        classValueColumn.setCellValueFactory(ObservableValueFactory.create(GbstDemographicProxy::classValueProperty));
        classValueDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstDemographicProxy::classValueDescriptionProperty));
    }

}
