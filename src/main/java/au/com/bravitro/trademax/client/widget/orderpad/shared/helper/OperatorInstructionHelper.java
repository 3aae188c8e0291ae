package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import javafx.scene.control.TextField;

/**
 * Marks an order pad's operator instructions field while it holds text, so an instruction for
 * the operator stands out.
 */
public final class OperatorInstructionHelper {

    private static final String STYLE_CLASS = "operator-instructions-entered";

    private OperatorInstructionHelper() {
    }

    public static void applyStyle(TextField operatorInstructions) {
        operatorInstructions.textProperty().addListener((observable, oldValue, newValue) -> style(operatorInstructions));
        style(operatorInstructions);
    }

    private static void style(TextField operatorInstructions) {
        String text = operatorInstructions.getText();
        operatorInstructions.getStyleClass().remove(STYLE_CLASS);
        if (text != null && !text.trim().isEmpty()) {
            operatorInstructions.getStyleClass().add(STYLE_CLASS);
        }
    }
}
