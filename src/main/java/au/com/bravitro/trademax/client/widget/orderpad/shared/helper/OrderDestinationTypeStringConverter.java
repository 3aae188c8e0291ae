/*
 * Shows an order destination in a combo box by its display name and shows an empty string for
 * null; converting text back is not supported and throws UnsupportedOperationException.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;

import javafx.util.StringConverter;

public class OrderDestinationTypeStringConverter extends StringConverter<OrderDestinationTypeProxy>
{

    @Override
    public String toString(OrderDestinationTypeProxy orderDestinationTypeProxy)
    {
        if (orderDestinationTypeProxy != null)
        {
            return orderDestinationTypeProxy.getDisplayName();
        }

        return "";
    }

    @Override
    public OrderDestinationTypeProxy fromString(String s)
    {
        throw new UnsupportedOperationException();
    }
}
