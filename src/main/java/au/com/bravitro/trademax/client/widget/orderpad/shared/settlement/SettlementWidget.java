/*
 * Holds an order's settlement registration details, six address lines and a post code, as
 * FXML-injected text fields. clear blanks all seven fields. The getters hand the controls
 * themselves to callers, who read or bind their text directly, because no separate value model is
 * kept here.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.settlement;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class SettlementWidget extends GridPane {

    @FXML
    private TextField registrationAddress1;

    @FXML
    private TextField registrationAddress2;

    @FXML
    private TextField registrationAddress3;

    @FXML
    private TextField registrationAddress4;

    @FXML
    private TextField registrationAddress5;

    @FXML
    private TextField registrationAddress6;

    @FXML
    private TextField registrationPostCode;

    public SettlementWidget() {
        // Must complete before any method runs, since every method dereferences the @FXML
        // controls.
        FXBinder.bindRootUi(this);
    }

    public void clear() {
        // Empty strings rather than null are written, so a caller reading getText after clear gets
        // "" from each field.
        registrationAddress1.setText("");
        registrationAddress2.setText("");
        registrationAddress3.setText("");
        registrationAddress4.setText("");
        registrationAddress5.setText("");
        registrationAddress6.setText("");
        registrationPostCode.setText("");
    }


    public TextField getRegistrationAddress1() {
        return registrationAddress1;
    }

    public TextField getRegistrationAddress2() {
        return registrationAddress2;
    }

    public TextField getRegistrationAddress3() {
        return registrationAddress3;
    }

    public TextField getRegistrationAddress4() {
        return registrationAddress4;
    }

    public TextField getRegistrationAddress5() {
        return registrationAddress5;
    }

    public TextField getRegistrationAddress6() {
        return registrationAddress6;
    }

    public TextField getRegistrationPostCode() {
        return registrationPostCode;
    }

}
