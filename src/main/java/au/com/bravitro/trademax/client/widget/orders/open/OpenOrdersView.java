/*
 * Builds the open-orders tab's button bar and context menu and keeps each button's enabled,
 * visible and label state in step with permissions and the table's selection. Shiro permission
 * checks set the New, New TMC and Cancel All buttons once, at construction. Two table listeners
 * drive the rest: the single selection feeds the buttonsDisabled and selectedOrderHasNoPrice flags
 * that the amend, tick and cancel buttons bind to, and the checked selection feeds
 * cancellationCount behind the bulk-cancel button. Handlers pass the selected order, or the
 * checked ready orders, to the presenter, which does the trading work.
 */
package au.com.bravitro.trademax.client.widget.orders.open;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractSelectionModeOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;

import org.apache.shiro.SecurityUtils;

public class OpenOrdersView extends AbstractSelectionModeOrdersTabView<OpenOrdersPresenter , OpenOrdersView> {

    @FXML
    private Button amendButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button cancelAllButton;
    @FXML
    private Button cancelBulkButton;
    @FXML
    private Button cloneButton;
    @FXML
    private Button newButton;
    @FXML
    private Button newTMCButton;
    @FXML
    private Button tickDownButton;
    @FXML
    private Button tickUpButton;

    /**
     * True when no order is selected, when the selected order is not ready for instruction, or
     * when order entry is restricted; the amend, cancel and both tick buttons are bound to it.
     */
    private final BooleanProperty buttonsDisabled = new SimpleBooleanProperty( true );
    /**
     * Follows whether the selected order's price is null, and is true when nothing is selected;
     * either case disables the tick buttons.
     */
    private final BooleanProperty selectedOrderHasNoPrice = new SimpleBooleanProperty( true );
    /**
     * Number of checked orders that are ready for instruction, which sets both the enabled state
     * and the label of the bulk-cancel button.
     */
    private final IntegerProperty cancellationCount       = new SimpleIntegerProperty( 0 );
    /**
     * Always the inverse of the table's multi-selection flag; while true the bulk-cancel button is
     * hidden and takes no layout space.
     */
    private final BooleanProperty bulkActionsDisabled     = new SimpleBooleanProperty( true );

    @Inject
    public OpenOrdersView(AppContext appContext, PresenterFactory presenterFactory) {
        super(appContext , presenterFactory);
        configureMarketChoice();
        configureRestingVenueFilter();
        // This dereferences the FXML-injected buttons, so they must already be populated by the
        // time the base constructor returns.
        bindOrderButtonsToSelection();
    }

    @Override
    protected String getWidgetContextPrefix() {
        return "orders-open-";
    }

    @Override
    public void initWidgetContext( WidgetContext widgetContext ) {
        super.initWidgetContext( widgetContext );
        // Without bulk-cancel permission, multiple selection is disabled, matching the presenter's
        // choice to keep selection mode out of the menu.
        if (!getPresenter().canBulkCancel()) {
            setMultipleSelectionDisabled( true );
        }
        bindSideChoiceToContext( widgetContext );
        bindMarketChoiceToContext( widgetContext );
        bindOnlyMyOrdersToContext( widgetContext );
    }

    public void handleAmendOrder(ActionEvent event) {
        getPresenter().amendOrder(getSelectedOrder());
    }

    public void handleCancelOrder(ActionEvent event) {
        getPresenter().cancelOrder(getSelectedOrder());
    }

    public void handleCancelAllOrders(ActionEvent event) {
        getPresenter().cancelAllOrders();
    }

    @FXML
    public void handleCancelBulkOrders(ActionEvent event) {
        // The filter runs again at click time, so checked orders that are no longer ready for
        // instruction are left out; the presenter receives an unmodifiable list.
        List<Order> cancellableOrders = getOrdersTable().getCheckedSelectionModel().getSelectedItems().stream()
                                                        .filter( order -> order.readyForInstructionProperty().get() )
                                                        .collect( Collectors.toList() );
        getPresenter().cancelOrders( Collections.unmodifiableList( cancellableOrders ) );
    }

    public void handleCloneOrder(ActionEvent event) {
        getPresenter().cloneOrder(getSelectedOrder());
    }

    @Span
    public void handleNewOrder(ActionEvent event) {
        getPresenter().newOrder( Order.OrderStyleType.STANDARD );
    }

    @Span
    public void handleNewTMCOrder(ActionEvent event) {
        getPresenter().newTMCOrder( Order.OrderStyleType.STANDARD);
    }

    public void handleTickDownOrder(ActionEvent event) {
        getPresenter().tickOrderDown(getSelectedOrder());
    }

    public void handleTickUpOrder(ActionEvent event) {
        getPresenter().tickOrderUp(getSelectedOrder());
    }

    @Override
    protected AbstractSimpleOrdersTabView<OpenOrdersPresenter , OpenOrdersView>.ContextMenuBinding createContextMenuBinding( ObservableValue<Order> selectedOrder ) {
        return new OpenOrderContextMenuBinding( selectedOrder );
    }

