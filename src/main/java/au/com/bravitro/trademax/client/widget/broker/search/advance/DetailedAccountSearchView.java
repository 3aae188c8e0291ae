/*
 * Builds the JavaFX side of the advanced account search dialog, with controls that are filled into
 * the @FXML fields when the constructor calls FXBinder. The constructor maps each of the six
 * result columns to one property of a result row. It keeps OK disabled until a row is selected and
 * installs two shortcuts: Enter anywhere in the dialog runs a search, and a double-click on the
 * table picks the selected row. The button handlers only forward to the presenter, which reads and
 * writes these package-private fields directly to bind criteria, fill the table and toggle OK.
 */
package au.com.bravitro.trademax.client.widget.broker.search.advance;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class DetailedAccountSearchView extends AbstractFXView<DetailedAccountSearchPresenter> {

    /**
     * Package-private so the presenter in the same package can bind and clear these fields.
     */
    @FXML
    TextField accountName;

    @FXML
    TextField surname;

    @FXML
    TextField postCode;

    @FXML
    TextField accountCode;

    @FXML
    TextField branch;

    @FXML
    TextField adviserCode;

    /**
     * Holds the search results, which the presenter clears and refills on each search.
     */
    @FXML
    TableView<BrokerAccountDetailProxy> accountsTableView;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> accountNoColumn;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> typeColumn;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> codeColumn;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> advisorCodeColumn;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> nameColumn;

    @FXML
    TableColumn<BrokerAccountDetailProxy, String> accountTitleColumn;

    /**
     * Declared for FXML injection but never read in this class.
     */
    @FXML
    HBox footerBox;

    @FXML
    Button searchButton;

    @FXML
    Button clearButton;

    @FXML
    Button okButton;

    @FXML
    Button closeButton;

    public DetailedAccountSearchView() {
        // Must run before anything else, because every statement below reads the @FXML fields.
        initWidget(FXBinder.createAndBindUi(this));
        // The raw Callback cast lets the shared policy instance fit the generic type that
        // setColumnResizePolicy expects.
        accountsTableView.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        // Each factory returns the row's own observable property rather than a copied string, so
        // each column shows one field of BrokerAccountDetailProxy.
        accountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.accountNumberProperty();
            }
        });

        nameColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.accountNameProperty();
            }
        });

        advisorCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.adviserCodeProperty();
            }
        });

        typeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.typeProperty();
            }
        });

        codeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.codeProperty();
            }
        });

        accountTitleColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountDetailProxy value) {
                return value.titleProperty();
            }
        });

        // OK starts disabled and is enabled by the listener below on the first non-null selection.
        // Only the presenter's clearAll disables it again.
        okButton.setDisable(true);
        accountsTableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerAccountDetailProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerAccountDetailProxy> observableValue, BrokerAccountDetailProxy oldValue, BrokerAccountDetailProxy newValue) {
                // When the selection is cleared, newValue is null and the button is left as it is.
                if (newValue != null) {
                    okButton.setDisable(false);
                }
            }
        });

        addMouseClickHandler();
        addEnterKeyHandler();

    }

    private void addEnterKeyHandler() {
        // The handler sits on the view's root node, so KEY_PRESSED events bubbling up from any
        // text field reach it. Pressing Enter while in the surname field, for example, starts a
        // search.
        this.asNode().addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (KeyCode.ENTER.equals(keyEvent.getCode())) {
                    onSearch();
                }
            }
        });
    }

    private void addMouseClickHandler() {
        accountsTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Single clicks, with a click count of 1, are ignored. By the second click, the
                // first one has already selected the row under the pointer.
                if (mouseEvent.getClickCount() == 2) {
                    // This can be null if the double-click lands where no row is selected, and
                    // onAccountSelect handles that case.
                    final BrokerAccountDetailProxy accountDetailProxy = accountsTableView.getSelectionModel().getSelectedItem();
                    getPresenter().onAccountSelect(accountDetailProxy);
                }
            }
        });
    }

    @FXML
    public void onSearch() {
        getPresenter().onSearch();
    }

    @FXML
    public void onClear() {
        getPresenter().clearAll();
    }

    @FXML
    public void onOK() {
        BrokerAccountDetailProxy accountDetailProxy = accountsTableView.getSelectionModel().getSelectedItem();
        if (accountDetailProxy != null) {
            getPresenter().onAccountSelect(accountDetailProxy);
        }
    }

    @FXML
    public void onClose() {
        getPresenter().onClose();
    }
}
