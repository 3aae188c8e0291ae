/*
 * Presents the linked account balances of a risk calculation in a table node built by the
 * constructor and refilled through setData.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.LinkedAccountBalanceProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.shared.LinkedAccountsTable;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Sub tab for displaying linked accounts within a risk calculation
 */
public class AccountLinkedAccountsSubTab implements HasNode {

	@FXML
	private LinkedAccountsTable linkedAccountsTable;

	private final Node node;

	public AccountLinkedAccountsSubTab() {
		this.node = FXBinder.createAndBindUi(this);
	}

	public void setData(List<LinkedAccountBalanceProxy> linkedAccounts) {
		// Every call replaces the whole row list; nothing is merged with earlier data.
		linkedAccountsTable.getTableView().getItems().setAll(linkedAccounts);
	}

	@Override
	public Node getNode() {
		return node;
	}
}
