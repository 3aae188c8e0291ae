/*
 * Holds the phone-number dialog's four text fields and its Save and Cancel buttons, and passes
 * button actions straight to the presenter's onSave and onCancel. init moves focus to the field
 * that matches a phone number type.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm.phones;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class EditPhoneNumbersView extends AbstractFXView<EditPhoneNumbersPresenter> {

    @FXML
    TextField businessPhoneNumber;

    @FXML
    TextField homePhoneNumber;

    @FXML
    TextField mobilePhoneNumber;

    @FXML
    TextField fax;

    @FXML
    Button saveButton;

    @FXML
    Button cancelButton;

    public EditPhoneNumbersView() {
        initWidget(FXBinder.createAndBindUi(this));
    }

    public void init(PhoneNumberType phoneNumberType) {
        // A null type falls into the business branch, so business is the default focus; selecting
        // all the text means typing replaces the existing number.
        if (phoneNumberType == null || phoneNumberType.equals(PhoneNumberType.BUSINESS)) {
            businessPhoneNumber.requestFocus();
            businessPhoneNumber.selectAll();
        } else if (phoneNumberType.equals(PhoneNumberType.HOME)) {
            homePhoneNumber.requestFocus();
            homePhoneNumber.selectAll();
        } else if (phoneNumberType.equals(PhoneNumberType.MOBILE)) {
            mobilePhoneNumber.requestFocus();
            mobilePhoneNumber.selectAll();
        } else if (phoneNumberType.equals(PhoneNumberType.FAX)) {
            fax.requestFocus();
            fax.selectAll();
        }
    }

    @FXML
    public void handleSave(ActionEvent event) {
        // The event argument is ignored; saving and any error reporting happen in the presenter.
        getPresenter().onSave();
    }

    @FXML
    public void handleCancel(ActionEvent event) {
        // Closing goes through the presenter's onCancel, which dismisses the dialog without
        // sending anything.
        getPresenter().onCancel();
    }

}
