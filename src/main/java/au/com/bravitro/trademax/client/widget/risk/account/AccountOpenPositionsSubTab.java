/*
 * Shows a risk calculation's open positions in a table whose selected row can be dragged out as a
 * risk position value. onInit loads column order and visibility from the widget context under the
 * keys it is given. saveContext writes them back under the same keys, and does nothing until
 * onInit has stored both keys. getTableConfigButton supplies a control for configuring the same
 * table.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.RiskPositionBean;
import au.com.bravitro.trademax.client.domain.risk.RiskPositionProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.shared.RiskPositionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.TableConfigUtil;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Sub tab for showing open positions within a risk calculation
 */
public class AccountOpenPositionsSubTab implements HasNode {

	@FXML
	RiskPositionsTable openPositionsTable;

	private final Node node;
	/**
	 * Null until onInit; saveContext checks both keys.
	 */
	private String columnOrderKey;
	private String columnVisibilityKey;

	public AccountOpenPositionsSubTab() {
		this.node = FXBinder.createAndBindUi(this);

		// Each drag takes the currently selected row, not the row under the pointer.
		openPositionsTable.addRowDragHandler(new MyTableView.RowDragHandler() {
            @Override
            public DragValue getDragValue() {
                RiskPositionProxy selected = openPositionsTable.getSelectionModel().selectedItemProperty().get();
                RiskPositionBean riskPositionBean = RiskPositionBean.fromRiskPositionProxy(selected);
                // With no selection the handler returns null rather than a drag value.
                if (selected != null) return new DragValue(DragValue.Type.RISK_POSITION, riskPositionBean);

                return null;
            }
        });

	}

	public void onInit(WidgetContext context, String columnOrderKey, String columnVisibilityKey)
	{
		this.columnOrderKey = columnOrderKey;
		this.columnVisibilityKey = columnVisibilityKey;

		TableViewSortUtil.setOrderSpec(openPositionsTable, context.getUserData(columnOrderKey));
		TableViewSortUtil.setVisibleSpec(openPositionsTable, context.getUserData(columnVisibilityKey));
	}

	public void saveContext(WidgetContext context)
	{
		// Both keys are needed; without onInit nothing is written, so no null keys reach the
		// context.
		if (columnOrderKey != null && columnVisibilityKey != null)
		{
			context.setUserData(columnOrderKey, TableViewSortUtil.getOrderSpec(openPositionsTable));
			context.setUserData(columnVisibilityKey, TableViewSortUtil.getVisibleSpec(openPositionsTable));
		}
	}

	public Node getTableConfigButton()
	{
		return TableConfigUtil.createTableConfigButton(openPositionsTable);
	}

	public void setData(List<RiskPositionProxy> data) {
		openPositionsTable.getItems().setAll(data);
	}

	@Override
	public Node getNode() {
		return node;
	}
}
