/*
 * A three-column string table of account keys, one row per SummitKeyProxy. As in the other summit
 * tables, the constructor binds the FXML to this control, attaches the value factories, then sets
 * the shared resize policy. Each column shows a live property of the row's proxy.
 */
package au.com.bravitro.trademax.client.summit.account;

import au.com.bravitro.trademax.client.domain.summit.SummitKeyProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitKeysTable extends MyTableView<SummitKeyProxy> {

    @FXML
    private TableColumn<SummitKeyProxy, String> type;

    @FXML
    private TableColumn<SummitKeyProxy, String> value;

    @FXML
    private TableColumn<SummitKeyProxy, String> description;

    /**
     * Binding must come before configureColumns, because the three column fields are only set by
     * it.
     */
    public SummitKeysTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
    }

    private void configureColumns() {
        type.setCellValueFactory(new ObservableValueFactory<SummitKeyProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final SummitKeyProxy value) {
                return value.keyTypeIDProperty();
            }
        });

        // The this. prefix refers to the column field here. Inside the anonymous class below,
        // value is the row parameter instead.
        this.value.setCellValueFactory(new ObservableValueFactory<SummitKeyProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final SummitKeyProxy value) {
                // value here is the row proxy parameter, which hides the column field of the same
                // name.
                return value.keyValueProperty();
            }
        });

        description.setCellValueFactory(new ObservableValueFactory<SummitKeyProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final SummitKeyProxy value) {
                // The description column uses the key's long description property.
                return value.keyLongDescriptionProperty();
            }
        });
    }
}
