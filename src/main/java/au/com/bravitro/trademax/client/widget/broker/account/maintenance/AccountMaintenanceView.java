/*
 * Backs the account maintenance form. The field initializer builds the UI through FXBinder, and
 * the constructor then wires listeners on the injected controls. User actions are forwarded to the
 * presenter: save, cancel, focus loss on name and post code fields, a branch choice and turning
 * short-sell on. The five combo boxes are created only by initComboBoxes, which the constructor
 * does not call, so those fields stay null until it runs. Every listener calls getPresenter(), so
 * setPresenter must be called before the user can interact with the form.
 */
package au.com.bravitro.trademax.client.widget.broker.account.maintenance;

import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchDepartmentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import com.google.common.base.Strings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * View for the account maintenance form.
 */
public class AccountMaintenanceView extends AbstractFXView<AccountMaintenancePresenter> {

    /**
     * Each combo box below is built in code rather than declared in the layout; initComboBoxes
     * puts it inside the matching AnchorPane placeholder.
     */
    @FXML
    AnchorPane marketTypeComboPlaceHolder;
    ComboBox<BrokerCodeProxy> marketTypeCombo;

    @FXML
    AnchorPane accountTypeComboPlaceHolder;
    ComboBox<BrokerCodeProxy> accountTypeCombo;

    @FXML
    AnchorPane branchCodeComboPlaceHolder;
    ComboBox<BrokerBranchProxy> branchCodeCombo;

    @FXML
    AnchorPane deptComboPlaceHolder;
    ComboBox<BrokerBranchDepartmentProxy> deptCombo;

    @FXML
    AnchorPane adviserCodeComboPlaceHolder;
    ComboBox<BrokerAdviserCodeProxy> adviserCodeCombo;

  @FXML
  TextField tradingCompany;

  @FXML
  TextField settlementCompany;

  @FXML
  TextField accountCode;

  @FXML
  TextField postalAddrLine1;

  @FXML
  TextField postalAddrLine2;

  @FXML
  TextField postalAddrLine3;

  @FXML
  TextField postalAddrLine4;

  @FXML
  TextField postalPostCode;

  @FXML
  PasswordField password;

  @FXML
  TextField passwordAsText;

  @FXML
  TextField ccNumber;

  @FXML
  CheckBox badDebtCheckbox;

  @FXML
  CheckBox dvpCheckbox;

  @FXML
  CheckBox allowShortSellCheckbox;

  @FXML
  TextField privatePhone;

  @FXML
  TextField regAddrLine1;

  @FXML
  TextField regAddrLine2;

  @FXML
  TextField regAddrLine3;

  @FXML
  TextField regAddrLine4;

  @FXML
  TextField regAddrLine5;

  @FXML
  TextField regAddrLine6;

  @FXML
  TextField regAddrPostalCode;

  @FXML
  TextField tradingAccount;

  @FXML
  TextField settlementAccount;

  @FXML
  TextField salutation;

  @FXML
  TextField givenName;

  @FXML
  TextField surname;

  @FXML
  TextField accountName;

  @FXML
  TextField businessPhone;

  @FXML
  TextField fax;

  @FXML
  TextField accountTitle;

  @FXML
  TextField ccsNo;

  @FXML
  TextField mobilePhone;

  @FXML
  Label errorLabel;

  @FXML
  Label salutationLabel;

    @FXML
    Label givenNameLabel;

    @FXML
    Label surnameLabel;

    @FXML
    Label titleLabel;

    @FXML
    Label createOrUpdateLabel;

  @FXML
  CheckBox defaultClientCheckbox;

  @FXML
  RadioButton individualRadio;

  @FXML
  RadioButton organisationRadio;

  @FXML
  HBox passwordBox;

  @FXML
  Button saveButton;

  @FXML
  Button cancelButton;

  private final Parent parent = FXBinder.createAndBindUi(this);
  /**
   * Null until setPresenter is called; nothing in this class checks for null before using it.
   */
  private AccountMaintenancePresenter presenter;

