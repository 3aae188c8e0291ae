/*
 * Records each button's disable flag at construction, so a whole set of buttons can be disabled
 * together and later put back as they were. Buttons are held weakly, and one that has been
 * garbage-collected is skipped. For a button whose disable property is bound, disable() reads the
 * binding source by reflection, unbinds it and forces it disabled; restore() then rebinds to that
 * source. Unbound buttons get their construction-time flag back.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;

/**
 * Models button state, allowing set states and restoring
 */
public class ButtonState {
    /**
     * One entry per button passed in, in the order given.
     */
    private final List<State> states = new ArrayList<>();

    public ButtonState(ButtonBase... buttons) {
        for (ButtonBase button : buttons) {
            states.add(new State(button));
        }
    }

    /**
     * Collects every Button under the node, including the node itself, through findButtons; a null
     * node yields no buttons.
     */
    public ButtonState(Node node) {
        this(findButtons(node));
    }

    public void disable() {
        for (State state : states) {
            state.disable();
        }
    }

    public void restore() {
        for (State state : states) {
            state.restore();
        }
    }

    private static class State {
        /**
         * Weak, so keeping this object does not keep removed buttons in memory.
         */
        private final WeakReference<ButtonBase> buttonRef;
        /**
         * Taken at construction, not at disable(). restore() therefore returns an unbound button
         * to the value it had when this object was created.
         */
        private final boolean disable;
        /**
         * Binding source captured by disable(); it is null when the property was unbound or its
         * source could not be read.
         */
        private ObservableBooleanValue observable;

        private State(ButtonBase button) {
            this.buttonRef = new WeakReference<>(button);
            this.disable = button.isDisable();
        }

        public void disable() {
            ButtonBase button = buttonRef.get();
            if (button != null) {
                if (button.disableProperty().isBound()) {
                    // If the source cannot be read, the property stays bound and the button keeps
                    // following its binding rather than being disabled.
                    observable = getBoundTo(button.disableProperty());
                    if (observable != null) {
                        button.disableProperty().unbind();
                    }
                }
                else {
                    observable = null;
                }
                // JavaFX rejects setting a bound property, so the forced disable only happens when
                // the property is now unbound.
                if (!button.disableProperty().isBound()) {
                    button.setDisable(true);
                }
            }
        }

        public void restore() {
            ButtonBase button = buttonRef.get();
            if (button != null) {
                if (observable != null) {
                    button.disableProperty().bind(observable);
                }
                else if(!button.disableProperty().isBound()) {
                    button.setDisable(disable);
                }
            }
            // Cleared so that a second restore() does not rebind again or keep the source alive.
            observable = null;
        }

        private ObservableBooleanValue getBoundTo(BooleanProperty property) {
            // Walks from the property's class up through its superclasses to the first one that
            // declares a field named "observable", and reads that field reflectively. A failed
            // read returns null instead of searching further up; if no class declares the field,
            // the result is also null.
            for (Class<?> c = property.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    final String name = "observable";
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    ObservableBooleanValue value;
                    try {
                        return (ObservableBooleanValue) field.get(property);
                    }
                    catch (Exception e) {
                        value = null;
                    }
                    return value;
                }
                catch (NoSuchFieldException e) {
                }
            }
            return null;
        }
    }

    public static Button[] findButtons(Node parent) {
        List<Button> buttons = new ArrayList<>();
        if (parent != null) {
            // Selects by the "button" style class, then keeps only Button instances, so other
            // controls with that class are left out.
            Set<Node> nodes = parent.lookupAll(".button");
            for (Node node : nodes) {
                if (node instanceof Button) {
                    buttons.add((Button) node);
                }
            }
        }
        // Returns an empty array for a null parent or when no buttons are found.
        return buttons.toArray(new Button[buttons.size()]);
    }
}
