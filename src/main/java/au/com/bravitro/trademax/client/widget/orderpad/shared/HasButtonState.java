package au.com.bravitro.trademax.client.widget.orderpad.shared;

/**
 * Has the means of getting the "state" of its buttons
 */
public interface HasButtonState {
    /**
     * Lets callers disable the implementer's buttons and later restore them.
     */
    ButtonState getButtonState();
}
