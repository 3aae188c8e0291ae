/*
 * Shows a credit or debit transaction type on a view: it tints the matching button, clears the
 * other button's style and selects the matching radio button. Any other type leaves the view
 * unchanged.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button;

import au.com.bravitro.trademax.client.orders.Order;

public class TMCButtonHelper {

	private final TMCButtonView view;

	public TMCButtonHelper(TMCButtonView view) {
		this.view = view;
	}

	public void setTransactionType(Order.TransactionType transactionType) {
		switch (transactionType) {
		case CREDIT:
			view.getReceiveButton().setStyle(
					"-fx-background-color: -fx-outer-border, derive(#efcece, 50%), #efcece !important;");
			// Clearing the other button's inline style means only one button stays tinted when the
			// type switches.
			view.getPayButton().setStyle("");
			view.getCreditCheck().setSelected(true);
			break;
		case DEBIT:
			view.getReceiveButton().setStyle("");
			view.getPayButton().setStyle(
					"-fx-background-color: -fx-outer-border, derive(#b6daff, 50%), #b6daff !important;");
			view.getDebitCheck().setSelected(true);
			break;
		default:
			break;
		}
	}

}
