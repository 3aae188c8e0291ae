/*
 * Keeps a boolean property in two-way sync with a string property that holds Y/N flags. The
 * constructor first normalizes the string and then adds a listener on each side that copies a
 * change across. Last, it loads the current string into the boolean. A shared ignoreUpdates flag
 * stops each copy from triggering the opposite listener and bouncing back.
 */
package au.com.bravitro.trademax.client.widget.broker.util;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Converts boolean to a Y/N String.
 */
public class YesNoFlagBooleanProperty extends SimpleBooleanProperty {
    /**
     * True while one side is being written from the other; both listeners do nothing while it is
     * set.
     */
    private boolean ignoreUpdates = false;

    public YesNoFlagBooleanProperty(final StringProperty flagProperty) {
        // Make sure the string value follows convention (and value is set).
        flagProperty.setValue(YesNoFlagType.forFlag(flagProperty.get()).getFlag());

        flagProperty.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String s, String s1) {
                if (!ignoreUpdates) {
                    ignoreUpdates = true;
                    // Text other than y or n in either case, or null, gives false; the string
                    // itself stays as written, because the boolean listener is suppressed here.
                    YesNoFlagBooleanProperty.this.setValue(YesNoFlagType.valueForFlag(s1));
                    ignoreUpdates = false;
                }
            }
        });

        // If somebody updates the boolean.
        addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (!ignoreUpdates) {
                    ignoreUpdates = true;
                    flagProperty.setValue(YesNoFlagType.flagForValue(newValue));
                    ignoreUpdates = false;
                }
            }
        });

        // And set current value.
        ignoreUpdates = true;
        // The guard keeps the boolean listener from writing the flag back during this first load.
        setValue(YesNoFlagType.valueForFlag(flagProperty.get()));
        ignoreUpdates = false;
    }

}
