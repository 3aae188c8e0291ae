/*
 * Builds the title tag for a comparison overlay: a 25-pixel-high row holding the security code
 * label and an "x" button, styled as "chart-indicator-tag" and "comparison".
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class CompareWithSecurityTag extends HBox {
    private final Button removeTagButton;

    public CompareWithSecurityTag(String security) {
        setPrefHeight(25);
        getStyleClass().addAll("chart-indicator-tag", "comparison");

        Label label = new Label(security);

        removeTagButton = new Button("x");
        removeTagButton.getStyleClass().add("remove-button");

        getChildren().setAll(label, removeTagButton);
    }

    public void setRemoveEventHandler(EventHandler<ActionEvent> eventHandler) {
        // setOnAction replaces any earlier handler; until this is called, the button does nothing.
        removeTagButton.setOnAction(eventHandler);
    }
}
