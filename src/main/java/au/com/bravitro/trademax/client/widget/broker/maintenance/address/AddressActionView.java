/*
 * Binds the address dialog's fields and forwards user actions to AddressActionPresenter. The
 * constructor loads the layout and attaches listeners for text, caret and type selection. The
 * presenter reads and writes the package-private controls directly.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.address;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class AddressActionView extends AbstractFXView<AddressActionPresenter> {

    /**
     * The controls are package-private so that AddressActionPresenter can read and set them
     * without accessors.
     */
    @FXML
    TextField addressLine1;

    @FXML
    TextField addressLine2;

    @FXML
    TextField addressLine3;

    @FXML
    TextField addressLine4;

    @FXML
    TextField addressLine5;

    @FXML
    TextField addressLine6;

    @FXML
    TextField postCode;

    @FXML
    ComboBox<BrokerCodeProxy> addressType;

    @FXML
    Label cursorPosition;

    @FXML
    Label postcodeLabel;

    @FXML
    Label postcodePositionLabel;

    @FXML
    Button saveButton;

    public AddressActionView() {
        initWidget(FXBinder.createAndBindUi(this));

        // Each text field gets its own UpperCaseChangeListener, bound to that field's own text
        // property.
        addressLine1.textProperty().addListener(new UpperCaseChangeListener(addressLine1.textProperty()));

        addressLine2.textProperty().addListener(new UpperCaseChangeListener(addressLine2.textProperty()));

        addressLine3.textProperty().addListener(new UpperCaseChangeListener(addressLine3.textProperty()));

        addressLine4.textProperty().addListener(new UpperCaseChangeListener(addressLine4.textProperty()));

        addressLine5.textProperty().addListener(new UpperCaseChangeListener(addressLine5.textProperty()));

        addressLine6.textProperty().addListener(new UpperCaseChangeListener(addressLine6.textProperty()));

        postCode.textProperty().addListener(new UpperCaseChangeListener(postCode.textProperty()));

        // The converter decides how each code proxy is shown in the type combo box.
        addressType.setConverter(new BrokerCodeStringConverter());

        addressLine6.caretPositionProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue != null) {
                    cursorPosition.setText(String.valueOf(addressLine6.caretPositionProperty().intValue()));
                }
            }
        });

        addressType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerCodeProxy> observable, BrokerCodeProxy oldAddressType, BrokerCodeProxy newAddressType) {
                // A cleared selection is ignored, so the registration controls keep the visibility
                // they had before.
                if (newAddressType != null) {
                    getPresenter().showRegistrationAddressControls(newAddressType.codeValueProperty().get());
                }
            }
        });

    }

    @FXML
    public void onSave(ActionEvent event) {
        getPresenter().onSave();
    }

    @FXML
    public void onCancel(ActionEvent event) {
        getPresenter().onCancel();
    }

    /**
     * Disables every input, including the type combo box, but not the save button, whose state is
     * set by the presenter's applyPermissions.
     */
    public void disableAddressControls(boolean disable) {
        addressLine1.setDisable(disable);
        addressLine2.setDisable(disable);
        addressLine3.setDisable(disable);
        addressLine4.setDisable(disable);
        addressLine5.setDisable(disable);
        addressLine6.setDisable(disable);
        postCode.setDisable(disable);
        addressType.setDisable(disable);
    }
}
