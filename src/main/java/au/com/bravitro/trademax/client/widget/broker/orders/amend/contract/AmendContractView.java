/*
 * Holds the Contract tab's controls: one remark text field and six check boxes. FXMLLoader injects
 * each by field name, and AmendContractController reads and writes them.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.contract;

import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class AmendContractView extends AmendOrderSubView<AmendContractController>
{
    @FXML
    TextField remarks;

    @FXML
    CheckBox showNett;
    @FXML
    CheckBox allowPartialOrders;
    @FXML
    CheckBox consolidateBookings;

    @FXML
    CheckBox cNotePerShortSell;
    @FXML
    CheckBox cNotePerTrade;
    @FXML
    CheckBox cNotePerAsPrincipal;
}
