/*
 * A four-column table of tax file numbers, one row per SummitTaxFileNumberProxy. Three columns
 * show the proxy's string properties as they are. The validTaxNo column wraps its property in a
 * YesNoBooleanBinding typed as Boolean and shows it with cells from ReadOnlyCheckBoxCellFactory,
 * the same pattern the settlement table uses for its default flags. The constructor binds the FXML
 * to this control first, then configures the columns, then sets the shared resize policy.
 */
package au.com.bravitro.trademax.client.summit.account;

import au.com.bravitro.trademax.client.domain.summit.SummitTaxFileNumberProxy;
import au.com.bravitro.trademax.client.support.bind.YesNoBooleanBinding;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitTaxFileNumbersTable extends MyTableView<SummitTaxFileNumberProxy> {

    @FXML
    private TableColumn<SummitTaxFileNumberProxy, String> ownerSequence;

    @FXML
    private TableColumn<SummitTaxFileNumberProxy, String> taxFileCode;

    @FXML
    private TableColumn<SummitTaxFileNumberProxy, String> taxFileNumber;

    @FXML
    private TableColumn<SummitTaxFileNumberProxy, Boolean> validTaxNo;

    public SummitTaxFileNumbersTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        // Raw Callback cast for the same generic mismatch as in the other summit tables.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
    }

    private void configureColumns() {
        ownerSequence.setCellValueFactory(
                new ObservableValueFactory<SummitTaxFileNumberProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitTaxFileNumberProxy value) {
                        // ownerSequence is a String column, so sorting on it is by text: "10"
                        // sorts before "2".
                        return value.ownerSequenceProperty();
                    }
                });

        taxFileCode.setCellValueFactory(
                new ObservableValueFactory<SummitTaxFileNumberProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitTaxFileNumberProxy value) {
                        return value.taxFileCodeProperty();
                    }
                });

        taxFileNumber.setCellValueFactory(
                new ObservableValueFactory<SummitTaxFileNumberProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitTaxFileNumberProxy value) {
                        // The number is shown exactly as the proxy property holds it, with no
                        // formatter on this column.
                        return value.taxFileNumberProperty();
                    }
                });

        validTaxNo.setCellValueFactory(
                new ObservableValueFactory<SummitTaxFileNumberProxy, Boolean>() {

                    @Override
                    protected ObservableValue<Boolean> getObservableValue(
                            final SummitTaxFileNumberProxy value) {
                        // Builds a fresh binding around the row's validTaxNo property each call.
                        // The raw cast presents it as ObservableValue<Boolean> for this column.
                        return (ObservableValue) new YesNoBooleanBinding(value.validTaxNoProperty());
                    }
                });
        // Without this line the column would use the default cells and show the Boolean as text.
        // The raw cast bridges the factory's generic type to this column's.
        validTaxNo.setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory());
    }
}