  /**
   * Only registers listeners; no data is loaded here and the combo boxes are not created yet.
   */
  public AccountMaintenanceView() {
    initPostalAddressFieldsListner();
    initRegAddressFieldsListner();
    initAccountNameFieldsListner();
    initPhoneNumbersFieldsListner();
    initClientTypeRadioListners();
    initFocusChangeListners();

    // Reacts to the box becoming selected, not to any change of the box.
    allowShortSellCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        // Unticking the box calls nothing, so the presenter hears only about short selling being
        // switched on.
        if (Boolean.TRUE == newValue) {
          getPresenter().onAllowShortSellChange();
        }

      }
    });
  }

    /**
     * Each of these listeners fires when its field gains or loses focus, but it acts only on focus
     * loss.
     */
    private void initFocusChangeListners() {
       postalPostCode.focusedProperty().addListener(new ChangeListener<Boolean>() {
           @Override
           public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean focusGained) {
                    // A new value of false, or null, counts as losing focus, so the presenter can
                    // act on the finished post code rather than on every keystroke.
                    if (Boolean.TRUE != focusGained){
                        getPresenter().onDefPostCodeLostFocus();
                    }
           }
       });

        // Leaving any one of the three name parts asks the presenter to rebuild the account name,
        // so edits made in any order end up reflected in it.
        salutation.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean focusGained) {
                if (Boolean.TRUE != focusGained){
                    getPresenter().updateAccountName();
                }
            }
        });

        givenName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean focusGained) {
                if (Boolean.TRUE != focusGained){
                    getPresenter().updateAccountName();
                }
            }
        });

        surname.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean focusGained) {
                if (Boolean.TRUE != focusGained){
                    getPresenter().updateAccountName();
                }
            }
        });

    }

    /**
     * Both radios call the same method and read only individualRadio, so the result depends on the
     * final selection state rather than on which radio fired.
     */
    private void initClientTypeRadioListners() {
    individualRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
          updateClientTypeControls();
      }
    });

    organisationRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
              updateClientTypeControls();
      }
    });

  }

    /**
     * Public so the presenter can apply the visibility rules after loading data programmatically
     * as well as on radio changes.
     */
    public void updateClientTypeControls() {
        boolean individual = individualRadio.selectedProperty().get();
        salutation.setVisible(individual);
        salutationLabel.setVisible(individual);
        givenName.setVisible(individual);
        givenNameLabel.setVisible(individual);
        surname.setVisible(individual);
        surnameLabel.setVisible(individual);
        accountTitle.setVisible(!individual);
        titleLabel.setVisible(!individual);

        // Text in the fields being hidden is wiped. For example, switching to individual clears
        // accountTitle, and switching to organisation clears salutation, given name and surname,
        // so the hidden fields never carry stale values.
        if (individual) {
            accountTitle.textProperty().set("");
        } else {
            salutation.textProperty().set("");
            givenName.textProperty().set("");
            surname.textProperty().set("");
        }
    }

    /**
     * Each UpperCaseChangeListener receives the very text property it is registered on, so it can
     * rewrite that field's text as it changes; the same pattern is used for the name and address
     * fields below.
     */
    private void initPhoneNumbersFieldsListner() {
        privatePhone.textProperty().addListener(new UpperCaseChangeListener(privatePhone.textProperty()));
        businessPhone.textProperty().addListener(new UpperCaseChangeListener(businessPhone.textProperty()));
        mobilePhone.textProperty().addListener(new UpperCaseChangeListener(mobilePhone.textProperty()));
        fax.textProperty().addListener(new UpperCaseChangeListener(fax.textProperty()));
    }

    private void initAccountNameFieldsListner() {
        accountName.textProperty().addListener(new UpperCaseChangeListener(accountName.textProperty()));
        salutation.textProperty().addListener(new UpperCaseChangeListener(salutation.textProperty()));
        givenName.textProperty().addListener(new UpperCaseChangeListener(givenName.textProperty()));
        surname.textProperty().addListener(new UpperCaseChangeListener(surname.textProperty()));
        accountTitle.textProperty().addListener(new UpperCaseChangeListener(accountTitle.textProperty()));
    }

    private void initRegAddressFieldsListner() {
        regAddrLine1.textProperty().addListener(new UpperCaseChangeListener(regAddrLine1.textProperty()));
        regAddrLine2.textProperty().addListener(new UpperCaseChangeListener(regAddrLine2.textProperty()));
        regAddrLine3.textProperty().addListener(new UpperCaseChangeListener(regAddrLine3.textProperty()));
        regAddrLine4.textProperty().addListener(new UpperCaseChangeListener(regAddrLine4.textProperty()));
        regAddrLine5.textProperty().addListener(new UpperCaseChangeListener(regAddrLine5.textProperty()));
        regAddrLine6.textProperty().addListener(new UpperCaseChangeListener(regAddrLine6.textProperty()));
        regAddrPostalCode.textProperty().addListener(new UpperCaseChangeListener(regAddrPostalCode.textProperty()));
    }

    private void initPostalAddressFieldsListner() {
        postalAddrLine1.textProperty().addListener(new UpperCaseChangeListener(postalAddrLine1.textProperty()));
        postalAddrLine2.textProperty().addListener(new UpperCaseChangeListener(postalAddrLine2.textProperty()));
        postalAddrLine3.textProperty().addListener(new UpperCaseChangeListener(postalAddrLine3.textProperty()));
        postalAddrLine4.textProperty().addListener(new UpperCaseChangeListener(postalAddrLine4.textProperty()));
        postalPostCode.textProperty().addListener(new UpperCaseChangeListener(postalPostCode.textProperty()));
    }

    /**
     * Creates the combo boxes, gives each a string converter for its item type and places them in their placeholders.
     */
  void initComboBoxes() {
      // Each combo is anchored on all four sides, given a converter for its display text and then
      // placed with setAll, which replaces whatever the placeholder held before.
      accountTypeCombo = new ComboBox<BrokerCodeProxy>();
      anchorToParent(accountTypeCombo);
      accountTypeCombo.setConverter(new BrokerCodeStringConverter());
      accountTypeComboPlaceHolder.getChildren().setAll(accountTypeCombo);

      adviserCodeCombo = new ComboBox<BrokerAdviserCodeProxy>();
      anchorToParent(adviserCodeCombo);
      // A null adviser, or one whose code and name are both null, shows as "All"; otherwise it
      // shows as code and name, for example "A1 - NORTH".
      adviserCodeCombo.setConverter(new ComboBoxStringConverter<BrokerAdviserCodeProxy>(){
            @Override
            public String toString(BrokerAdviserCodeProxy account) {
                if (account != null && account.getAdviserCode() == null && account.getAdviserName() == null)
                {
                    return "All";
                }
                return account == null ? "All" : String.format("%s - %s", account.getAdviserCode(), account.getAdviserName());

            }
        });
      adviserCodeComboPlaceHolder.getChildren().setAll(adviserCodeCombo);

      marketTypeCombo = new ComboBox<BrokerCodeProxy>();
      anchorToParent(marketTypeCombo);
      marketTypeCombo.setConverter(new BrokerCodeStringConverter());
      marketTypeComboPlaceHolder.getChildren().setAll(marketTypeCombo);

      deptCombo = new ComboBox<BrokerBranchDepartmentProxy>();
      anchorToParent(deptCombo);
      deptCombo.setConverter(new ComboBoxStringConverter<BrokerBranchDepartmentProxy>() {
          @Override
          public String toString(final BrokerBranchDepartmentProxy brokerBranchDept) {
              // Shows the department description, or an empty string when the item or its
              // description is null; selection elsewhere matches on deptProperty, not on this
              // text.
              return brokerBranchDept != null && brokerBranchDept.descriptionProperty().get() != null ? brokerBranchDept.descriptionProperty().get() : "";
          }
      });
      deptComboPlaceHolder.getChildren().setAll(deptCombo);

      branchCodeCombo = new ComboBox<BrokerBranchProxy>();
      anchorToParent(branchCodeCombo);
      branchCodeCombo.setConverter(new ComboBoxStringConverter<BrokerBranchProxy>(){
          @Override
          public String toString(BrokerBranchProxy brokerBranchProxy) {
              // An item with both branch and name null stands for the "All" entry.
              if (brokerBranchProxy != null && brokerBranchProxy.branchProperty().get() == null  && brokerBranchProxy.nameProperty().get() == null) {
                  return "All";
              }

              // Otherwise the text is "branch - name", for example "01 - CITY".
              return  brokerBranchProxy != null && brokerBranchProxy.branchProperty() != null ? String.format("%s - %s", brokerBranchProxy.branchProperty().get(), brokerBranchProxy.nameProperty().get()) : "All";
          }
      });
      branchCodeComboPlaceHolder.getChildren().setAll(branchCodeCombo);
      // Only a selected branch with a non-null code reaches the presenter. Clearing the selection,
      // or picking the "All" entry, notifies nothing.
      branchCodeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerBranchProxy>() {
          @Override
          public void changed(ObservableValue<? extends BrokerBranchProxy> observableValue, BrokerBranchProxy brokerBranchProxy, BrokerBranchProxy currentBranch) {
              if (currentBranch != null && currentBranch.branchProperty().get() != null)
              {
                  getPresenter().onBranchChange(currentBranch.branchProperty().get());
              }
          }
      });

  }

  /**
   * Zero anchors on all four sides stretch the node to fill its AnchorPane placeholder.
   */
  private void anchorToParent(final Node node) {
    AnchorPane.setTopAnchor(node, .0);
    AnchorPane.setRightAnchor(node, .0);
    AnchorPane.setBottomAnchor(node, .0);
    AnchorPane.setLeftAnchor(node, .0);
  }

  @Override
  public Parent asNode() {
    return parent;
  }

  @Override
  public void setPresenter(final AccountMaintenancePresenter accountMaintenancePresenter) {
    this.presenter = accountMaintenancePresenter;
  }

  @Override
  public AccountMaintenancePresenter getPresenter() {
    return presenter;
  }

  /**
   * Wired from the layout; it only delegates to the presenter.
   */
  @FXML
  public void onSave() {
    getPresenter().onSave();
  }

  @FXML
  public void onCancel() {
    getPresenter().onCancel();
  }

    /**
     * Resets the text fields to "" and the three checkboxes to false. Combo selections, radio
     * buttons, defaultClientCheckbox and the visibility of the name fields are left as they are.
     */
    public void clearAll() {
        // Each property is unbound before it is set, because JavaFX rejects setting a property
        // that is still bound.
        unbindAndClear(settlementCompany.textProperty());
        unbindAndClear(accountCode.textProperty());
        unbindAndClear(postalAddrLine1.textProperty());
        unbindAndClear(tradingCompany.textProperty());
        unbindAndClear(settlementCompany.textProperty());
        unbindAndClear(accountCode.textProperty());
        unbindAndClear(postalAddrLine1.textProperty());
        unbindAndClear(postalAddrLine2.textProperty());
        unbindAndClear(postalAddrLine3.textProperty());
        unbindAndClear(postalAddrLine4.textProperty());
        unbindAndClear(postalPostCode.textProperty());
        unbindAndClear(password.textProperty());
        unbindAndClear(passwordAsText.textProperty());
        unbindAndClear(ccNumber.textProperty());
        unbindAndClear(privatePhone.textProperty());
        unbindAndClear(regAddrLine1.textProperty());
        unbindAndClear(regAddrLine2.textProperty());
        unbindAndClear(regAddrLine3.textProperty());
        unbindAndClear(regAddrLine4.textProperty());
        unbindAndClear(regAddrLine5.textProperty());
        unbindAndClear(regAddrLine6.textProperty());
        unbindAndClear(regAddrPostalCode.textProperty());
        unbindAndClear(tradingAccount.textProperty());
        unbindAndClear(settlementAccount.textProperty());
        unbindAndClear(salutation.textProperty());
        unbindAndClear(givenName.textProperty());
        unbindAndClear(surname.textProperty());
        unbindAndClear(accountName.textProperty());
        unbindAndClear(businessPhone.textProperty());
        unbindAndClear(fax.textProperty());
        unbindAndClear(accountTitle.textProperty());
        unbindAndClear(ccsNo.textProperty());
        unbindAndClear(mobilePhone.textProperty());

        unbindCheckboxes(badDebtCheckbox.selectedProperty());
        unbindCheckboxes(dvpCheckbox.selectedProperty());
        unbindCheckboxes(allowShortSellCheckbox.selectedProperty());
    }

    private void unbindCheckboxes(BooleanProperty booleanProperty) {
        booleanProperty.unbind();
        booleanProperty.set(false);
    }

    /**
     * Skips a null property; otherwise it drops any binding and leaves the field showing an empty
     * string.
     */
    private static void unbindAndClear(StringProperty property) {
        if (property != null) {
            property.unbind();
            property.set("");
        }
    }

    /**
     * Selects the first item whose deptProperty matches ignoring case, for example "sales" selects
     * an item whose code is "SALES". If the items are not loaded yet or nothing matches, the
     * current selection is left unchanged. A null or empty code clears both the selection and the
     * value.
     */
    protected void setDepartmentComboValue(ComboBox<BrokerBranchDepartmentProxy> deptCombo, String globalDepartment) {
        if (!Strings.isNullOrEmpty(globalDepartment)) {
            for (BrokerBranchDepartmentProxy departmentProxy : deptCombo.getItems()) {
                if (globalDepartment.equalsIgnoreCase(departmentProxy.deptProperty().get())) {
                    deptCombo.getSelectionModel().select(departmentProxy);
                    return;
                }
            }
        } else {
            deptCombo.getSelectionModel().clearSelection();
            deptCombo.setValue(null);
        }
    }

    /**
     * Same rule as the department helper, matching on branchProperty. Selecting an item also
     * triggers the branch listener, and through it the presenter's onBranchChange.
     */
    protected void setBranchComboValue(ComboBox<BrokerBranchProxy> branchCodeCombo, String branchCode) {
        if (!Strings.isNullOrEmpty(branchCode)) {
            for (BrokerBranchProxy branchProxy : branchCodeCombo.getItems()) {
                if (branchCode.equalsIgnoreCase(branchProxy.branchProperty().get())) {
                    branchCodeCombo.getSelectionModel().select(branchProxy);
                    return;
                }
            }
        } else {
            branchCodeCombo.getSelectionModel().clearSelection();
            branchCodeCombo.setValue(null);
        }
    }

    /**
     * Same rule, matching on getAdviserCode ignoring case; with a null or empty code the converter
     * then renders the empty combo as "All".
     */
    protected void setAdviserComboValue(ComboBox<BrokerAdviserCodeProxy> adviserCodeCombo, String adviserCode) {
        if (!Strings.isNullOrEmpty(adviserCode)) {
            for (BrokerAdviserCodeProxy adviserProxy: adviserCodeCombo.getItems()){
                if (adviserCode.equalsIgnoreCase(adviserProxy.getAdviserCode())){
                    adviserCodeCombo.getSelectionModel().select(adviserProxy);
                    return;
                }
            }
        } else {
            adviserCodeCombo.getSelectionModel().clearSelection();
            adviserCodeCombo.setValue(null);
        }
    }

    /**
     * Used for any BrokerCodeProxy combo, such as market type and account type, matching on
     * codeValueProperty ignoring case; with no match the previous selection stays in place.
     */
    protected void setComboValue(ComboBox<BrokerCodeProxy> comboBox, String value ) {
        if (!Strings.isNullOrEmpty(value)) {
            for (BrokerCodeProxy brokerCodeProxy : comboBox.getItems()) {
                if (value.equalsIgnoreCase(brokerCodeProxy.codeValueProperty().get())) {
                    comboBox.getSelectionModel().select(brokerCodeProxy);
                    return;
                }
            }
        } else {
            comboBox.getSelectionModel().clearSelection();
            comboBox.setValue(null);
        }
    }
}
