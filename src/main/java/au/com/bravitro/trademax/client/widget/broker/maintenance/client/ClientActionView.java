/*
 * Builds the client-maintenance form from FXML-bound controls and forwards user actions to
 * ClientActionPresenter. The constructor binds the controls first, then sets up the client table,
 * combo converters and listeners. Each listener or button handler mostly passes the new value to a
 * presenter method. ClientActionValidator reads the package-visible control fields directly. The
 * public helpers select combo items by code, clear combo items, and unbind and blank the text
 * fields.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerWithHoldRateProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import com.google.common.base.Strings;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class ClientActionView extends AbstractFXView<ClientActionPresenter> {
	@FXML
    ToggleGroup newOrExistingGroup;
	@FXML
	TextField clientNumber;
	@FXML
	TextField surname;
    @FXML
    TextField dateOrBirth;
	@FXML
	TextField salutation;
    @FXML
    RadioButton maleRadio;
    @FXML
    RadioButton existingClientRadio;
    @FXML
    RadioButton newClientRadio;
	@FXML
	ToggleGroup genderRadioGroup;
    @FXML
    Label genderLabel;
    @FXML
    HBox genderHbox;
    @FXML
    RadioButton femaleRadio;
    @FXML
    TextField employer;
    @FXML
    TextField clientReference;
    @FXML
    TextField comments;
	@FXML
    ComboBox<BrokerCodeProxy> clientTypeCombo;
    /**
     * ClientActionValidator requires this box to be ticked for a new client; unticking it also
     * notifies the presenter.
     */
    @FXML
    CheckBox currentClientFlag;

    @FXML
    TextField givenName;
    @FXML
    TextField mothersMaidenName;

    @FXML
    ComboBox<BrokerCodeProxy> relationshipTypeCombo;
    @FXML
    CheckBox currentRelationShipFlag;

    @FXML
    TextField accountNumber;
    @FXML
    TextField accountName;
    /**
     * ClientActionValidator checks its text for length and digits, and losing focus here notifies
     * the presenter.
     */
    @FXML
    TextField tfn;
    @FXML
    TextField abn;
    @FXML
    TextField tfnRecdDate;
    @FXML
    TextField tfnExmptExpiryDate;
    @FXML
    TextField organisationName;
    /**
     * The trade-relationship validation compares its selected code case-insensitively with "A" and
     * "T".
     */
    @FXML
    ComboBox<BrokerCodeProxy> tfnOrAbnCombo;
    @FXML
    ComboBox<BrokerCodeProxy> investorTypeCombo;
    /**
     * Holds rate proxies rather than code proxies, so it has its own converter and selection
     * helper, and clearCombos leaves its items in place.
     */
    @FXML
    ComboBox<BrokerWithHoldRateProxy> withHoldTaxCombo;
    @FXML
    ComboBox<BrokerCodeProxy> tfnExptExpiryCombo;

    @FXML
    TableView<BrokerAccountClientProxy> clientsTableView;

    @FXML
    TableColumn<BrokerAccountClientProxy, String> accountNoColumn;
    @FXML
    TableColumn<BrokerAccountClientProxy, String> nameColumn;
    @FXML
    TableColumn<BrokerAccountClientProxy, String> relationShipTypeColumn;
    @FXML
    TableColumn<BrokerAccountClientProxy, String> adviserColumn;
    @FXML
    TableColumn<BrokerAccountClientProxy, String> branchColumn;

    @FXML
    Label tfnRecdLabel;
    @FXML
    Label tfnExemptExpiryDateLabel;
    @FXML
    Label salutationLabel;
    @FXML
    Label surnameLabel;
    @FXML
    Label givenNameLabel;
    @FXML
    Label mothersNameLabel;
    @FXML
    Label dateOfBirthLabel;
    @FXML
    Label organisationNameLabel;

    @FXML
    Label employerLabel;
    @FXML
    Label selectClientLabel;
    @FXML
    TitledPane relationshipPanel;
    @FXML
    Button saveButton;
    @FXML
    GridPane relationshipGrid;
    @FXML
    Label tfnLabel;
    @FXML
    Label tfnOrABNLabel;
    @FXML
    Label investorTypeLabel;
    @FXML
    Label abnLabel;
    @FXML
    Label withholdingLabel;
    @FXML
    Label tfnExpiryLabel;
    @FXML
    Button cancelButton;
    @FXML
    Button findClientButton;




    public ClientActionView() {
		// Must run first: the @FXML fields stay null until binding fills them, and every init call
		// below uses them.
		initWidget(FXBinder.createAndBindUi(this));
        initTableView();
        initConverters();
        initUpperCaseListeners();
        initCurrentFlagChangeListener();
        initClientTypeChangeListener();
        initRelationshipTypeChangeListener();
        initTFNExemptChangeListener();
        addMouseClickHandler();
        initFindClientButton();
        initNewExistingClientListener();
        initTFNFocusListener();

        // Forwards every selection change, including null when the table selection is cleared.
        clientsTableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerAccountClientProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerAccountClientProxy> observableValue, BrokerAccountClientProxy brokerAccountClientProxy, BrokerAccountClientProxy newClient) {
                getPresenter().onClientSelect(newClient);
            }
        });
    }

    /**
     * Only losing focus notifies the presenter; gaining focus does nothing.
     */
    private void initTFNFocusListener() {
        tfn.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean focused) {
                if (!focused) {
                    getPresenter().onTfnFocusLost();
                }
            }
        });
    }

    /**
     * Each radio notifies the presenter only when it becomes selected; deselection is ignored.
     */
    private void initNewExistingClientListener() {
        newClientRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean selected) {
                if (selected) {
                    getPresenter().onNewClientAdd();
                }
            }
        });

        existingClientRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean selected) {
                if (selected) {
                    getPresenter().onExistingClientUpdate();
                }
            }
        });
    }

    /**
     * Keeps the find button visible exactly while the client number field is enabled.
     * disabledProperty also turns true when a parent is disabled. The listener fires only on a
     * change, so the visibility before the first change is whatever the FXML set.
     */
    private void initFindClientButton() {
        clientNumber.disabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean disabled) {
                if (disabled) {
                    findClientButton.setVisible(false);
                }
                else
                    findClientButton.setVisible(true);
            }
        });
    }

    private void addMouseClickHandler() {
        clientNumber.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Exactly two clicks: a third click in the same sequence reports a count of 3 and
                // does not search again.
                if(mouseEvent.getClickCount() == 2 ){
                    getPresenter().onSearchClient();

                }}
        });
    }

    private void initTFNExemptChangeListener() {
        tfnExptExpiryCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy brokerCodeProxy, BrokerCodeProxy newTfnExmptType) {
                getPresenter().onTFNExmptChange(newTfnExmptType);
            }
        });
    }

    private void initRelationshipTypeChangeListener() {
        relationshipTypeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy brokerCodeProxy, BrokerCodeProxy newRelationshipType) {
                getPresenter().onRelationshipTypeChange(newRelationshipType);
            }
        });
    }

    private void initClientTypeChangeListener() {
        clientTypeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy brokerCodeProxy, BrokerCodeProxy newClientType) {
                // Sends true when a type is chosen and its code is not "O" in any case. For
                // example "I" gives true, while "o" or a cleared selection gives false.
                getPresenter().onClientTypeChange(newClientType != null && !"O".equalsIgnoreCase(newClientType.codeValueProperty().get()));
            }
        });
    }

    private void initCurrentFlagChangeListener() {
        currentClientFlag.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean selected) {
                // Only unticking notifies the presenter, so the presenter always receives false
                // here; ticking the box is not reported.
                if (!selected) {
                    getPresenter().onCurrentFlagChange(selected);
                }

            }
        });
    }

    private void initTableView() {
        clientsTableView.getStyleClass().add("table-view-with-border");
        // The raw casts fit the resize policy and the proxy properties to the generic signatures;
        // each column shows whatever its proxy property holds.
        clientsTableView.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        accountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountClientProxy value) {
                return (ObservableValue) value.accountNumberProperty();
            }
        });

        nameColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountClientProxy value) {
                return (ObservableValue) value.accountNameProperty();
            }
        });

        relationShipTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountClientProxy value) {
                return (ObservableValue) value.relationshipTypeDescrProperty();
            }
        });

        adviserColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountClientProxy value) {
                return (ObservableValue) value.advisorCodeProperty();
            }
        });

        branchColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountClientProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountClientProxy value) {
                return (ObservableValue) value.branchProperty();
            }
        });
    }

    /**
     * Seven free-text fields each get an UpperCaseChangeListener built on their own text property;
     * tfn, abn, comments and the date and account fields get none.
     */
    private void initUpperCaseListeners() {
        employer.textProperty().addListener(new UpperCaseChangeListener(employer.textProperty()));
        givenName.textProperty().addListener(new UpperCaseChangeListener(givenName.textProperty()));
        surname.textProperty().addListener(new UpperCaseChangeListener(surname.textProperty()));
        mothersMaidenName.textProperty().addListener(new UpperCaseChangeListener(mothersMaidenName.textProperty()));
        organisationName.textProperty().addListener(new UpperCaseChangeListener(organisationName.textProperty()));
        salutation.textProperty().addListener(new UpperCaseChangeListener(salutation.textProperty()));
        clientReference.textProperty().addListener(new UpperCaseChangeListener(clientReference.textProperty()));
    }

    private void initConverters() {
        investorTypeCombo.setConverter(new BrokerCodeStringConverter());
        clientTypeCombo.setConverter(new BrokerCodeStringConverter());
        relationshipTypeCombo.setConverter(new BrokerCodeStringConverter());
        tfnExptExpiryCombo.setConverter(new BrokerCodeStringConverter());
        tfnOrAbnCombo.setConverter(new BrokerCodeStringConverter());

        // Displays the rate's description, or null for no item. Converting from text always yields
        // null, so typed text never becomes a selection.
        withHoldTaxCombo.setConverter(new StringConverter<BrokerWithHoldRateProxy>() {
            @Override
            public String toString(BrokerWithHoldRateProxy brokerWithHoldRateProxy) {
                return brokerWithHoldRateProxy != null ? brokerWithHoldRateProxy.descriptionProperty().get() : null;
            }

            @Override
            public BrokerWithHoldRateProxy fromString(String s) {
                return null;
            }
        });
    }

	/**
	 * These handlers are wired by name from the FXML and only delegate to the presenter.
	 */
	@FXML
	public void onSave(ActionEvent event) {
		getPresenter().onSave();
	}

    @FXML
    public void onCancel(ActionEvent event) {
        getPresenter().onCancel();
    }

    @FXML
    public void onSearchClient(ActionEvent event){
        getPresenter().onSearchClient();
    }

    /**
     * Selects the first item whose code matches the value ignoring case. A null or empty value, or
     * no match, leaves the current selection unchanged.
     */
    protected void setComboValue(ComboBox<BrokerCodeProxy> comboBox, String value){
		if (Strings.isNullOrEmpty(value)) return;

		for (BrokerCodeProxy comboItem : comboBox.getItems()){
			if (comboItem != null && value.equalsIgnoreCase(comboItem.codeValueProperty().get())){
				comboBox.getSelectionModel().select(comboItem);
				break;
			}
		}
	}

    /**
     * Clears the items of the five code combos only; the withholding combo keeps its rates.
     */
    public void clearCombos(){
        investorTypeCombo.getItems().clear();
        clientTypeCombo.getItems().clear();
        relationshipTypeCombo.getItems().clear();
        tfnExptExpiryCombo.getItems().clear();
        tfnOrAbnCombo.getItems().clear();
    }

	/**
	 * Matches on the rate's tax code, not its displayed description, ignoring case. Only null
	 * returns early, so an empty string is still compared against each tax code.
	 */
	public void setWithHoldTaxComboValue(ComboBox<BrokerWithHoldRateProxy> withHoldTaxCombo, String value){
        if (value == null) return;

		for (BrokerWithHoldRateProxy comboItem : withHoldTaxCombo.getItems()){
			if (comboItem != null && value.equalsIgnoreCase(comboItem.taxCodeProperty().get())){
				withHoldTaxCombo.getSelectionModel().select(comboItem);
				break;
			}
		}
	}

    private static void unbindAndSet(StringProperty property) {
        // Unbinding comes first because JavaFX throws when set is called on a bound property.
        property.unbind();
        property.set("");
    }

    /**
     * Resets the form's text fields to empty strings, not null, and leaves every combo, checkbox
     * and radio selection as it was.
     */
    public void unbindAndClearAll(){
        unbindAndSet(clientNumber.textProperty());
        unbindAndSet(surname.textProperty());
        unbindAndSet(dateOrBirth.textProperty());
        unbindAndSet(salutation.textProperty());
        unbindAndSet(employer.textProperty());
        unbindAndSet(clientReference.textProperty());
        unbindAndSet(comments.textProperty());
        unbindAndSet(givenName.textProperty());
        unbindAndSet(mothersMaidenName.textProperty());
        unbindAndSet(accountNumber.textProperty());
        unbindAndSet(accountName.textProperty());
        unbindAndSet(tfn.textProperty());
        unbindAndSet(abn.textProperty());
        unbindAndSet(tfnRecdDate.textProperty());
        unbindAndSet(tfnExmptExpiryDate.textProperty());
        unbindAndSet(organisationName.textProperty());
    }
}
