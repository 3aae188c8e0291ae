/*
 * Binds the payment part's FXML controls and links them to the controller. The constructor sets up
 * how each combo displays its items: generation methods through BrokerCodeStringConverter, and
 * settlement types by their description. Each change of the selected settlement type passes its
 * type code to the controller's onFinSettTypeChange, which sets which bank fields can be edited.
 * showFinSettDetail handles the account button by asking the controller to open the bank account
 * dialog.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.payment;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class AmendPaymentView extends AmendOrderSubView<AmendPaymentController> {

    @FXML ComboBox<BrokerCodeProxy> genMethodType;
    @FXML ComboBox<BrokerFinSettlementProxy> finSettType;
    @FXML TextField bankName;
    @FXML TextField bsbNumber;
    @FXML TextField bankAccountNumber;
    @FXML TextField bsbDetails;
    @FXML TextField bankAccountDetails;
    @FXML TextField bankAccountName;
    @FXML Button bankAccountDetailsButton;
    @FXML Button bsbDetailsButton;

    public AmendPaymentView() {
        configureGenMethodType();
        configureFinSettType();
    }

    private void configureGenMethodType() {
        genMethodType.setConverter(new BrokerCodeStringConverter());
    }

    private void configureFinSettType() {
        finSettType.setConverter(new ComboBoxStringConverter<BrokerFinSettlementProxy>(){

            @SuppressWarnings("deprecation")
            @Override
            public String toString(BrokerFinSettlementProxy brokerFinSettlementProxy) {
                // A null item is shown as an empty string instead of failing.
                return brokerFinSettlementProxy == null ? "" : brokerFinSettlementProxy.descriptionProperty().get();
            }
        });

        // The listener also runs when the controller sets the value in code, as fillFinSettTypes
        // does, and not only when the user picks an entry.
        finSettType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerFinSettlementProxy>(){

            @SuppressWarnings("deprecation")
            @Override
            public void changed(ObservableValue<? extends BrokerFinSettlementProxy> observableValue,
                    BrokerFinSettlementProxy old, BrokerFinSettlementProxy newSettlementType) {
                // Only the type code is passed on, with null when the selection is cleared, which
                // the controller treats as a non-direct-transfer type.
                getController().onFinSettTypeChange(newSettlementType != null ? newSettlementType.settlementTypeProperty().get() : null);
            }
        });

    }

    @FXML
    public void showFinSettDetail(ActionEvent event){
        getController().selectFinSettDetail();
    }


}
