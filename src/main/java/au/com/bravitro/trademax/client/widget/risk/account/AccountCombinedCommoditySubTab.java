/*
 * Shows combined commodity results in one table node. Besides replacing rows through setData, it
 * passes an observable include-additional-margin flag through to the table. It also exposes the
 * table itself so callers can reach it directly.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.shared.CombinedCommodityTable;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * A Sub tab for displaying combined commodity results
 */
public class AccountCombinedCommoditySubTab implements HasNode {

	@FXML
	private CombinedCommodityTable combinedCommodityTable;

	private final Node node;

	public AccountCombinedCommoditySubTab() {
		this.node = FXBinder.createAndBindUi(this);
	}

	public void setIncludeAdditionalMarginOption(ObservableValue<Boolean> includeAdditionalMarginOption) {
		// The observable itself is passed rather than its current value, so the table can follow
		// later changes.
		combinedCommodityTable.setIncludeAdditionalMarginOption(includeAdditionalMarginOption);
	}

	public void setData(List<RiskProductResultsProxy> data) {
		// Rows go straight onto the table's items here, not through getTableView.
		combinedCommodityTable.getItems().setAll(data);
	}

	public CombinedCommodityTable getCombinedCommodityTable() {
		return combinedCommodityTable;
	}

	@Override
	public Node getNode() {
		return node;
	}
}
