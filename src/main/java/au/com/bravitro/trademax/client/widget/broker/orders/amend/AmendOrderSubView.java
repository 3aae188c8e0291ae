/*
 * Shared base for tab views that builds its node through FXBinder and routes the FXML save and
 * cancel buttons to the paired controller and that controller's parent presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class AmendOrderSubView<C extends AmendOrderSubController>
        implements IsNode {

    @FXML Button saveButton;
    @FXML Button cancelButton;

    /**
     * Built in a field initializer, so the FXML controls are bound before any subclass constructor
     * body runs.
     */
    private final Node node = FXBinder.createAndBindUi(this);
    private C controller;

    @Override
    public Node asNode() {
        return node;
    }

    @FXML
    public void handleSave(final ActionEvent event) {
        controller.onSave();
    }

    /**
     * Cancel skips validation and saving and closes the dialog through the presenter.
     */
    @FXML
    public void handleCancel(final ActionEvent event) {
        controller.getParentPresenter().onCancel();
    }
    
    public C getController() {
        return controller;
    }

    public void setController(C controller) {
        this.controller =controller;
    }    
}
