/*
 * Builds the right-click menu for the currently selected order as a JavaFX binding, so the menu is
 * rebuilt whenever the selection changes. With no selection the menu is null. Otherwise subclass
 * items come first, then an order-history item, then a TMC Viewer item for multi-leg orders that
 * have an instrument id. A listener added in the constructor also passes each selection change,
 * with old and new values, to an overridable hook.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.support;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabPresenter;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabView;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public abstract class OperatorWorkingContextMenuBinding extends ObjectBinding<ContextMenu> {

    private final ObservableValue<Order> selectedOrder;
    private final AbstractOrdersTabPresenter presenter;
    private final AbstractOrdersTabView view;
    private final PresenterFactory presenterFactory;


    public OperatorWorkingContextMenuBinding(final ObservableValue<Order> selectedOrder,
                                            final AbstractOrdersTabPresenter presenter,
                                            final AbstractOrdersTabView view,
                                            final PresenterFactory presenterFactory) {
        this.selectedOrder = selectedOrder;
        this.presenter = presenter;
        this.view = view;
        this.presenterFactory = presenterFactory;
        // Binding to the selection marks this binding invalid on every change, so computeValue
        // builds a fresh menu on the next read; the separate listener exists because the hook
        // needs the old and new orders.
        bind(selectedOrder);
        this.selectedOrder.addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                selectedOrderChanged(oldValue, newValue);
            }
        });
    }

    @Override
    protected ContextMenu computeValue() {
        // No selected order means no context menu, and neither hook nor item factory is called.
        if (selectedOrder.getValue() == null) return null;


        final List<MenuItem> menuItems = new ArrayList<MenuItem>();

        // Subclass items are added before the shared ones, so they appear at the top of the menu.
        customiseContextMenu(menuItems);

        MenuItem viewOrderHistory = new MenuItem("View Order History");
        // The handler reads the selection when clicked rather than capturing the order the menu
        // was built for.
        viewOrderHistory.setOnAction(event -> presenter.showOrderAuditEvents(selectedOrder.getValue()));
        menuItems.add(viewOrderHistory);

        MenuItem tmcViewMenuItem = createTMCViewMenuItem(selectedOrder.getValue());
        if(tmcViewMenuItem != null) menuItems.add(tmcViewMenuItem);


        return new ContextMenu(menuItems.toArray(new MenuItem[0]));
    }

    protected void selectedOrderChanged(Order oldValue, Order newValue) {

    }

    protected void customiseContextMenu(final List<MenuItem> menuItems) {

    }

    protected MenuItem createTMCViewMenuItem(Order order){
        // Both conditions are needed: an order with two legs but a null instrument id gets no
        // viewer item, and neither does a single-leg order.
        if(order.legsProperty().size() > 1 && order.getInstrumentId() != null) {
            MenuItem menuItem = new MenuItem("TMC Viewer");
            // The viewer is opened with the view's node as its owner, using the order captured
            // when the item was made.
            menuItem.setOnAction(event -> presenterFactory.getTMCViewerPresenter(order.getInstrumentId()).start(view.asNode()));
            return menuItem;
        }

        return null;
    }

}
