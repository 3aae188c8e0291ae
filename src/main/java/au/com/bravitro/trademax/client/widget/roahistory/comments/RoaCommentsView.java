/*
 * Builds and binds the comments dialog layout through FXBinder, which fills the text area and
 * button fields, and passes the close action from handleClose to the presenter's onClose.
 */
package au.com.bravitro.trademax.client.widget.roahistory.comments;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

/**
 * @see RoaCommentsPresenter
 *
 */
public class RoaCommentsView extends AbstractFXView<RoaCommentsPresenter> {

    @FXML
    TextArea commentsTextArea;

    @FXML
    Button closeButton;

    public RoaCommentsView() {
        initWidget(FXBinder.createAndBindUi(this));
    }

    @FXML
    public void handleClose(ActionEvent event) {
        getPresenter().onClose();
    }
}
