/*
 * A spinner control: a NumberField that keeps its text and a BigDecimal number in step, beside a
 * column of up and down buttons. The buttons and the up and down keys call step, which reads the
 * current number and asks incrementNumber or decrementNumber for the next one. It then writes that
 * number back, so the text updates through the field's listener. Stepping and the buttons both
 * stop while the field is not editable.
 */
package au.com.bravitro.trademax.client.support.textfield;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A number field with up and down buttons (and the up and down keys) that step its number; by one
 * unless a subclass steps otherwise.
 */
public class NumberSpinner extends HBox {

    /**
     * A text field that also holds its text as a number: null while the text is empty or is no
     * number (grouping commas allowed).
     */
    public static class NumberField extends TextField {

        private final ObjectProperty<BigDecimal> number = new SimpleObjectProperty<>(this, "number");
        /**
         * Guards the two listeners below against each other: while one is writing, the other does
         * nothing. Typed text such as 1,000 therefore stays as typed with the number at 1000. Text
         * that is no number also stays, with the number null, instead of being rewritten to an
         * empty field.
         */
        private boolean syncing;

        public NumberField() {
            textProperty().addListener((observable, oldText, newText) -> {
                if (!syncing) {
                    syncing = true;
                    try {
                        number.set(parse(newText));
                    } finally {
                        syncing = false;
                    }
                }
            });
            number.addListener((observable, oldNumber, newNumber) -> {
                if (!syncing) {
                    syncing = true;
                    try {
                        setText(newNumber == null ? "" : newNumber.toPlainString());
                    } finally {
                        syncing = false;
                    }
                }
            });
        }

        public ObjectProperty<BigDecimal> numberProperty() {
            return number;
        }

        /**
         * Trims and drops every comma before parsing, so 1,234.5 with surrounding spaces gives
         * 1234.5. Blank text, or text BigDecimal cannot read, gives null rather than throwing.
         */
        private static BigDecimal parse(String text) {
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(text.trim().replace(",", ""));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private final NumberField numberField = new NumberField();

    public NumberSpinner() {
        getStyleClass().add("number-spinner");
        Button up = new Button("\u25B2");
        Button down = new Button("\u25BC");
        for (Button button : new Button[] {up, down}) {
            button.getStyleClass().add("number-spinner-button");
            // Keeps the buttons out of focus traversal, so tab moves past them to the next
            // control.
            button.setFocusTraversable(false);
            button.setMaxHeight(Double.MAX_VALUE);
            button.setStyle("-fx-font-size: 6; -fx-padding: 0 3 0 3;");
            VBox.setVgrow(button, Priority.ALWAYS);
            button.disableProperty().bind(numberField.editableProperty().not());
        }
        up.setOnAction(event -> step(true));
        down.setOnAction(event -> step(false));
        // A filter runs before the field's own key handling, and consuming UP and DOWN keeps them
        // from reaching it; other keys pass through untouched.
        numberField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            switch (event.getCode()) {
                case UP:
                    step(true);
                    event.consume();
                    break;
                case DOWN:
                    step(false);
                    event.consume();
                    break;
                default:
                    break;
            }
        });
        HBox.setHgrow(numberField, Priority.ALWAYS);
        getChildren().addAll(numberField, new VBox(up, down));
    }

    private void step(boolean upwards) {
        if (numberField.isEditable()) {
            BigDecimal value = getNumber();
            setNumber(upwards ? incrementNumber(value) : decrementNumber(value));
        }
    }

    /**
     * Subclasses may override this pair to step differently. An empty field steps from nothing,
     * giving 1 up or -1 down, and 2.5 steps to 3.5 or 1.5.
     */
    protected BigDecimal incrementNumber(BigDecimal value) {
        return value == null ? BigDecimal.ONE : value.add(BigDecimal.ONE);
    }

    protected BigDecimal decrementNumber(BigDecimal value) {
        return value == null ? BigDecimal.ONE.negate() : value.subtract(BigDecimal.ONE);
    }

    public NumberField getNumberField() {
        return numberField;
    }

    public BigDecimal getNumber() {
        return numberField.numberProperty().get();
    }

    public void setNumber(BigDecimal number) {
        numberField.numberProperty().set(number);
    }

    public String getText() {
        return numberField.getText();
    }

    public void setText(String text) {
        numberField.setText(text);
    }

    public StringProperty textProperty() {
        return numberField.textProperty();
    }

    public void setEditable(boolean editable) {
        numberField.setEditable(editable);
    }

    public void clear() {
        numberField.clear();
    }
}
