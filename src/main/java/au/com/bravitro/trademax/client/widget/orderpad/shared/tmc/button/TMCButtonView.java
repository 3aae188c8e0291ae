/*
 * Gives access to the receive and pay buttons and the credit and debit radio buttons, so they can
 * be styled and selected.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;

public interface TMCButtonView {

	Button getReceiveButton();

	Button getPayButton();

	RadioButton getCreditCheck();

	RadioButton getDebitCheck();

}
