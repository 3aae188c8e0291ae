/*
 * A horizontal tag that shows an indicator's title as a hyperlink next to an "x" remove button;
 * callers attach the action for each. bindToParameters keeps the title in step with a parameter
 * map, and unbindFromParameters detaches that listener again.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.MapProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;

public class IndicatorTag extends HBox {

    private final Hyperlink hyperlink;
    private final Button removeTagButton;
    private RemoveHandler parameterListenerRemoveHandle;

    public IndicatorTag() {
        setPrefHeight(25);
        getStyleClass().add("chart-indicator-tag");
        hyperlink = new Hyperlink();
        removeTagButton = new Button("x");
        removeTagButton.getStyleClass().add("remove-button");
        getChildren().setAll(hyperlink, removeTagButton);
    }

    /**
     * The listener fires only when the parameters change, so no title is set here; the caller sets
     * the starting text with setText. The returned handle is kept so unbindFromParameters can
     * detach the listener.
     */
    public void bindToParameters(final MapProperty<String, String> parameters,
            final AbstractIndicator indicator) {
        parameterListenerRemoveHandle =
                ListenerUtils.addListener(parameters, new InvalidationListener() {
                    @Override public void invalidated(Observable observable) {
                        setText(indicator.getTitleText(parameters));
                    }
                });
    }

    public void unbindFromParameters() {
        // Does nothing if the tag was never bound.
        if (parameterListenerRemoveHandle != null)
            parameterListenerRemoveHandle.remove();
    }

    public void setRemoveEventHandler(EventHandler<ActionEvent> eventHandler) {
        removeTagButton.setOnAction(eventHandler);
    }

    public void setTextOnAction(EventHandler<ActionEvent> eventHandler) {
        hyperlink.setOnAction(eventHandler);
    }

    public void setText(String text) {
        hyperlink.setText(text);
    }
}
