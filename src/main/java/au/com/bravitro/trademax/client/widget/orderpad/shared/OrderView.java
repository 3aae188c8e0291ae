/*
 * Exposes an order view's account and instrument text fields as JavaFX TextField controls.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import javafx.scene.control.TextField;

public interface OrderView
{
    TextField getAccountDetails();

    TextField getAccountNumber();

    TextField getAccountName();

    TextField getInstrumentId();
}
