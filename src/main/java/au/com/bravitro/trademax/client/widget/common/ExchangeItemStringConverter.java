/*
 * Labels combo box entries with the market's display name, or "ALL" when the entry or its market
 * is null.
 */
package au.com.bravitro.trademax.client.widget.common;

import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;

public class ExchangeItemStringConverter extends ComboBoxStringConverter<ExchangeItem> {
    @Override
    public String toString(ExchangeItem value) {
        if (value == null || value.getItem() == null) {
            return "ALL";
        }
        return value.getItem().getDisplayName();
    }
}
