/*
 * Supplies the FXML-backed form for the SRN dialog. Save sends the current text of both fields to
 * the presenter's onSave, and cancel calls onCancel.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement.scrip;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class EditScripView extends AbstractFXView<EditScripPresenter> {

    @FXML
    TextField srn;
    @FXML
    TextField remarks;
    @FXML
    Button saveButton;
    @FXML
    Button cancelButton;

    public EditScripView() {
        this.initWidget(FXBinder.createAndBindUi(this));
    }

    @FXML
    public void handleSave(ActionEvent event) {
        // The field text is read at click time, so whatever the user typed after start is what
        // gets saved.
        presenter.onSave(srn.textProperty().get(), remarks.textProperty().get());
    }

    @FXML
    public void handleCancel(ActionEvent event) {
        presenter.onCancel();
    }

}