    private class OpenOrderContextMenuBinding extends AbstractSimpleOrdersTabView<OpenOrdersPresenter , OpenOrdersView>.ContextMenuBinding {
        private final List<MenuItem> contextMenuItems;
        public OpenOrderContextMenuBinding( ObservableValue<Order> orderProxyObservable ) {
            super( orderProxyObservable );

            // Built once per binding from the toolbar buttons, then appended to the base menu
            // items each time the menu is customised.
            this.contextMenuItems = ButtonMenuItemBinder.asMenuItems( amendButton , tickUpButton , tickDownButton , cancelButton , cloneButton );
        }

        @Override
        protected void customiseContextMenu( List<MenuItem> menuItems ) {
            menuItems.addAll( contextMenuItems );
        }
    }

    private void bindOrderButtonsToSelection() {
        // Order-entry permissions are read only here; a later change to the subject's permissions
        // does not re-enable or disable these two buttons.
        newButton.setDisable( !SecurityUtils.getSubject().isPermitted( ClientPermission.TRADE_ACCESS_ORDER_ENTRY ) );
        newTMCButton.setDisable( !SecurityUtils.getSubject().isPermitted( ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY ) );
        boolean isPermittedCancelAllOrders = SecurityUtils.getSubject().isPermitted( ClientPermission.TRADE_EXECUTE_CANCEL_ALL_OPEN_ORDERS );
        // Without the cancel-all permission the button is also unmanaged, so it leaves no gap in
        // the layout rather than just turning invisible.
        cancelAllButton.setDisable( !isPermittedCancelAllOrders );
        cancelAllButton.setVisible( isPermittedCancelAllOrders );
        cancelAllButton.setManaged( isPermittedCancelAllOrders );

        this.getOrdersTable().getCheckedSelectionModel().getSelectedItems().addListener( new ListChangeListener<Order>() {
            @Override
            public void onChanged( Change<? extends Order> change ) {
                // While order entry is restricted the count keeps its last value, which is 0 if it
                // was never updated, so the bulk-cancel button stays disabled.
                if (!getPresenter().notOrderEntryPermitted().get()) {
                    // The count is redone only when the checked list changes, not when a checked
                    // order's readiness changes later.
                    int cancellable = (int) getOrdersTable().getCheckedSelectionModel().getSelectedItems().stream().filter( order -> order.readyForInstructionProperty().get() ).count();
                    cancellationCount.setValue( cancellable );
                }
            }
        } );

        ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newOrderValue) {
                // Clone is set directly rather than bound, so a change in the order-entry
                // restriction shows only after the next selection change.
                cloneButton.disableProperty().setValue(newOrderValue == null || getPresenter().notOrderEntryPermitted().get());
                if (newOrderValue != null) {
                    // Calling bind again replaces the binding to the previously selected order, so
                    // both flags track only the current row.
                    buttonsDisabled.bind(Bindings.or(Bindings.not( newOrderValue.readyForInstructionProperty()), getPresenter().notOrderEntryPermitted()));
                    selectedOrderHasNoPrice.bind(Bindings.isNull( newOrderValue.priceProperty()));
                } else {
                    // Unbinding must come first because setting a bound JavaFX property throws;
                    // with nothing selected, both flags fall back to true.
                    buttonsDisabled.unbind();
                    buttonsDisabled.set(true);
                    selectedOrderHasNoPrice.unbind();
                    selectedOrderHasNoPrice.set(true);
                }

            }
        });

        // This sets clone's starting state, because the listener fires only on later changes; the
        // short-circuit means the presenter is asked only if a row is already selected.
        cloneButton.disableProperty().setValue( ordersTable.getSelectionModel().getSelectedItem() == null || getPresenter().notOrderEntryPermitted().get());
        amendButton.disableProperty().bind(buttonsDisabled);
        // Ticking needs a price, so the tick buttons are also disabled when the selected order has
        // none.
        tickUpButton.disableProperty().bind(Bindings.or(buttonsDisabled , selectedOrderHasNoPrice));
        tickDownButton.disableProperty().bind(Bindings.or(buttonsDisabled , selectedOrderHasNoPrice));
        cancelButton.disableProperty().bind(buttonsDisabled);
        bulkActionsDisabled.bind( getOrdersTable().multiSelectionEnabledProperty().not() );
        cancelBulkButton.visibleProperty().bind( Bindings.not( bulkActionsDisabled ) );
        cancelBulkButton.managedProperty().bind( Bindings.not( bulkActionsDisabled ) );
        cancelBulkButton.disableProperty().bind( cancellationCount.lessThanOrEqualTo( 0 ) );
        // For example, 0 ready checked orders disables the button and shows "Cancel Bulk", while 3
        // enables it and shows "Cancel Bulk (3)".
        cancelBulkButton.textProperty().bind( Bindings.when( cancellationCount.greaterThan( 0 ) ).then( Bindings.concat( "Cancel Bulk (" , cancellationCount , ")" ) ).otherwise( "Cancel Bulk" ) );
    }

    public boolean isBulkActionsDisabled() {
        return bulkActionsDisabled.get();
    }
    
    /**
     * The property is bound to the table's multi-selection flag, so callers may observe it but
     * setting it throws.
     */
    public BooleanProperty bulkActionsDisabledProperty() {
        return bulkActionsDisabled;
    }
}
