/*
 * Dialog body: a tab pane to which the presenter appends one tab per sub-view.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class BrokerAmendOrderView
        extends AbstractFXView<BrokerAmendOrderPresenter> {

    private final TabPane tabPane = new TabPane();
    
    public BrokerAmendOrderView() {
        initWidget(tabPane);
    }

    public void addTab(String title, Node content){
        Tab tab = new Tab(title);
        // Tabs cannot be closed, so each sub-controller's view stays reachable until the dialog is
        // dismissed.
        tab.setClosable(false);
        // Placing the content in a BorderPane centre lets the sub-view resize to fill the tab.
        BorderPane container = new BorderPane();
        container.setCenter(content);
        tab.setContent(container);
        tabPane.getTabs().add(tab);
    }
}
