/*
 * Holds the Settlement tab's FXML-bound controls, which AmendSettlementController reads and fills.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.settlement;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class AmendSettlementView extends AmendOrderSubView<AmendSettlementController> {

	@FXML
	ComboBox<BrokerCodeProxy> settFxTypes;

	@FXML
	TextField cmtBalance;

	@FXML
	TextField fxRate;

	@FXML
	TextField daysToSettle;

	@FXML
	TextField address1;

	@FXML
	TextField address2;

	@FXML
	TextField address3;

	@FXML
	TextField address4;

	@FXML
	TextField address5;

	@FXML
	TextField address6;

	@FXML
	TextField postCode;

	public AmendSettlementView() {
		// settFxTypes must already be bound when this body runs, and the converter sets how each
		// BrokerCodeProxy appears in the combo box.
		this.settFxTypes.setConverter(new BrokerCodeStringConverter());
	}
}
