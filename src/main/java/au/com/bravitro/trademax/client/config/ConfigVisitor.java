/*
 * Callbacks for walking the client, its windows, desktops and nodes; ConfigManager's visitor
 * expects each node's children to be visited before the node.
 */
package au.com.bravitro.trademax.client.config;

import au.com.bravitro.trademax.client.TradeMaxClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopNode;

public interface ConfigVisitor {
    void visit(DesktopNode desktopNode);
    void visit(Desktop desktop);
    void visit(TradeMaxWindow tradeMaxWindow);
    void visit(TradeMaxClient tradeMaxClient);
}
