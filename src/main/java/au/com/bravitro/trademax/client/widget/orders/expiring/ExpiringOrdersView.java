/*
 * Drives the expiring-orders tab's toolbar and context menu from the order selected in the table.
 * Each button handler passes the selected order to the presenter, or a fixed STANDARD style for
 * new orders. A selection listener rebinds two flags to the new order's readiness and price and to
 * the presenter's entry permission, and the amend, cancel and tick buttons are bound to those
 * flags. The context menu reuses the buttons as menu items.
 */
package au.com.bravitro.trademax.client.widget.orders.expiring;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;

import com.google.inject.Inject;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;

import org.apache.shiro.SecurityUtils;

/**
 * JavaFX Controller class.
 */
public class ExpiringOrdersView extends AbstractSimpleOrdersTabView<ExpiringOrdersPresenter, ExpiringOrdersView> {

    @FXML
    private Button amendButton, cancelButton, cloneButton, newButton, newTMCButton, tickDownButton, tickUpButton;

    /**
     * True whenever no order, or an adviser-working order, is selected; otherwise it is bound to
     * the selected order's readiness and the entry permission. It starts true so the bound buttons
     * are disabled before any selection.
     */
    private final BooleanProperty buttonsDisabled = new SimpleBooleanProperty(true);
    /**
     * Affects only the tick buttons, which need an existing price; it starts true and falls back
     * to true without an eligible selection.
     */
    private final BooleanProperty selectedOrderHasNoPrice = new SimpleBooleanProperty(true);

    /**
     * Creates a new instance of this class.
     *
     * @param appContext the application's context.
     */
    @Inject
    public ExpiringOrdersView(AppContext appContext, PresenterFactory presenterFactory) {
        super(appContext, presenterFactory);
        // Both calls dereference the FXML buttons and ordersTable, so these must already be
        // populated when the superclass constructor returns.
        configureMarketChoice();
        bindOrderButtonsToSelection();
    }

    @Override
    protected String getWidgetContextPrefix() {
        return "orders-expiring-";
    }

    @Override
    public void initWidgetContext(WidgetContext widgetContext) {
        super.initWidgetContext(widgetContext);
        bindSideChoiceToContext(widgetContext);
        bindMarketChoiceToContext(widgetContext);
        bindOnlyMyOrdersToContext(widgetContext);
    }

    /**
     * Amends the selected order.
     *
     * @param event the action triggered this method.
     */
    public void handleAmendOrder(ActionEvent event) {
        getPresenter().amendOrder(this.getSelectedOrder());
    }

    /**
     * Cancels the selected order.
     *
     * @param event the action triggered this method.
     */
    public void handleCancelOrder(ActionEvent event) {
        getPresenter().cancelOrder(this.getSelectedOrder());
    }

    /**
     * Clones the selected order.
     *
     * @param event the action triggered this method.
     */
    public void handleCloneOrder(ActionEvent event) {
        getPresenter().cloneOrder(this.getSelectedOrder());
    }

    /**
     * Creates a new order for the user to edit.
     *
     * @param event the action triggered this method.
     */
    public void handleNewOrder(ActionEvent event) {
        getPresenter().newOrder(Order.OrderStyleType.STANDARD);
    }

    /**
     * Creates a new TMC order for the user to edit.
     *
     * @param event the action triggered this method.
     */
    public void handleNewTMCOrder(ActionEvent event) {
        getPresenter().newTMCOrder(Order.OrderStyleType.STANDARD);
    }

    /**
     * Ticks the price of the selected order down.
     *
     * @param event the action triggered this method.
     */
    public void handleTickDownOrder(ActionEvent event) {
        getPresenter().tickOrderDown(this.getSelectedOrder());
    }

    /**
     * Ticks the price of the selected order up.
     *
     * @param event the action triggered this method.
     */
    public void handleTickUpOrder(ActionEvent event) {
        getPresenter().tickOrderUp(this.getSelectedOrder());
    }

    private void bindOrderButtonsToSelection() {
        // Checked once against the current Shiro subject when the view is built; these two buttons
        // are not tied to selection and are not rechecked if permissions change later.
        newButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY));
        newTMCButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY));

        ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                // Cloning is allowed for any selected order, including adviser-working ones, so it
                // is handled apart from buttonsDisabled.
                cloneButton.disableProperty().setValue(newValue == null);
                if ((newValue != null) && !isWorkingOrder(newValue)) {
                    // bind replaces any binding left from the previous selection. Example: a
                    // standard order whose readyForInstruction is true, with entry permitted,
                    // gives buttonsDisabled false. If its price is null, selectedOrderHasNoPrice
                    // is true, so amend and cancel are enabled but both tick buttons stay
                    // disabled.
                    buttonsDisabled.bind(Bindings.or(Bindings.not(newValue.readyForInstructionProperty()), getPresenter().notOrderEntryPermitted()));
                    selectedOrderHasNoPrice.bind(Bindings.isNull(newValue.priceProperty()));
                } else {
                    // A bound JavaFX property throws when set, so each flag is unbound before
                    // being forced back to true.
                    buttonsDisabled.unbind();
                    buttonsDisabled.set(true);
                    selectedOrderHasNoPrice.unbind();
                    selectedOrderHasNoPrice.set(true);
                }
            }
        });
        // The listener fires only on later changes, so the clone button's initial state is set
        // here from the current selection.
        cloneButton.disableProperty().setValue(ordersTable.getSelectionModel().getSelectedItem() == null);
        // Amend and cancel follow buttonsDisabled alone; the tick buttons additionally need a
        // price.
        amendButton.disableProperty().bind(buttonsDisabled);
        tickUpButton.disableProperty().bind(Bindings.or(buttonsDisabled, selectedOrderHasNoPrice));
        tickDownButton.disableProperty().bind(Bindings.or(buttonsDisabled, selectedOrderHasNoPrice));
        cancelButton.disableProperty().bind(buttonsDisabled);
    }

    private boolean isWorkingOrder(Order order) {
        // Only ADVISER_WORKING counts as working; any other style, or a null style, lets the order
        // be amended, cancelled or ticked.
        if (order.orderStyleTypeProperty().getValue() == Order.OrderStyleType.ADVISER_WORKING) {
            return true;
        }

        return false;
    }

    @Override
    protected ExpiringOrdersView.ContextMenuBinding createContextMenuBinding(ObservableValue<Order> selectedOrder) {
        return new ExpiringOrderContextMenuBinding(selectedOrder);
    }

    private class ExpiringOrderContextMenuBinding extends ExpiringOrdersView.ContextMenuBinding {

        private final List<MenuItem> contextMenuItems;

        public ExpiringOrderContextMenuBinding(ObservableValue<Order> orderProxyObservable) {
            super(orderProxyObservable);
            // The menu items are made once per binding from the five buttons, and the same
            // instances are added on each customiseContextMenu call.
            contextMenuItems = ButtonMenuItemBinder.asMenuItems(amendButton, tickUpButton, tickDownButton, cancelButton, cloneButton);
        }

        @Override
        protected void customiseContextMenu(List<MenuItem> menuItems) {
            menuItems.addAll(contextMenuItems);
        }

    }

}
