/*
 * Builds an account summary panel from FXML and routes user gestures to the AccountCRMPresenter
 * given through setPresenter. A double-click on the interests area asks the presenter to show the
 * interest editor. A double-click on a phone field, or the edit button, asks it to edit phone
 * numbers. The address combo box labels each entry by its type description, and a value listener
 * rewrites the address text area from the selected entry's six lines. Phone double-click handlers
 * are attached only when the current Shiro subject holds the phone-edit permission; otherwise the
 * edit button is disabled.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.widget.broker.account.crm.phones.PhoneNumberType;

import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import org.apache.shiro.SecurityUtils;

public class AccountSummarySubView implements IsNode {
    @FXML
    Label accountNotices;

    @FXML
    TextField badDebtFlag;
    @FXML
    TextField accountBalance;
    @FXML
    TextField cmtBalance;
    @FXML
    TextField creditLimit;
    @FXML
    TextField sponsoredFlag;
    @FXML
    TextField hin;
    @FXML
    TextField pid;
    @FXML
    TextField shortSellFlag;
    @FXML
    Button phoneEditButton;
    @FXML
    TextField businessPhone;
    @FXML
    TextField homePhone;
    @FXML
    TextField mobilePhone;
    @FXML
    TextField fax;
    @FXML
    TextField accountCode;
    @FXML
    TextField branch;
    @FXML
    TextField ccNumber;
    @FXML
    TextField residency;
    @FXML
    PasswordField password;

    @FXML
    TextArea interests;

    @FXML
    ComboBox<BrokerAccountAddressProxy> addressComboBox;
    @FXML
    TextArea address;

    private final Parent parent;
    private AccountCRMPresenter presenter;

    public AccountSummarySubView() {
        // Must run first: it fills the @FXML fields that every following line dereferences.
        parent = FXBinder.createAndBindUi(this);
        interests.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    // The presenter is read at click time, so setPresenter must have been called
                    // before the first double-click.
                    getPresenter().showUpdateInterest();
                }
            }
        });
        addressComboBox.setConverter(new ComboBoxStringConverter<BrokerAccountAddressProxy>() {
            @Override
            public String toString(BrokerAccountAddressProxy address) {
                // Entries are labelled by address type only; the full address lines appear in the
                // text area instead.
                return address.addressTypeDescProperty().get();
            }
        });
        addressComboBox.valueProperty().addListener(new ChangeListener<BrokerAccountAddressProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerAccountAddressProxy> observableValue,
                    BrokerAccountAddressProxy oldAddress, BrokerAccountAddressProxy newAddress) {

                // The text area always mirrors the current selection, including the one made in
                // setAddresses; new items drop the selection, which empties it.
                address.setText(newAddress == null ? "" : formattedAddress(newAddress));
            }
        });
        // Permission is checked once at construction, so the button state and handlers stay fixed
        // for this view's lifetime.
        if (!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_PHONE_NUMBERS)) {
            phoneEditButton.setDisable(true);
        } else {
            // double-clicking a phone field opens the editor for that number type
            businessPhone.addEventHandler(MouseEvent.MOUSE_CLICKED, new PhoneTextClickHandler(PhoneNumberType.BUSINESS));
            homePhone.addEventHandler(MouseEvent.MOUSE_CLICKED, new PhoneTextClickHandler(PhoneNumberType.HOME));
            mobilePhone.addEventHandler(MouseEvent.MOUSE_CLICKED, new PhoneTextClickHandler(PhoneNumberType.MOBILE));
            fax.addEventHandler(MouseEvent.MOUSE_CLICKED, new PhoneTextClickHandler(PhoneNumberType.FAX));
        }
    }

    /**
     * Each instance remembers the phone type of the one field it is attached to, so one class
     * serves all four fields.
     */
    private class PhoneTextClickHandler implements EventHandler<MouseEvent> {
        private final PhoneNumberType phoneNumberType;

        private PhoneTextClickHandler(PhoneNumberType phoneNumberType) {
            this.phoneNumberType = phoneNumberType;
        }

        @Override
        public void handle(MouseEvent mouseEvent) {
            // Only a click count of exactly 2 fires; single clicks do nothing, and a third rapid
            // click reports 3 and does not fire again.
            if (mouseEvent.getClickCount() == 2) {
                editPhoneNumbers(phoneNumberType);
            }
        }
    }

    @Override
    public Parent asNode() {
        return parent;
    }

    public void setPresenter(AccountCRMPresenter presenter) {
        this.presenter = presenter;
    }

    public AccountCRMPresenter getPresenter() {
        return presenter;
    }

    private void editPhoneNumbers(PhoneNumberType phoneNumberType) {
        getPresenter().onEditPhoneNumbers(phoneNumberType);
    }
    /**
     * Unlike the field handlers, the button passes null as the type, since it is not tied to any
     * one number.
     */
    @FXML public void handleEditPhoneNumbers(ActionEvent event) {
        editPhoneNumbers(null);
    }

    public void setAddresses(List<BrokerAccountAddressProxy> addresses) {
        // Emptied before the items are replaced; with an empty list nothing is selected
        // afterwards, so the area stays empty.
        address.clear();
        addressComboBox.getItems().setAll(addresses);
        // Selecting the first item fires the value listener, which fills the text area, e.g. with
        // two addresses the first one's lines are shown.
        if (addresses.size() > 0) {
            addressComboBox.getSelectionModel().selectFirst();
        }
    }

    /**
     * Each non-null line is followed by a newline and null lines are skipped, so lines "1 Main
     * St", null, "Sydney" give "1 Main St\nSydney\n", ending in a newline.
     */
    private String formattedAddress(BrokerAccountAddressProxy address) {
        String formattedAddress = "";
        formattedAddress += getLine(address.addressLine1Property());
        formattedAddress += getLine(address.addressLine2Property());
        formattedAddress += getLine(address.addressLine3Property());
        formattedAddress += getLine(address.addressLine4Property());
        formattedAddress += getLine(address.addressLine5Property());
        formattedAddress += getLine(address.addressLine6Property());
        return formattedAddress;
    }

    private String getLine(StringProperty stringProperty) {
        // Covers both a missing property and a property whose value is null.
        if(stringProperty != null && stringProperty.get() != null) {
            return stringProperty.get() + "\n";
        }
        else {
            return "";
        }
    }
}
