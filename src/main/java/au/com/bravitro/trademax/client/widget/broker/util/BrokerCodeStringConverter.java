/*
 * Supplies the display text for broker code entries in a combo box, taking each entry's text from
 * its description property.
 */
package au.com.bravitro.trademax.client.widget.broker.util;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;

/**
 * Shows 'All' for null objects
 */
public class BrokerCodeStringConverter extends ComboBoxStringConverter<BrokerCodeProxy>
{
    @Override
    public String toString(BrokerCodeProxy object)
    {
        return (object == null) ? "All" : object.descriptionProperty().get();
    }
}
