/*
 * FXML-backed view for the cancel-trade dialog. It forwards the close and cancel actions to the
 * presenter and exposes its fields and buy/sell radio buttons so the presenter can fill them. Any
 * change to either radio button restyles the order pane through SideHelper, which is also applied
 * once at construction. getButtonState wraps the cancel and close buttons so the presenter can
 * disable them while a request is pending.
 */
package au.com.bravitro.trademax.client.widget.dma.cancel;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class CancelTradeView extends AbstractFXView<CancelTradePresenter> implements HasButtonState
{
    @FXML
    private GridPane orderPane;// For buy/sell styles

    @FXML
    private RadioButton buyCheck;
    @FXML
    private Button closeButton;
    @FXML
    private TextField crossReference;
    @FXML
    private Button cancelTradeButton;
    @FXML
    private TextField tradeDate;
    @FXML
    private TextField instrumentId;
    @FXML
    private TextField orderNumber;
    @FXML
    private TextField tradeSlipNumber;
    @FXML
    private TextField price;
    @FXML
    private RadioButton sellCheck;
    @FXML
    private TextField units;

    public CancelTradeView()
    {
        // The @FXML fields are null until this binding runs, and configureBuySell reads buyCheck
        // and sellCheck, so the order cannot change.
        initWidget(FXBinder.createAndBindUi(this));// Need to initialise before accessing ui fields.

        configureBuySell();
    }

    public void onClose(ActionEvent event)
    {
        // Delegates to the presenter, which dismisses the dialog.
        getPresenter().close();
    }

    public void onCancelTrade(ActionEvent event)
    {
        // The presenter disables both buttons until the request completes.
        getPresenter().cancelTrade();
    }

    public void initFocus()
    {
        // Called by the presenter once the dialog is shown, so the cancel button starts focused.
        cancelTradeButton.requestFocus();

    }

    public RadioButton getBuyCheck()
    {
        return buyCheck;
    }

    public TextField getCrossReference()
    {
        return crossReference;
    }

    public TextField getInstrumentId()
    {
        return instrumentId;
    }

    public TextField getOrderNumber()
    {
        return orderNumber;
    }

    public TextField getPrice()
    {
        return price;
    }

    public RadioButton getSellCheck()
    {
        return sellCheck;
    }

    public TextField getTradeDate()
    {
        return tradeDate;
    }

    public TextField getTradeSlipNumber()
    {
        return tradeSlipNumber;
    }

    public TextField getUnits()
    {
        return units;
    }

    @Override
    public ButtonState getButtonState()
    {
        // A new wrapper is created on every call, so the caller that disables the buttons must
        // restore them through the same instance.
        return new ButtonState(cancelTradeButton, closeButton);
    }

    private void configureBuySell()
    {
        // Both buttons are watched, and any change on either recomputes styles from the state of
        // both, so it does not matter which one changes first.
        buyCheck.selectedProperty().addListener(
            new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    updateBuySell();
                }
            }
        );

        sellCheck.selectedProperty().addListener(
            new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    updateBuySell();
                }
            }
        );

        // Applies styles for the initial selection. The presenter's later setSelected calls reach
        // updateBuySell through the listeners.
        updateBuySell();
    }

    private void updateBuySell()
    {
        // The pane's styles are derived from both radio buttons together.
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
    }
}
