package au.com.bravitro.trademax.client.support.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.util.StringConverter;

import javax.validation.ConstraintViolation;
import javax.validation.ValidatorFactory;

/**
 * Validates a form bean with Bean Validation, and the text of bound view fields for conversion, and
 * has the attached visualizers show what fails.
 */
public class FormValidator<F> {

    private final ValidatorFactory validatorFactory;
    private final F form;
    private final List<ErrorVisualizer> visualizers = new ArrayList<>();
    private Set<ConstraintViolation<F>> violations = Collections.emptySet();
    /** The message of each form property whose text could not be converted, by property. */
    private final Map<Property<?>, String> conversionErrors = new LinkedHashMap<>();

    public FormValidator(ValidatorFactory validatorFactory, F form) {
        this.validatorFactory = validatorFactory;
        this.form = form;
    }

    /**
     * Keeps a form property and a view property equal, the view's value first.
     */
    public <T> FormValidator<F> bindBidirectional(Property<T> formProperty, Property<T> viewProperty) {
        formProperty.bindBidirectional(viewProperty);
        return this;
    }

    /**
     * Keeps a form property equal to the text of a view property through the converter. Text the
     * converter cannot read leaves the form property as it was and fails validation with a
     * conversion error on the form property.
     */
    public <T> FormValidator<F> bindBidirectional(StringProperty text, Property<T> formProperty, StringConverter<T> converter) {
        return bindBidirectional(text, formProperty, converter, "Invalid value");
    }

    /**
     * As {@link #bindBidirectional(StringProperty, Property, StringConverter)}, with the message
     * of the conversion error.
     */
    public <T> FormValidator<F> bindBidirectional(final StringProperty text, final Property<T> formProperty, final StringConverter<T> converter,
            final String message) {
        final boolean[] syncing = {false};
        text.addListener((observable, oldText, newText) -> {
            if (syncing[0]) {
                return;
            }
            syncing[0] = true;
            try {
                formProperty.setValue(converter.fromString(newText));
                conversionErrors.remove(formProperty);
            } catch (RuntimeException e) {
                conversionErrors.put(formProperty, message);
            } finally {
                syncing[0] = false;
            }
        });
        formProperty.addListener((observable, oldValue, newValue) -> {
            if (syncing[0]) {
                return;
            }
            syncing[0] = true;
            try {
                text.set(converter.toString(newValue));
                conversionErrors.remove(formProperty);
            } finally {
                syncing[0] = false;
            }
        });
        syncing[0] = true;
        try {
            text.set(converter.toString(formProperty.getValue()));
        } finally {
            syncing[0] = false;
        }
        return this;
    }

    /**
     * Keeps a form text property equal to the text the converter gives for the value of a view
     * property (a choice box's, say), and the view value equal to what the converter reads back
     * from the form text when it reads anything. A view value the converter cannot turn into text
     * fails validation with a conversion error on the form property.
     */
    public <T> FormValidator<F> bindBidirectionalToString(Property<T> viewProperty, Property<String> formProperty, StringConverter<T> converter) {
        return bindBidirectionalToString(viewProperty, formProperty, converter, null);
    }

    /**
     * As {@link #bindBidirectionalToString(Property, Property, StringConverter)}, with the message
     * of the conversion error; with a message, no view value at all is an error too.
     */
    public <T> FormValidator<F> bindBidirectionalToString(final Property<T> viewProperty, final Property<String> formProperty,
            final StringConverter<T> converter, final String message) {
        final boolean[] syncing = {false};
        javafx.beans.value.ChangeListener<T> viewChanged = (observable, oldValue, newValue) -> {
            if (syncing[0]) {
                return;
            }
            syncing[0] = true;
            try {
                formProperty.setValue(newValue == null ? null : converter.toString(newValue));
                if (newValue == null && message != null) {
                    conversionErrors.put(formProperty, message);
                } else {
                    conversionErrors.remove(formProperty);
                }
            } catch (RuntimeException e) {
                conversionErrors.put(formProperty, message == null ? "Invalid value" : message);
            } finally {
                syncing[0] = false;
            }
        };
        viewProperty.addListener(viewChanged);
        formProperty.addListener((observable, oldText, newText) -> {
            if (syncing[0]) {
                return;
            }
            T value = newText == null ? null : converter.fromString(newText);
            if (value != null) {
                syncing[0] = true;
                try {
                    viewProperty.setValue(value);
                    conversionErrors.remove(formProperty);
                } finally {
                    syncing[0] = false;
                }
            }
        });
        viewChanged.changed(viewProperty, null, viewProperty.getValue());
        return this;
    }

    /**
     * Forgets the errors found so far and clears what the visualizers show.
     */
    public void clear() {
        violations = Collections.emptySet();
        conversionErrors.clear();
        for (ErrorVisualizer visualizer : visualizers) {
            visualizer.show(form, Collections.emptyMap());
        }
    }

    /**
     * Validates the form in the groups (the default group when none is given), shows the result
     * through the visualizers and tells whether the form is valid.
     */
    public boolean validate(Class<?>... groups) {
        violations = validatorFactory.getValidator().validate(form, groups);
        Map<Object, List<String>> messages = new LinkedHashMap<>();
        for (ConstraintViolation<F> violation : violations) {
            messages.computeIfAbsent(violation.getPropertyPath().toString(), path -> new ArrayList<>()).add(violation.getMessage());
        }
        for (Map.Entry<Property<?>, String> error : conversionErrors.entrySet()) {
            messages.computeIfAbsent(error.getKey(), property -> new ArrayList<>()).add(error.getValue());
        }
        for (ErrorVisualizer visualizer : visualizers) {
            visualizer.show(form, messages);
        }
        return violations.isEmpty() && conversionErrors.isEmpty();
    }

    /** The violations the last validation found. */
    public Set<ConstraintViolation<F>> getViolations() {
        return violations;
    }

    void addErrorVisualizer(ErrorVisualizer visualizer) {
        visualizers.add(visualizer);
    }
}
