package au.com.bravitro.trademax.client.support.daterange;

import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.date.TimeBehaviour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ValidatorFactory;
import javax.validation.groups.Default;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * A from and a to date field. {@link #validate} checks the range against the rules of
 * {@link DateRange} and marks the widget with the messages of the broken ones.
 */
public class DateRangeWidget extends HBox {

    private static final String ERROR_STYLE = "date-range-error";

    private final DateTextField fromField = new DateTextField();
    private final DateTextField toField = new DateTextField();
    private final Label errorLabel = new Label();
    private ValidatorFactory validatorFactory;

    public DateRangeWidget() {
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("date-range-widget");
        fromField.setTimeBehaviour(TimeBehaviour.START_OF_DAY);
        toField.setTimeBehaviour(TimeBehaviour.END_OF_DAY);
        errorLabel.getStyleClass().add("error-label");
        errorLabel.setVisible(false);
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        getChildren().addAll(new Label("From"), fromField, new Label("To"), toField, errorLabel);
    }

    /**
     * Sets the factory whose validator {@link #validate} uses.
     */
    public void init(ValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    public ObjectProperty<Date> fromProperty() {
        return fromField.dateValueProperty();
    }

    public ObjectProperty<Date> toProperty() {
        return toField.dateValueProperty();
    }

    /**
     * Checks the basic rules and those of the given groups; shows the messages of the broken ones.
     *
     * @return whether the range keeps them all
     */
    public boolean validate(Class<?>... groups) {
        List<Class<?>> allGroups = new ArrayList<>();
        allGroups.add(Default.class);
        allGroups.addAll(Arrays.asList(groups));
        Set<ConstraintViolation<DateRange>> violations = validatorFactory.getValidator()
                .validate(new DateRange(fromProperty().get(), toProperty().get()), allGroups.toArray(new Class<?>[0]));
        StringBuilder messages = new StringBuilder();
        for (ConstraintViolation<DateRange> violation : violations) {
            if (messages.length() > 0) {
                messages.append('\n');
            }
            messages.append(violation.getMessage());
        }
        boolean valid = violations.isEmpty();
        errorLabel.setText(valid ? "" : "!");
        errorLabel.setTooltip(valid ? null : new Tooltip(messages.toString()));
        errorLabel.setVisible(!valid);
        getStyleClass().remove(ERROR_STYLE);
        if (!valid) {
            getStyleClass().add(ERROR_STYLE);
        }
        return valid;
    }
}
