/*
 * Wraps an additional-stock table in a node for a risk tab: the constructor builds the UI, getNode
 * hands that node to the container, and setData pushes rows into the table.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.AdditionalAvailableStockProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.risk.shared.AdditionalStockTable;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Sub tab for displaying additional stock
 */
public class AccountAdditionalStockSubTab implements HasNode
{
    @FXML
    private AdditionalStockTable additionalStockTable;

    private final Node node;

    public AccountAdditionalStockSubTab()
    {
        this.node = FXBinder.createAndBindUi(this);
    }

    public void setData(final List<AdditionalAvailableStockProxy> additionalStock)
    {
        // setAll drops the previous rows, so each call shows only the latest list.
        additionalStockTable.getTableView().getItems().setAll(additionalStock);
    }


    @Override
    public Node getNode()
    {
        return node;
    }
}
