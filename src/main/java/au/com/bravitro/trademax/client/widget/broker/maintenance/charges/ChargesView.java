/*
 * Shows each charge as a combo box plus a free-text custom field, and keeps the two exclusive.
 * Typing custom text selects the first entry, which the presenter fills with the null None value.
 * Choosing a real entry clears the text. Null entries render as empty strings, and Save hands off
 * to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.charges;

import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class ChargesView extends AbstractFXView<ChargesPresenter> {

    @FXML
    ComboBox<BrokerChargeProxy> brokerage;

    @FXML
    ComboBox<BrokerChargeProxy> adminFee;

    @FXML
    ComboBox<BrokerCodeProxy> stampDuty;

    @FXML
    ComboBox<BrokerCodeProxy> gstType;

    @FXML
    TextField brokerageCustom;

    @FXML
    TextField adminFeeCustom;

    @FXML
    Button saveButton;

    public ChargesView() {
        // Loads the FXML and injects the annotated fields, so every converter and listener below
        // must come after this call.
        initWidget(FXBinder.createAndBindUi(this));

        // The null None placeholder renders as an empty string, not through its description.
        brokerage.setConverter(new ComboBoxStringConverter<BrokerChargeProxy>() {
            @Override
            public String toString(BrokerChargeProxy brokerChargeProxy) {
                return brokerChargeProxy == null ? "" : brokerChargeProxy.chargeDescrProperty().get();
            }
        });
        adminFee.setConverter(new ComboBoxStringConverter<BrokerChargeProxy>() {
            @Override
            public String toString(BrokerChargeProxy brokerChargeProxy) {
                return brokerChargeProxy == null ? "" : brokerChargeProxy.chargeDescrProperty().get();
            }
        });
        stampDuty.setConverter(new BrokerCodeStringConverter());
        gstType.setConverter(new BrokerCodeStringConverter());

        adminFeeCustom.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Non-empty text selects index 0, the null None entry; the selection listeners
                // clear text only for non-null items, so the typed text survives.
                if (!Strings.isNullOrEmpty(newValue)) {
                    adminFee.getSelectionModel().selectFirst();
                }
            }
        });
        brokerageCustom.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                if (!Strings.isNullOrEmpty(newValue)) {
                    brokerage.getSelectionModel().selectFirst();
                }
            }
        });
        brokerage.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerChargeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerChargeProxy> observableValue, BrokerChargeProxy oldValue, BrokerChargeProxy newValue) {
                // Picking a real brokerage entry wipes the custom text, so setCurrentValues then
                // sends the entry's code.
                if (newValue != null) {
                    brokerageCustom.textProperty().set("");
                }
            }
        });
        adminFee.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerChargeProxy>() {
            @Override
            public void changed(ObservableValue<? extends BrokerChargeProxy> observableValue, BrokerChargeProxy oldValue, BrokerChargeProxy newValue) {
                // Admin fee gets a default that brokerage lacks: choosing None with an empty
                // custom field writes "0", which validateForm then accepts as a numeric custom
                // fee.
                if (newValue != null) {
                    adminFeeCustom.textProperty().set("");
                } else if (Strings.isNullOrEmpty(adminFeeCustom.getText())) {
                    // This write fires the text listener above, which reselects index 0; that
                    // entry is already null, so no further change follows.
                    adminFeeCustom.textProperty().set("0");
                }
            }
        });
    }

    @FXML
    public void onSave() {
        getPresenter().onUpdateCharges();
    }
}
