/*
 * Builds the completed-orders tab's controls: a completion-type choice with an all-orders entry, a
 * clone button, and a context menu that carries a clone item. The constructor configures the
 * market and completion choices and links the clone button to the table selection.
 * initWidgetContext later restores the side, market, completion and only-my-orders settings from
 * the widget context and keeps them saved there. The presenter's filter binds to the completion
 * choice's selected-item property, and the choice's null entry means no completion filter.
 */
package au.com.bravitro.trademax.client.widget.orders.completed;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;

import com.google.inject.Inject;

import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.util.StringConverter;

public class CompletedOrdersView extends AbstractSimpleOrdersTabView<CompletedOrdersPresenter, CompletedOrdersView> {

    /**
     * Sets the order of the choice entries that follow the leading null entry.
     */
    private static final Order.OrderCompletionType[] COMPLETION_TYPES =
            { Order.OrderCompletionType.COMPLETION_CANCELLED,
              Order.OrderCompletionType.COMPLETION_FILLED,
              Order.OrderCompletionType.COMPLETION_EXPIRED,
              Order.OrderCompletionType.COMPLETION_REJECTED,
              Order.OrderCompletionType.COMPLETION_BACK_OFFICE };

    @FXML
    private Button cloneButton;

    @FXML
    private ChoiceBox<Order.OrderCompletionType> completionChoice;

    @Inject
    public CompletedOrdersView(final AppContext appContext,
                               final PresenterFactory presenterFactory) {

        // The @FXML controls are used right after this call, so they must already be set when the
        // superclass constructor returns.
        super(appContext, presenterFactory);

        configureMarketChoice();

        configureCompletionChoice();

        bindOrderButtonsToSelection();
    }

    @Override
    protected String getWidgetContextPrefix() {

        // Prefixes each context key this tab writes; for example, the completion choice is stored
        // under orders-completed-completion.
        return "orders-completed-";
    }

    @Override
    public void initWidgetContext(final WidgetContext widgetContext) {

        super.initWidgetContext(widgetContext);

        bindSideChoiceToContext(widgetContext);

        bindMarketChoiceToContext(widgetContext);

        bindCompletionChoiceToContext(widgetContext);

        bindOnlyMyOrdersToContext(widgetContext);
    }

    private void configureCompletionChoice() {

        // The null item at index 0 is the all-orders entry. The converter labels it, and the
        // presenter's filter lets every order through when it is selected.
        completionChoice.getItems().add(0, null);
        completionChoice.getItems().addAll(COMPLETION_TYPES);
        completionChoice.setConverter(new StringConverter<Order.OrderCompletionType>() {

            @Override
            public String toString(final Order.OrderCompletionType value) {

                if (value == null){
                    return "All Completed Orders";
                }

                switch (value) {
                case COMPLETION_CANCELLED:
                    return "Closed (Cancelled)";
                case COMPLETION_FILLED:
                    return "Closed (Filled)";
                case COMPLETION_EXPIRED:
                    return "Closed (Expired)";
                case COMPLETION_REJECTED:
                    return "Closed (Rejected)";
                case COMPLETION_BACK_OFFICE:
                    return "Closed (Back Office)";
                default:
                    // Any completion type other than the five above, such as one restored from the
                    // context, shows as a blank label.
                    return "";
                }
            }

            @Override
            public Order.OrderCompletionType fromString(final String string) {

                // Parsing labels back into types is not supported and throws.
                throw new UnsupportedOperationException();
            }
        });
    }

    private void bindCompletionChoiceToContext(final WidgetContext widgetContext) {

        final String contextPrefix = getWidgetContextPrefix();

        final String key = contextPrefix + "completion";

        try {

            final String selected = widgetContext.getUserData(key);

            // If the stored value is null or not a constant name, valueOf throws and the catch
            // selects the all-orders entry.
            final Order.OrderCompletionType type = Order.OrderCompletionType.valueOf(selected);

            completionChoice.setValue(type);

        }
        catch (final Exception e) {

            completionChoice.setValue(null);
        }

        // The listener is added after the restore, so restoring does not write the value straight
        // back to the context.
        completionChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order.OrderCompletionType>() {

            @Override
            public void changed(final ObservableValue<? extends Order.OrderCompletionType> observableValue,
                                final Order.OrderCompletionType oldValue,
                                final Order.OrderCompletionType selected) {

                // Choosing the all-orders entry deletes the key, so the next restore falls back to
                // null. Any other choice stores the enum name, such as COMPLETION_FILLED, which
                // valueOf reads back.
                if (selected == null){

                    widgetContext.removeUserData(key);

                } else{

                    widgetContext.setUserData(key, selected.name());
                }
            }
        });
    }

    /**
     * Returns null when the choice has no selection model; the presenter's filter treats that as
     * no completion filter.
     */
    protected ReadOnlyProperty<Order.OrderCompletionType> completionTypeProperty() {

        if (completionChoice.getSelectionModel() != null) {

            return completionChoice.getSelectionModel().selectedItemProperty();
        }

        return null;
    }

    public void handleCloneOrder(final ActionEvent event){

        getPresenter().cloneOrder(getSelectedOrder());
    }

    @Override
    protected ContextMenuBinding createContextMenuBinding(final ObservableValue<Order> selectedOrder) {

        return new CompletedOrderContextMenuBinding(selectedOrder);
    }

    private class CompletedOrderContextMenuBinding extends ContextMenuBinding {

        private final MenuItem cloneMenuItem;

        public CompletedOrderContextMenuBinding(final ObservableValue<Order> orderProxyObservable) {

            super(orderProxyObservable);

            // The clone menu item is made once per binding from the clone button and reused each
            // time the menu is customised.
            cloneMenuItem = ButtonMenuItemBinder.asMenuItem(cloneButton);
        }

        @Override
        protected void customiseContextMenu(final List<MenuItem> menuItems) {

            // The clone item appears only when the presenter permits order entry.
            if (getPresenter().isOrderEntryPermitted()){

                menuItems.add(cloneMenuItem);
            }
        }
    }

    private void bindOrderButtonsToSelection (){

        ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {

            @Override
            public void changed(final ObservableValue<? extends Order> observableValue,
                                final Order oldValue,
                                final Order newValue) {

                // Clone stays disabled while nothing is selected or order entry is not permitted.
                cloneButton.disableProperty().setValue (newValue == null || getPresenter().notOrderEntryPermitted().get());
            }
        });

        // The listener fires only on changes, so the initial state is set here from the current
        // selection.
        cloneButton.disableProperty().setValue (ordersTable.getSelectionModel().getSelectedItem() == null);
    }
}
