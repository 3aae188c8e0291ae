/*
 * Names the broker desktop tab to show; the tab is fixed at construction and read back through
 * getTab.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;

public class BrokerDesktopShowTabEvent {

    private final BrokerWidget.BrokerTab tab;

    public BrokerDesktopShowTabEvent(BrokerWidget.BrokerTab brokerTab) {
        this.tab = brokerTab;
    }

    public BrokerWidget.BrokerTab getTab() {
        return tab;
    }
}
