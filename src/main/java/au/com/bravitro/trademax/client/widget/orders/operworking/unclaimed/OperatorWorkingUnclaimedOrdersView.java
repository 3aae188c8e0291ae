/*
 * Shows an operator's unclaimed orders in a headerless, single-column JavaFX table sorted by order
 * timestamp, and ties its claim, cancel-as-rejected and audit-events buttons to the selected row.
 * The constructor sets up the table, the click handlers and the button bindings, and
 * initWidgetContext later attaches the context menu. Selection drives the rest: each change of the
 * selected item rebuilds the button disable bindings, every click reports the current selection to
 * the presenter, and a double click on a filled row passes that order on. Cancelling asks for a
 * reason in a message box, hands order and reason to the presenter and clears the selection, which
 * disables the buttons again.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.unclaimed;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabPresenter;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;
import au.com.bravitro.trademax.client.widget.orders.operworking.support.OperatorWorkingContextMenuBinding;
import au.com.bravitro.trademax.client.widget.orders.operworking.support.OrderColumnCellFactory;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class OperatorWorkingUnclaimedOrdersView extends AbstractOrdersTabView<OperatorWorkingUnclaimedOrdersPresenter, OperatorWorkingUnclaimedOrdersView> {

    /**
     * Kept in a field so onStop can remove the same handler instance that the constructor
     * registered.
     */
    private final EventHandler<MouseEvent> tableClickHandler;

    @FXML private Button claimOrderButton;
    @FXML private Button cancelAsRejectedButton;
    @FXML private Button showOrderAuditEvents;
    @FXML private TableColumn<Order, Order> orderColumn;
    @FXML protected TableView<Order> ordersTable;

    /**
     * Current disable bindings for the three buttons; they are tied to one selected order and are
     * replaced, after disposal, whenever the selection changes.
     */
    private BooleanBinding claimButtonDisabledBinding;
    private BooleanBinding cancelButtonDisabledBinding;
    private BooleanBinding showOrderAuditEventsButtonDisabledBinding;
    /**
     * Starts false; this class never writes it and only exposes it through
     * onlyMyOrdersFlagProperty.
     */
    private final BooleanProperty onlyMyOrders = new ReadOnlyBooleanWrapper(false);
    private final Provider<MessageBox> messageBoxProvider;
    private final PresenterFactory presenterFactory;
    /**
     * Handed to the order cell factory; this class never writes it.
     */
    private final ObjectProperty<MarketOrder> selectedMarketOrder = new SimpleObjectProperty<>();

    @Inject
    public OperatorWorkingUnclaimedOrdersView(final PresenterFactory presenterFactory,
                                              final Provider<MessageBox> messageBoxProvider,
                                              final AppContext appContext) {
        super(presenterFactory);

        this.messageBoxProvider = messageBoxProvider;
        this.presenterFactory = presenterFactory;

        // Uses the @FXML fields directly, so they must already be set when the superclass
        // constructor returns, or this line throws NullPointerException.
        ordersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        orderColumn.setCellValueFactory(OrderColumnCellFactory.binding());
        orderColumn.setCellFactory(new OrderColumnCellFactory(appContext, selectedMarketOrder, null));

        // Clearing first leaves the order column as the only sort key.
        getOrdersTable().getSortOrder().clear();
        getOrdersTable().getSortOrder().add(orderColumn);
        orderColumn.setSortType(TableColumn.SortType.ASCENDING);
        orderColumn.setComparator(new Comparator<Order>() {
            @Override
            public int compare(final Order o1, final Order o2) {
                // Orders by timestamp, earliest first: an order stamped 09:00 sorts above one
                // stamped 09:05. A null timestamp on either order throws NullPointerException.
                return o1.orderTimestampProperty().getValue().compareTo(o2.orderTimestampProperty().getValue());
            }
        });

        tableClickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                // Fires on every click anywhere in the table, including each click of a double
                // click, and may pass null when no row is selected.
                getPresenter().onSelectedOrderChanged(ordersTable.getSelectionModel().getSelectedItem());
            }
        };

        ordersTable.addEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);

        removeTableHeader();
        configureOrdersTable();
        // Must run after the @FXML buttons exist; it also applies the state for whatever is
        // selected at construction.
        bindButtonStateToTableSelection();
        configureMarketChoice();
    }

    @Override
    public void onStop() {
        ordersTable.removeEventHandler(MouseEvent.MOUSE_CLICKED, tableClickHandler);
        super.onStop();
    }

    /**
     * Installs a row factory so each row carries its own double-click handler and knows which
     * order it shows.
     */
    private void configureOrdersTable() {
        final Callback<TableView<Order>, TableRow<Order>> doubleClickRowFactory =
                new Callback<TableView<Order>, TableRow<Order>>() {
                    public TableRow<Order> call(TableView<Order> p) {
                        final TableRow<Order> tableRow = new TableRow<Order>();
                        tableRow.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(final MouseEvent mouseEvent) {
                                // Empty filler rows below the last order have a null item, so
                                // double clicks on them are ignored.
                                if (mouseEvent.getClickCount() == 2 && tableRow.itemProperty() != null && tableRow.getItem() != null) {
                                    getPresenter().onOrderDoubleClicked(tableRow.getItem());
                                }
                            }
                        });
                        return tableRow;
                    }
                };

        getOrdersTable().setRowFactory(doubleClickRowFactory);
    }

    private void bindContextMenu() {
        // The presenter is cast to AbstractOrdersTabPresenter; a presenter of another type would
        // throw ClassCastException here.
        final OperatorWorkingContextMenuBinding binding = new UnclaimedContextMenuBinding(selectedOrderProperty(),
                (AbstractOrdersTabPresenter)getPresenter(), this, presenterFactory);
        // Binding the property means the menu follows the binding's value as the selected order
        // changes.
        getOrdersTable().contextMenuProperty().bind(binding);
    }

    private void removeTableHeader() {
        // lookup finds nothing until the table's skin has built its header, so the check repeats
        // on every width change rather than once. The isVisible test keeps an already hidden
        // header from being reset on later resizes.
        ordersTable.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(final ObservableValue<? extends Number> observableValue, final Number oldValue,
                                final Number newValue) {
                final Pane tableHeaderRow = (Pane)ordersTable.lookup("TableHeaderRow");
                if (tableHeaderRow != null && tableHeaderRow.isVisible()) {
                    tableHeaderRow.setVisible(false);
                    tableHeaderRow.setMaxHeight(0);
                    tableHeaderRow.setPrefHeight(0);
                }
            }
        });
    }

    @Override
    protected String getWidgetContextPrefix() {
        return "orders-ouw-";
    }

    @Override
    public void initWidgetContext(final WidgetContext widgetContext) {
        super.initWidgetContext(widgetContext);

        bindSideChoiceToContext(widgetContext);
        bindSideChoiceToContext(widgetContext);
        // Done here rather than in the constructor, after the superclass has initialised the
        // widget context.
        bindContextMenu();
    }

    private void bindButtonStateToTableSelection() {
        final TableView.TableViewSelectionModel<Order> selectionModel = ordersTable.getSelectionModel();

        selectionModel.selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(final ObservableValue<? extends Order> observableValue, final Order oldValue,
                                final Order newValue) {
                // Each selection change, including a change to no selection, rebuilds the button
                // bindings for the new order.
                bindButtonState(newValue);
            }
        });

        bindButtonState(selectionModel.getSelectedItem());
    }

    /**
     * Disposing the old bindings first stops them listening to the previously selected order;
     * without it, changes to that order would keep invalidating bindings no button uses.
     */
    private void bindButtonState(final Order selectedValue) {
        if (claimButtonDisabledBinding != null) {
            claimButtonDisabledBinding.dispose();
            claimButtonDisabledBinding = null;
        }

        if (cancelButtonDisabledBinding != null) {
            cancelButtonDisabledBinding.dispose();
            cancelButtonDisabledBinding = null;
        }

        if (showOrderAuditEventsButtonDisabledBinding != null) {
            showOrderAuditEventsButtonDisabledBinding.dispose();
            showOrderAuditEventsButtonDisabledBinding = null;
        }

        if (selectedValue == null) {
            final Iterable<BooleanProperty> toUnbind = Arrays.asList(claimOrderButton.disableProperty(),
                    cancelAsRejectedButton.disableProperty(), showOrderAuditEvents.disableProperty());

            for (final BooleanProperty property : toUnbind) {
                // A bound JavaFX property throws if set directly, so each one is unbound before
                // being forced to disabled.
                property.unbind();
                property.set(true);
            }
        } else {
            // The claim and audit bindings ask for no checks and so always compute false: both
            // buttons are enabled whenever an order is selected. Only the cancel button depends on
            // the order's state.
            claimButtonDisabledBinding = new ButtonDisabledBinding(selectedValue, false, false);
            cancelButtonDisabledBinding = new ButtonDisabledBinding(selectedValue, true, true);
            showOrderAuditEventsButtonDisabledBinding = new ButtonDisabledBinding(selectedValue, false, false);
            claimOrderButton.disableProperty().bind(claimButtonDisabledBinding);
            cancelAsRejectedButton.disableProperty().bind(cancelButtonDisabledBinding);
            showOrderAuditEvents.disableProperty().bind(showOrderAuditEventsButtonDisabledBinding);
        }
    }

    @Override
    protected Order getOrderForSelection() {
        return selectedOrderProperty().getValue();
    }

    @Override
    public TableView<Order> getOrdersTable() {
        return ordersTable;
    }

    @Override
    public BooleanProperty onlyMyOrdersFlagProperty() {
        return onlyMyOrders;
    }

    @Override
    public ReadOnlyProperty<Order> selectedOrderProperty() {
        return ordersTable.getSelectionModel().selectedItemProperty();
    }

    /**
     * Reads the button's current disabled state, so it is true whenever an order is selected and
     * false otherwise.
     */
    public boolean isClaimEnabled() {
        return !claimOrderButton.disableProperty().get();
    }

    public void handleClaimOrder(final ActionEvent actionEvent) {
        // Uses the selection at click time, which is null if nothing is selected.
        getPresenter().claim(selectedOrderProperty().getValue());
    }

    public void handleCancelAsRejected(final ActionEvent actionEvent) {
        final MessageBox messageBox = messageBoxProvider.get();
        final TextArea rejectReasonTextArea = new TextArea();

        final StackPane additionalNode = new StackPane();
        additionalNode.setMinSize(150, 50);
        additionalNode.setPadding(new Insets(0, 20, 0, 20));
        additionalNode.getChildren().add(rejectReasonTextArea);

        final MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Reject Order")
                .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent actionEvent) {
                        // An empty text area gives null rather than an empty string, so the
                        // presenter can tell "no reason given" from a reason.
                        final String rejectReason = Strings.emptyToNull(rejectReasonTextArea.getText());

                        // The order is read when Reject is pressed, not when the dialog opened.
                        getPresenter()
                                .operatorCancelAsRejected(selectedOrderProperty().getValue(), rejectReason);
                        // Clearing the selection fires the selection listener, which calls
                        // bindButtonState with null and disables all three buttons.
                        getOrdersTable().getSelectionModel().clearSelection();
                    }
                }).build();

        messageBox.showMessage(asNode(), "Reject Reason", "Enter the reject reason:", additionalNode,
                new MessageBox.ButtonDescriptor[]{rejectButton});
    }

    /**
     * Computes a button's disabled state from the selected order, listening only to the order
     * properties its flags ask for; the other property field stays null and is never read.
     */
    private static class ButtonDisabledBinding extends BooleanBinding {
        private final boolean mustHaveNoMarketLines;
        private final boolean mustBeReadyForInstruction;
        private final ObservableBooleanValue readyForInstructionProperty;
        private final ObservableList<MarketOrder> marketOrdersProperty;

        private ButtonDisabledBinding(final Order order, final boolean mustHaveNoMarketLines,
                                      final boolean mustBeReadyForInstruction) {
            this.mustHaveNoMarketLines = mustHaveNoMarketLines;
            this.mustBeReadyForInstruction = mustBeReadyForInstruction;

           // When the flag is set, the binding listens to the market order list, so additions,
           // removals and replacements recompute the value.
           if (mustHaveNoMarketLines) {
               marketOrdersProperty = order.marketOrdersProperty();
               bind(marketOrdersProperty);
           } else {
               marketOrdersProperty = null;
           }
           if (mustBeReadyForInstruction) {
               readyForInstructionProperty = order.readyForInstructionProperty();
               bind(readyForInstructionProperty);
           } else {
               readyForInstructionProperty = null;
           }
        }

        /**
         * Undoes only the bindings made in the constructor, so the null fields are skipped.
         */
        @Override
        public void dispose() {
            if (marketOrdersProperty != null) {
                unbind(marketOrdersProperty);
            }
            if (readyForInstructionProperty != null) {
                unbind(readyForInstructionProperty);
            }
        }

        @Override
        protected boolean computeValue() {
            if (mustBeReadyForInstruction && !readyForInstructionProperty.get()) {
                return true;
            }
            if (mustHaveNoMarketLines) {
                // Only the list's membership is bound, so an existing market order going on or off
                // market does not by itself recompute this value.
                for (final MarketOrder marketOrder : marketOrdersProperty) {
                    if (marketOrder.isOnMarket()) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * An inner class rather than static so it can reach this view's button fields.
     */
    private class UnclaimedContextMenuBinding extends OperatorWorkingContextMenuBinding {

        public UnclaimedContextMenuBinding(final ObservableValue<Order> selectedOrder,
                                           final AbstractOrdersTabPresenter presenter, final AbstractOrdersTabView view,
                                           final PresenterFactory presenterFactory) {
            super(selectedOrder, presenter, view, presenterFactory);
        }

        @Override
        protected void customiseContextMenu(final List<MenuItem> menuItems) {
            // Adds menu entries built from the claim and cancel-as-rejected buttons, followed by a
            // separator.
            menuItems.addAll(ButtonMenuItemBinder.asMenuItems(claimOrderButton, cancelAsRejectedButton));
            menuItems.add(new SeparatorMenuItem());
        }
    }

}
