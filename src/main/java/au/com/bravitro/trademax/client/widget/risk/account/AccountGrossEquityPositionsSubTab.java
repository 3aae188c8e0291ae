/*
 * Wraps a gross-equity-positions table as a node for a risk tab; the constructor binds the UI and
 * setData fills the table.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.GrossEquityPositionProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.shared.GrossEquityPositionsTable;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Sub tab for displaying gross equity positions
 */
public class AccountGrossEquityPositionsSubTab implements HasNode {

	@FXML
	private GrossEquityPositionsTable grossEquityPositions;

	private final Node node;

	public AccountGrossEquityPositionsSubTab() {
		this.node = FXBinder.createAndBindUi(this);
	}

	public void setData(List<GrossEquityPositionProxy> grossEquityPositions) {
		// The this qualifier is needed because the parameter shares the field's name; setAll swaps
		// out all old rows.
		this.grossEquityPositions.getTableView().getItems().setAll(grossEquityPositions);
	}

	@Override
	public Node getNode() {
		return node;
	}
}
