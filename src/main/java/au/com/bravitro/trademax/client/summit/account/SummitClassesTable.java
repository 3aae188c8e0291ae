/*
 * A table of account classes, one row per SummitClassProxy, with four string columns. The
 * constructor binds the FXML for this control to itself, which fills the column fields, then
 * attaches a value factory to each column and sets the resize policy. Each value factory returns
 * the row proxy's own property, not a copy of its value.
 */
package au.com.bravitro.trademax.client.summit.account;

import au.com.bravitro.trademax.client.domain.summit.SummitClassProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitClassesTable extends MyTableView<SummitClassProxy> {

    @FXML
    private TableColumn<SummitClassProxy, String> typeId;

    @FXML
    private TableColumn<SummitClassProxy, String> typeDescription;

    @FXML
    private TableColumn<SummitClassProxy, String> classId;

    @FXML
    private TableColumn<SummitClassProxy, String> description;

    public SummitClassesTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        // The raw Callback cast lets the shared policy instance be passed to setColumnResizePolicy
        // whatever its declared generic type.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
    }

    /**
     * Each override gets the row's proxy and returns one of its properties. Because the result is
     * observable, a cell updates when that proxy property changes, with no refresh of the table.
     */
    private void configureColumns() {
        typeId.setCellValueFactory(
                new ObservableValueFactory<SummitClassProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitClassProxy value) {
                        // The typeId column shows the class type ID, and the typeDescription
                        // column below shows the type's description.
                        return value.classTypeIDProperty();
                    }
                });

        typeDescription.setCellValueFactory(
                new ObservableValueFactory<SummitClassProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitClassProxy value) {
                        return value.classTypeDescriptionProperty();
                    }
                });

        classId.setCellValueFactory(
                new ObservableValueFactory<SummitClassProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitClassProxy value) {
                        // Here classId shows the class ID itself, not the type ID shown in the
                        // first column.
                        return value.classIDProperty();
                    }
                });

        description.setCellValueFactory(
                new ObservableValueFactory<SummitClassProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitClassProxy value) {
                        return value.classDescriptionProperty();
                    }
                });

    }

}
