/*
 * Holds a lodged-collateral table as a node for a risk tab: the constructor builds the UI, getNode
 * hands it to the container and setData fills the table.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.LodgedCollateralProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.shared.CollateralLodgedTable;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * The sub tab containing account based collateral lodged
 */
public class AccountCollateralLodgedSubTab implements HasNode  {

	@FXML
	private CollateralLodgedTable collateralLodgedTable;

	private final Node node;

	public AccountCollateralLodgedSubTab()
	{
		this.node = FXBinder.createAndBindUi(this);
	}

	public void setData(List<LodgedCollateralProxy> collateralLodged)
	{
		// Replaces every existing row with the given list, so an empty list clears the table.
		collateralLodgedTable.getTableView().getItems().setAll(collateralLodged);
	}

	@Override
	public Node getNode()
	{
		return node;
	}
}
