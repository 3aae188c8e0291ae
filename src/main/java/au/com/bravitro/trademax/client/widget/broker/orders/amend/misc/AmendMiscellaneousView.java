/*
 * Holds the Miscellaneous tab's controls, which FXMLLoader injects by field name. The view keeps
 * the short-sell type combo box enabled only while the allow-short-sell box is ticked. The
 * constructor sets a code converter on each of the three code combo boxes, listens to the check
 * box's selected state, and applies the enable rule once.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class AmendMiscellaneousView extends AmendOrderSubView<AmendMiscellaneousController>
{
    @FXML
    ComboBox<BrokerCodeProxy> stampDuty;
    @FXML
    ComboBox<BrokerCodeProxy> gstType;
    @FXML
    ComboBox<BrokerCodeProxy> shortSellType;

    @FXML
    TextField orderTakerBranch;
    @FXML
    TextField department;
    @FXML
    TextField buyBackOrderRefNo;

    @FXML
    CheckBox sendTFN;
    @FXML
    CheckBox allowShortSell;
    @FXML
    Label notesTfnMessage;

    public AmendMiscellaneousView()
    {
        stampDuty.setConverter(new BrokerCodeStringConverter());
        gstType.setConverter(new BrokerCodeStringConverter());
        shortSellType.setConverter(new BrokerCodeStringConverter());
        // The listener ignores the values it is passed and rereads the check box itself.
        allowShortSell.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean newValue, Boolean oldValue)
            {
                updateShortSellState();
            }
        });
        // Applied once here because the listener runs only on later changes to the selected state.
        updateShortSellState();
    }

    private void updateShortSellState()
    {
        // Only the short-sell type combo box is changed here; the controller separately disables
        // allowShortSell for orders that are not sells.
        shortSellType.setDisable(!allowShortSell.isSelected());
    }
}
