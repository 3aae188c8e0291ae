package au.com.bravitro.trademax.client.support.pinfield;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A field for a numeric one-time code: it takes digits only.
 */
public class PinField extends TextField {

    public PinField() {
        getStyleClass().add("pin-field");
        setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("\\d*") ? change : null));
    }
}
