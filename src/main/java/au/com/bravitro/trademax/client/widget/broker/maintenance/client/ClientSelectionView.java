/*
 * Builds the client search dialog's controls from FXML, sets up the result table's columns, and
 * forwards button actions to ClientSelectionPresenter. The given name, surname, organisation and
 * type fields upper-case what is typed. Any change to them also blanks the account number field.
 * Because the presenter searches by account number whenever one is present, this makes the name
 * criteria take effect as soon as the user edits them. The account number field gets its own
 * UpperCaseChangeListener, so typing there leaves the other fields untouched; onSearch simply
 * ignores them while it is non-empty.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import com.google.common.base.Strings;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

public class ClientSelectionView extends AbstractFXView<ClientSelectionPresenter> {


    @FXML
    Button searchButton;

    @FXML
    Button okButton;
    @FXML
    Button cancelButton;

    @FXML
    TableView<BrokerClientProxy> clientsSelectionTableView;

    @FXML
    TableColumn<BrokerClientProxy, Integer> clientNoColumn;

    @FXML
    TableColumn<BrokerClientProxy, String> typeColumn;

    @FXML
    TableColumn<BrokerClientProxy, String> nameColumn;

    @FXML
    TableColumn<BrokerClientProxy, String> currentColumn;

    @FXML
    TextField surname;

    @FXML
    TextField accountNumber;


    @FXML
    TextField givenName;

    @FXML
    TextField organisationName;

    @FXML
    TextField clientType;

    /**
     * Writes an upper-case copy back into the property it listens to, which fires this listener
     * once more. In that nested call the value is already upper case, so the second set stores an
     * equal string and the recursion ends. For example, typing "smith" stores "SMITH" after one
     * nested call.
     */
    private class ClientSearchChangeListner implements ChangeListener<String> {
        /**
         * Always the same text property this listener is registered on.
         */
        private StringProperty valueProperty;
        /**
         * The account number field's text, which is cleared whenever a name-type criterion
         * changes.
         */
        private final StringProperty accountNoProperty;

        public ClientSearchChangeListner(StringProperty valueProperty, StringProperty accountNoProperty) {
            this.valueProperty = valueProperty;
            this.accountNoProperty = accountNoProperty;
        }

        @Override
        public void changed(ObservableValue<? extends String> observableValue, String s, String newValue) {
            // Empty or null text is left as it is, so clearing a field does not trigger a second
            // write.
            if (!Strings.isNullOrEmpty(newValue)) {
                valueProperty.set(newValue.toUpperCase());
            }
            // Only writes when there is something to clear, so the account field's own listener is
            // not fired needlessly. This runs even when the new value is empty, so blanking a name
            // field also drops the account number.
            if (!Strings.isNullOrEmpty(accountNoProperty.get())) {
                accountNoProperty.set("");
            }
        }

    }

    public ClientSelectionView() {
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
        initUpperCaseListners();
    }

    private void initTableView() {
        clientsSelectionTableView.getStyleClass().add("table-view-with-border");
        // The raw Callback cast lets the shared resize policy fit setColumnResizePolicy's generic
        // parameter type.
        clientsSelectionTableView.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        // Each column reads a property of the row's client, so cells follow later changes to that
        // property.
        clientNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerClientProxy value) {
                return value.accountClientNoProperty();
            }
        });

        typeColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientProxy value) {
                return value.clientTypeProperty();
            }
        });

        nameColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientProxy value) {
                return value.firstNameProperty();
            }
        });

        currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientProxy value) {
                return value.currentFlagProperty();
            }
        });
    }


    private void initUpperCaseListners() {

        surname.textProperty().addListener(new ClientSearchChangeListner(surname.textProperty(),
                accountNumber.textProperty()));

        givenName.textProperty().addListener(new ClientSearchChangeListner(givenName.textProperty(),
                accountNumber.textProperty()));

        organisationName.textProperty().addListener(new ClientSearchChangeListner(organisationName.textProperty(),
                accountNumber.textProperty()));

        clientType.textProperty().addListener(new ClientSearchChangeListner(clientType.textProperty(),
                accountNumber.textProperty()));

        // A different listener is used here so that typing an account number does not clear
        // itself.
        accountNumber.textProperty().addListener(new UpperCaseChangeListener(accountNumber.textProperty()));
    }

    @FXML
    public void onSearch(ActionEvent event) {
        getPresenter().onSearch();
    }

    @FXML
    public void onOk(ActionEvent event) {
        // Passes null when no row is selected; the presenter forwards that null to its callback.
        getPresenter().onOK(clientsSelectionTableView.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void onCancel(ActionEvent event) {
        getPresenter().onCancel();
    }

    @FXML
    public void onClear(ActionEvent event) {
        // Clearing these fields fires their listeners, which also clear the account number if it
        // is set. The explicit clear of the account number below then covers the case where none
        // of these fields changed.
        surname.textProperty().set("");
        givenName.textProperty().set("");
        organisationName.textProperty().set("");
        clientType.textProperty().set("");
        accountNumber.textProperty().set("");
    }


}
