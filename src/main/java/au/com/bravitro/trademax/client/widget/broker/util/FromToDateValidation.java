/*
 * Checks two date fields as a from/to range and marks the faulty field with an error shown to its
 * right. Each field gets its own error visualizer tied to its date value. isValid clears both
 * markers and then reports the first failure it finds. unbind releases both visualizers once the
 * fields are no longer checked.
 */
package au.com.bravitro.trademax.client.widget.broker.util;

import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;

import javafx.geometry.Side;

/**
 * Need to cross-visualize date fields
 */
public class FromToDateValidation {
    private final DateTextField fromDate;
    private final DateTextField toDate;
    private final AdHocErrorVisualizer fromDateError;
    private final AdHocErrorVisualizer toDateError;

    public FromToDateValidation(DateTextField fromDate, DateTextField toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;

        fromDateError = new AdHocErrorVisualizer(fromDate, fromDate.dateValueProperty(), Side.RIGHT);
        toDateError = new AdHocErrorVisualizer(toDate, toDate.dateValueProperty(), Side.RIGHT);
    }

    public void unbind() {
        fromDateError.unbind();
        toDateError.unbind();
    }

    public boolean isValid() {
        // Clearing first means a marker from an earlier call never lingers after its field has
        // been fixed.
        fromDateError.clear();
        toDateError.clear();

        if (fromDate.dateValueProperty().getValue() == null) {
            fromDateError.showError("Enter a value");
            return false;
        }

        // This is reached only once the from date is present, so at most one missing-value message
        // shows at a time.
        if (toDate.dateValueProperty().getValue() == null) {
            toDateError.showError("Enter a value");
            return false;
        }

        // Equal dates also fail, since before is strict; both fields are marked because neither
        // one alone is at fault.
        if (!fromDate.getDateValue().before(toDate.getDateValue())) {
            fromDateError.showError("'From' must be before 'To'");
            toDateError.showError("'From' must be before 'To'");
            return false;
        }

        return true;
    }
}
