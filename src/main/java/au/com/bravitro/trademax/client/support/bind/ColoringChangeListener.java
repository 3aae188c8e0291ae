package au.com.bravitro.trademax.client.support.bind;

import java.math.BigDecimal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Colours a node by the sign of a value: style class "positiveNumber" above zero, "negativeNumber"
 * below, neither for zero or null.
 */
public class ColoringChangeListener implements ChangeListener<BigDecimal> {

    private static final String POSITIVE = "positiveNumber";
    private static final String NEGATIVE = "negativeNumber";

    private final Node node;

    public ColoringChangeListener(Node node) {
        this.node = node;
    }

    @Override
    public void changed(ObservableValue<? extends BigDecimal> observable, BigDecimal oldValue, BigDecimal newValue) {
        applyColoring(newValue);
    }

    public void applyColoring(BigDecimal value) {
        node.getStyleClass().removeAll(POSITIVE, NEGATIVE);
        if (value != null && value.signum() > 0) {
            node.getStyleClass().add(POSITIVE);
        } else if (value != null && value.signum() < 0) {
            node.getStyleClass().add(NEGATIVE);
        }
    }
}
