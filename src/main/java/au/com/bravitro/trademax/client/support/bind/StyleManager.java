package au.com.bravitro.trademax.client.support.bind;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * Keeps a node's style classes in step with a value: applies them for the current value at once
 * and again on each change, until {@link #dispose()}.
 */
public abstract class StyleManager<T> {

    private final ObservableValue<T> observableValue;
    private final ChangeListener<T> listener;

    protected StyleManager(Node targetNode, ObservableValue<T> observableValue) {
        this.observableValue = observableValue;
        this.listener = (observable, oldValue, newValue) -> processStylesForChange(targetNode.getStyleClass(), oldValue, newValue);
        observableValue.addListener(listener);
        processStylesForChange(targetNode.getStyleClass(), null, observableValue.getValue());
    }

    /**
     * Sets the style classes for a change of the value.
     */
    protected abstract void processStylesForChange(ObservableList<String> styleClass, T oldValue, T newValue);

    /**
     * Stops following the value; the node keeps its last style classes.
     */
    public void dispose() {
        observableValue.removeListener(listener);
    }
}
