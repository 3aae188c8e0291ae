/*
 * Common contract for the destination panels, each identified by viewType. A panel attaches itself
 * to a parent node list with its destinations and the reprint button, accepts the output format
 * list, and returns the destinations the user picked.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.destination;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;

public interface DestinationView {
    StatementDestinationTypeProxy viewType();
    void showMeAndUpdate(final ObservableList<Node> parentNode, final List<StatementDestinationProxy> destinations, ReprintButtonView reprintButtonView);
    List<StatementDestinationProxy> getDestinations();

    void setOutputFormats(List<BrokerCodeProxy> outputFormats);
}
