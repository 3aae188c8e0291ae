package au.com.bravitro.trademax.client.support;

/**
 * Shows a Boolean choice as "Yes" or "No" (null as blank).
 */
public class ComboBoxYesNoConverter extends ComboBoxStringConverter<Boolean> {

    @Override
    public String toString(Boolean value) {
        return value == null ? "" : value ? "Yes" : "No";
    }

    @Override
    public Boolean fromString(String string) {
        return "Yes".equalsIgnoreCase(string) ? Boolean.TRUE : "No".equalsIgnoreCase(string) ? Boolean.FALSE : null;
    }
}
