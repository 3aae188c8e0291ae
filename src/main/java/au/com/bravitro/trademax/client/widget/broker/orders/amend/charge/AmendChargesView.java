/*
 * Charges tab view with three selectors, four text fields and two checkboxes bound from FXML. The
 * brokerage and admin-fee selectors are each tied to a percentage field. Choosing a listed charge
 * clears and disables that field, while choosing the null entry, labelled "Percentage", enables it
 * and sets it to "0". The constructor installs converters and listeners and relies on the base
 * class having already bound the controls.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.charge;

import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class AmendChargesView
        extends AmendOrderSubView<AmendChargesController> {

    @FXML ChoiceBox<BrokerChargeProxy> brokerage;
    @FXML ChoiceBox<BrokerCodeProxy> brokerageClass;
    @FXML ChoiceBox<BrokerChargeProxy> adminFee;
    @FXML TextField flatValue;
    @FXML TextField minimum;
    @FXML TextField adminFeePercentage;
    @FXML TextField brokeragePercentage;
    @FXML CheckBox chargeAppMoney;
    @FXML CheckBox brokerageOnAppMoney;

    /**
     * The base class field initializer has bound the FXML controls before this body runs, so they
     * are non-null here.
     */
    public AmendChargesView() {
        configureBrokerageClass();
        configureBrokerage();
        configureAdminFee();
    }

    private void configureAdminFee() {
        adminFee.setConverter(new ComboBoxStringConverter<BrokerChargeProxy>() {

            @Override
            public String toString(BrokerChargeProxy brokerChargeProxy) {
                // Labels the null entry that the controller inserts at index 0.
                return brokerChargeProxy == null ? "Percentage" :  brokerChargeProxy.chargeDescrProperty().get();
            }
        });    
        // Listens on the selection model, so the percentage field is updated both by user picks
        // and by the controller's setValue calls.
        adminFee.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerChargeProxy> () {

            @Override
            public void changed( ObservableValue<? extends BrokerChargeProxy> observableValue,
                                 BrokerChargeProxy chargeProxy,
                                 BrokerChargeProxy newValue) {
                updateAdminFeePercentage();
            }
        });
        // Runs once at construction, when nothing is selected yet, so the field starts enabled
        // with "0".
        updateAdminFeePercentage();
    }

    private void configureBrokerageClass() {
        brokerageClass.setConverter(new ComboBoxStringConverter<BrokerCodeProxy>() {

            @Override
            public String toString(BrokerCodeProxy brokerCodeProxy) {
                // Shows blank text for the null no-class entry.
                return  brokerCodeProxy == null ? "" : brokerCodeProxy.descriptionProperty().get();
            }
        }); 
    }

    private void configureBrokerage() {
        brokerage.setConverter(new ComboBoxStringConverter<BrokerChargeProxy>() {

            @Override
            public String toString(BrokerChargeProxy brokerChargeProxy) {
                return  brokerChargeProxy == null ? "Percentage" : brokerChargeProxy.chargeDescrProperty().get();
            }
        }); 
        brokerage.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerChargeProxy> () {

            @Override
            public void changed( ObservableValue<? extends BrokerChargeProxy> observableValue,
                                 BrokerChargeProxy chargeProxy,
                                 BrokerChargeProxy newValue) {
                updateBrokeragePercentage();
            }
        });
        updateBrokeragePercentage();
    } 

    private void updateAdminFeePercentage() {
        if(adminFee.getValue() != null){
            // Null text here and empty text are treated the same by the controller's isNullOrEmpty
            // checks.
            adminFeePercentage.setText(null);
            adminFeePercentage.setDisable(true);
        }else{
            // Resetting to "0" means switching back to Percentage discards any earlier value, and
            // the field then validates as zero.
            adminFeePercentage.setText("0");
            adminFeePercentage.setDisable(false);
        }
    }
    
    private void updateBrokeragePercentage() {
        if(brokerage.getValue() != null){
            brokeragePercentage.setText(null);
            brokeragePercentage.setDisable(true);
        }else{
            brokeragePercentage.setText("0");
            brokeragePercentage.setDisable(false);
        }
    }    
}
