/*
 * Binds the contact dialog's FXML controls and forwards Save and Cancel to the presenter; the
 * fields are package-private because the presenter reads and writes them directly.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.contact;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ContactActionView extends AbstractFXView<ContactActionPresenter> {

    @FXML
    TextField name;
    @FXML
    TextField phone;
    @FXML
    TextField reason;
    @FXML
    Label contactActionLabel;
    @FXML
    CheckBox currentClient;
    @FXML
    Button saveButton;

    public ContactActionView() {
        initWidget(FXBinder.createAndBindUi(this));
        // Upper-cases every non-empty entry, leaving null and empty text alone. Setting the text
        // triggers this listener again with the upper-case value, and that repeat settles once the
        // text is already upper case. The presenter's validator is bound to this same property.
        name.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                if(!Strings.isNullOrEmpty(newValue)){
                    name.textProperty().set(newValue.toUpperCase());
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

    public void setLabel(String label){
        contactActionLabel.setText(label);
    }
}
