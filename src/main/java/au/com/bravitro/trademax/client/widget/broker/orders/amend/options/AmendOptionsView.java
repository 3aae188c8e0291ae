/*
 * Holds the combination reference text field injected from FXML, which the options controller
 * fills, enables and reads back.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.options;

import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class AmendOptionsView extends AmendOrderSubView<AmendOptionsController> {

    @FXML TextField combinationRef;
}
