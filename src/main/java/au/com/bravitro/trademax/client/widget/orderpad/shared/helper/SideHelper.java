package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.StyleClassUtils;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;

/**
 * Sets the buy or sell style class on an order pad node. The two classes are always cleared first,
 * so at most one of them remains afterwards.
 */
public class SideHelper {
	public static void clearSideStyles(Node pane) {
		StyleClassUtils.removeAllStyleClasses(pane, "buyOrderPad", "sellOrderPad");
	}

	public static void applySideStyles(Node pane, SideTypeProxy side) {
		clearSideStyles(pane);

		// Any other side, including null, leaves the pane with neither class.
		if (side == SideTypeProxy.BUY) {
			StyleClassUtils.addStyleClass(pane, "buyOrderPad");
		} else if (side == SideTypeProxy.SELL) {
			StyleClassUtils.addStyleClass(pane, "sellOrderPad");
		}
	}

	public static void applySideStyles(Node pane, RadioButton buyCheck, RadioButton sellCheck) {
		clearSideStyles(pane);

		// Buy wins if both buttons are selected, and with neither selected the pane stays cleared.
		if (buyCheck.isSelected()) {
			applySideStyles(pane, SideTypeProxy.BUY);
		} else if (sellCheck.isSelected()) {
			applySideStyles(pane, SideTypeProxy.SELL);
		}
	}
}
