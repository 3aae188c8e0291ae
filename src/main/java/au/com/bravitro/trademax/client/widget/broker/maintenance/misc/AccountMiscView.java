/*
 * Defines the FXML-backed screen for account misc settings. It has three code combo boxes, a
 * two-column table of field names and values, and save and issuer-residency buttons whose handlers
 * forward to the presenter. The constructor loads and binds the FXML, then sets up the converters
 * and cell value factories. selectChoiceBoxValue lets the presenter pick a combo box item by its
 * code string.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountMiscFieldsProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class AccountMiscView extends AbstractFXView<AccountMiscPresenter> {

    /**
     * Package-private so that the presenter in the same package can fill the items directly.
     */
    @FXML
    TableView<BrokerAccountMiscFieldsProxy> accountMiscTableView;

    @FXML
    private TableColumn<BrokerAccountMiscFieldsProxy, String> fieldNameColumn;
    @FXML
    private TableColumn<BrokerAccountMiscFieldsProxy, String> valueColumn;

    @FXML
    ComboBox<BrokerCodeProxy> glCategoryTypes;
    @FXML
    ComboBox<BrokerCodeProxy> publicationTypes;
    @FXML
    ComboBox<BrokerCodeProxy> defaultResidencyTypes;

    @FXML
    Button saveButton;

    @FXML
    Button issuerResidency;

    public AccountMiscView() {
        // The FXML fields are injected here, so this has to run before initTableView uses them.
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
    }

    private void initTableView() {
        accountMiscTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        glCategoryTypes.setConverter(new BrokerCodeStringConverter());
        defaultResidencyTypes.setConverter(new BrokerCodeStringConverter());
        publicationTypes.setConverter(new BrokerCodeStringConverter());
        // Each column shows an observable property of the row proxy, so the table displays
        // whatever value that property holds.
        fieldNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountMiscFieldsProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountMiscFieldsProxy value) {
                return value.fieldNameProperty();
            }
        });
        valueColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountMiscFieldsProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountMiscFieldsProxy value) {
                return value.valueProperty();
            }
        });
    }

    @FXML
    public void onIssuerResidency() {
        getPresenter().onIssuerResidency();
    }

    @FXML
    public void onSave() {
        getPresenter().onMiscChange();
    }

    /**
     * Selects the first item whose code value matches the given value, ignoring case.
     */
    public void selectChoiceBoxValue(ComboBox<BrokerCodeProxy> comboBox, String value) {
        // A null or empty value, or a value with no matching item, leaves the current selection
        // unchanged; for example, "abc" selects an item with code "ABC" and skips null items.
        if (!Strings.isNullOrEmpty(value)) {
            for (BrokerCodeProxy codeProxy : comboBox.getItems()) {
                if (codeProxy != null && value.equalsIgnoreCase(codeProxy.codeValueProperty().get())) {
                    comboBox.getSelectionModel().select(codeProxy);
                    return;
                }
            }
        }
    }
}
