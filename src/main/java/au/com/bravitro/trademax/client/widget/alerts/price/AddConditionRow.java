/*
 * A row holding a single plus button that asks the given alert view to add a condition row when
 * pressed.
 */
package au.com.bravitro.trademax.client.widget.alerts.price;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

class AddConditionRow extends HBox {

	 AddConditionRow(EditPriceVolumeAlertView editPriceVolumeAlertView) {
		
		setSpacing(2);
		setPadding(new Insets(0,2,0,2));
		setAlignment(Pos.CENTER_LEFT);
		setPrefHeight(26);
		// Negative infinity is the JavaFX marker for using the preferred size, so the min and max
		// settings pin the height at 26, matching ConditionRow.
		setMinHeight(Double.NEGATIVE_INFINITY);
		setMaxHeight(Double.NEGATIVE_INFINITY);
		
		final Button addButton = ConditionRow.makeButton(ComponentIcons.makePlusIcon());
		addButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent e) {
				editPriceVolumeAlertView.addRow();
			}
		});
		getChildren().add(addButton);
		
	}
}
