/*
 * Declares the scrip settlement controls injected from FXML and hands them to
 * ScripSettlementPresenter, which fills, reads and saves them. The constructor builds and binds
 * the UI, then gives the three code combo boxes a BrokerCodeStringConverter for their display
 * text. The save button's action is passed straight to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.scrip;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class ScripSettlementView extends AbstractFXView<ScripSettlementPresenter> {
    
    @FXML
    TextField sellSettlementDays;
    
    @FXML
    TextField buySettlementDays;
    
    @FXML
    ComboBox<BrokerCodeProxy> countryOfResidence;

    @FXML
    ComboBox<BrokerCodeProxy> settlementMethod;
    
    @FXML
    ComboBox<BrokerCodeProxy> defaultRegister;
    
    @FXML
    CheckBox partSettlement;
    
    @FXML
    Button saveButton;

    public ScripSettlementView() {
        
        // Runs before the converter lines, which use the @FXML combo boxes.
        initWidget(FXBinder.createAndBindUi(this));
        
        countryOfResidence.setConverter(new BrokerCodeStringConverter());
        settlementMethod.setConverter(new BrokerCodeStringConverter());
        defaultRegister.setConverter(new BrokerCodeStringConverter());
    }
    
    /**
     * Referenced from the FXML as the save action; the event itself is not used.
     */
    @FXML
    public void onSave(ActionEvent event) {
        getPresenter().onSave();
    }

}
