/*
 * Implements ConfigVisitor with four empty visit methods, so a subclass overrides only the visits
 * it needs and inherits no-ops for the rest.
 */
package au.com.bravitro.trademax.client.config;

import au.com.bravitro.trademax.client.TradeMaxClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopNode;

public class AbstractConfigVisitor implements ConfigVisitor {

    @Override
    public void visit(DesktopNode desktopNode) {}

    @Override
    public void visit(Desktop desktop) {}

    @Override
    public void visit(TradeMaxWindow tradeMaxWindow) {}

    @Override
    public void visit(TradeMaxClient tradeMaxClient) {}
}
