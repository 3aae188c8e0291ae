/*
 * Shows one index as three labels: the security code, read once at construction, and the last
 * value and change text, both string bindings recomputed whenever their IndexData properties
 * change. A separate listener on the points change swaps the up or down style class on the change
 * label. The bindings and the listener stay attached to the data until dispose removes them.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.marketdata.data.IndexData;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The index shown in the menu bar: its code, last value and the change since the open, in points
 * and percent. The change is styled up or down by its sign.
 */
public class IndexNode extends HBox {

    private final IndexData indexData;
    private final StringBinding lastText;
    private final StringBinding changeText;
    private final Label change = new Label();
    private final ChangeListener<BigDecimal> changeStyler = (observable, oldValue, newValue) -> styleChange(newValue);

    public IndexNode(IndexData indexData) {
        super(5);
        this.indexData = indexData;
        getStyleClass().add("index-node");
        // A last value of 7123.4 shows as "7,123.40"; null shows "-".
        lastText = Bindings.createStringBinding(() -> format(indexData.lastProperty()), indexData.lastProperty());
        // Depends on both properties, so a change to either rebuilds the whole text: 12.5 points
        // and 0.18 percent give "12.50 (0.18%)".
        changeText = Bindings.createStringBinding(
                () -> format(indexData.pointsChangeSinceOpenProperty()) + " (" + format(indexData.changePercentSinceOpenProperty()) + "%)",
                indexData.pointsChangeSinceOpenProperty(), indexData.changePercentSinceOpenProperty());
        Label last = new Label();
        last.textProperty().bind(lastText);
        change.textProperty().bind(changeText);
        indexData.pointsChangeSinceOpenProperty().addListener(changeStyler);
        // Run once by hand because the listener fires only on later changes; without it the
        // starting sign would go unstyled.
        styleChange(indexData.pointsChangeSinceOpenProperty().get());
        getChildren().addAll(new Label(indexData.getSecurityCode()), last, change);
    }

    /**
     * Stops following the index's values.
     */
    public void dispose() {
        indexData.pointsChangeSinceOpenProperty().removeListener(changeStyler);
        lastText.dispose();
        changeText.dispose();
    }

    private void styleChange(BigDecimal points) {
        // Both classes are cleared first so a sign flip never leaves "up" and "down" together;
        // zero or null leaves neither.
        change.getStyleClass().removeAll("up", "down");
        if (points != null && points.signum() != 0) {
            change.getStyleClass().add(points.signum() > 0 ? "up" : "down");
        }
    }

    private static String format(ObservableObjectValue<BigDecimal> value) {
        return value.get() == null ? "-" : new DecimalFormat("#,##0.00").format(value.get());
    }
}
