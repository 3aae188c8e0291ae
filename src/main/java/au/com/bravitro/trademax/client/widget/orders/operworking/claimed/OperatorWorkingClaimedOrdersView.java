/*
 * Shows an operator's claimed orders in a single-column, headerless table and turns the selection
 * into button state and presenter calls. When a row is selected, the view finds that order's first
 * market order that is on market and keeps it in selectedMarketOrder; the line buttons act on that
 * market order, the order buttons on the selected row. Each selection change disposes the previous
 * enable/disable bindings and builds new ones over the newly selected order's properties, so the
 * buttons follow that order's live state. Context-menu items mirror the buttons, the two filter
 * checkboxes are saved as widget-context flags, and rows needing operator attention get a
 * highlight style.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.claimed;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

/**
 * Button and checkbox fields are injected from the layout and are used directly in the
 * constructor, so they must be non-null by the time super(presenterFactory) returns.
 */
public class OperatorWorkingClaimedOrdersView extends AbstractOrdersTabView<OperatorWorkingClaimedOrdersPresenter, OperatorWorkingClaimedOrdersView> {
    private final AppContext appContext;
    private final PresenterFactory presenterFactory;

    @FXML
    private Button submitLineButton;
    @FXML
    private Button alterLineButton;
    @FXML
    private Button tickLineUpButton;
    @FXML
    private Button tickLineDownButton;
    @FXML
    private Button deleteLineButton;
    @FXML
    private Button unclaimOrderButton;
    @FXML
    private Button claimOrderButton;
    @FXML
    private Button cancelAsRejectedButton;
    @FXML
    private Button showOrderAuditEvents;
    @FXML
    private CheckBox onlyChangedCheckBox;
    @FXML
    private CheckBox onlyDifferentToMarketCheckBox;

    @FXML
    private TableColumn<Order, Order> orderColumn;
    @FXML
    protected TableView<Order> ordersTable;

    private final Provider<MessageBox> messageBoxProvider;

    /**
     * Market order that the line buttons (alter, tick up, tick down, delete) and the cell click
     * handler act on; null when no row is selected or the selected order has no on-market line.
     */
    private final ObjectProperty<MarketOrder> selectedMarketOrder = new SimpleObjectProperty<>();
    /**
     * Kept in a field so onStop can remove the same handler instance that the constructor added.
     */
    private final EventHandler<MouseEvent> clickEventHandler;
    /**
     * One binding field per button group; bindOrderButtons and bindMarketOrderButtons dispose and
     * replace these on every selection change.
     */
    private BooleanBinding claimButtonDisabledBinding;
    private BooleanBinding submitButtonDisabledBinding;
    private BooleanBinding cancelButtonDisabledBinding;
    private BooleanBinding marketLineButtonsDisabledBinding;
    private BooleanBinding unclaimButtonDisabledBinding;
    private BooleanBinding showEventsButtonDisabledBinding;

    @Inject
    public OperatorWorkingClaimedOrdersView(PresenterFactory presenterFactory, Provider<MessageBox> messageBoxProvider, AppContext appContext) {
        super(presenterFactory);
        this.messageBoxProvider = messageBoxProvider;
        this.appContext = appContext;
        this.presenterFactory = presenterFactory;

        // All five line buttons share one preferred height so the row of line buttons stays even.
        int buttonHeight = 26;
        submitLineButton.setPrefHeight(buttonHeight);
        alterLineButton.setPrefHeight(buttonHeight);
        tickLineDownButton.setPrefHeight(buttonHeight);
        tickLineUpButton.setPrefHeight(buttonHeight);
        deleteLineButton.setPrefHeight(buttonHeight);

        submitLineButton.tooltipProperty().set(new Tooltip("Submit Line"));
        alterLineButton.tooltipProperty().set(new Tooltip("Alter Line"));
        tickLineDownButton.tooltipProperty().set(new Tooltip("Tick Down"));
        tickLineUpButton.tooltipProperty().set(new Tooltip("Tick Up"));
        deleteLineButton.tooltipProperty().set(new Tooltip("Delete Line"));

        // Order matters: the table and the selectedMarketOrder listener are set up before the
        // button bindings, and each bind step also applies its state once to the current selection
        // so buttons start disabled when nothing is selected.
        removeTableHeader();
        configureOrdersTable();
        setupMarketOrderSelectionMonitoring();
        bindButtonStateToOrderSelection();
        bindButtonStateToMarketOrderSelection();
        configureMarketChoice();
        // Every click on the table tells the presenter about the current selection, even if the
        // selection did not change.
        this.clickEventHandler = mouseEvent -> getPresenter().onSelectedOrderChanged(ordersTable.getSelectionModel().getSelectedItem());
        ordersTable.addEventHandler(MouseEvent.MOUSE_CLICKED, clickEventHandler);
    }

    @Override
    public void onStop() {
        // Removes the exact handler added in the constructor before the superclass stop logic
        // runs.
        ordersTable.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickEventHandler);
        super.onStop();
    }

    private void configureOrdersTable() {
        getOrdersTable().setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        orderColumn.setCellValueFactory(OrderColumnCellFactory.<Order>binding());
        // Clicking the element this cell factory attaches the handler to sends an alter request
        // for the current on-market line; consuming the event keeps it from bubbling up to the row
        // and table click handlers.
        orderColumn.setCellFactory(new OrderColumnCellFactory(appContext, selectedMarketOrder, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                getPresenter().instructionOperatorWorkingAlterOrderLine(selectedMarketOrder.getValue());
                mouseEvent.consume();
            }
        }));
        // Rows report a double click to the presenter only when they hold an order; empty filler
        // rows ignore it.
        Callback<TableView<Order>, TableRow<Order>> doubleClickRowFactory = new Callback<TableView<Order>, TableRow<Order>>() {
            @Override
            public TableRow<Order> call(TableView<Order> orderProxyTableView) {
                final TableRow<Order> tableRow = new TableRow<Order>();
                tableRow.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        if (mouseEvent.getClickCount() == 2 && tableRow.itemProperty() != null && tableRow.getItem() != null) {
                            getPresenter().onOrderDoubleClicked(tableRow.getItem());
                        }
                    }
                });
                return tableRow;
            }
        };
        // Each row is built by the double-click factory and then given attention highlighting, so
        // rows get both behaviours.
        Callback<TableView<Order>, TableRow<Order>> highlightingRowFactory = new Callback<TableView<Order>, TableRow<Order>>() {
            @Override
            public TableRow<Order> call(TableView<Order> orderTableView) {
                return HighlightingTableRow.wrap(doubleClickRowFactory.call(orderTableView));
            }
        };
        getOrdersTable().setRowFactory(highlightingRowFactory);

        // The table sorts only by this column, oldest first by the comparator below.
        getOrdersTable().getSortOrder().clear();
        getOrdersTable().getSortOrder().add(orderColumn);
        orderColumn.setSortType(TableColumn.SortType.ASCENDING);
        // Sorts by the last parent-order change time, or the order time when that is null. For
        // example, an order placed at 10:00 and changed at 10:30 sorts after an unchanged order
        // placed at 10:15.
        orderColumn.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                Date d1 = o1.lastParentOrderChangeTimestampProperty().getValue();
                if (d1 == null) {
                    d1 = o1.orderTimestampProperty().getValue();
                }
                Date d2 = o2.lastParentOrderChangeTimestampProperty().getValue();
                if (d2 == null) {
                    d2 = o2.orderTimestampProperty().getValue();
                }
                return d1.compareTo(d2);
            }
        });
    }

    private void setupMarketOrderSelectionMonitoring() {

        // Picks the first market order in list order whose isOnMarket is true; if none is on
        // market, or the selection is cleared, the market line is set to null and the line buttons
        // become disabled.
        getOrdersTable().getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                if (newValue != null) {
                    for (MarketOrder thisMarketOrder : newValue.marketOrdersProperty()) {
                        if (thisMarketOrder.isOnMarket()) {
                            selectedMarketOrder.setValue(thisMarketOrder);
                            return;
                        }
                    }
                    selectedMarketOrder.setValue(null);
                } else {
                    selectedMarketOrder.setValue(null);
                }
            }
        });
    }

    @Override
    protected String getWidgetContextPrefix() {
        // Prefix shared by the persisted flag names built in initWidgetContext, for example
        // "orders-ocw-only-changed".
        return "orders-ocw-";
    }

    @Override
    public void initWidgetContext(final WidgetContext widgetContext) {
        super.initWidgetContext(widgetContext);
        // The context menu is bound here rather than in the constructor, since it needs the
        // presenter passed to ClaimedContextMenuBinding.
        bindContextMenu();
        final String contextPrefix = getWidgetContextPrefix();
        final String onlyChanged = contextPrefix + "only-changed";
        final String onlyDifferent = contextPrefix + "only-different";

        // The initial state is read from the saved flags before the listener is added, so
        // restoring it does not write the flag straight back.
        onlyChangedCheckBox.setSelected(widgetContext.getFlags().contains(onlyChanged));
        // Each toggle adds or removes the flag, keeping the saved flags in step with the checkbox.
        onlyChangedCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                if (selected) {
                    widgetContext.setFlag(onlyChanged);
                } else {
                    widgetContext.removeFlag(onlyChanged);
                }
            }
        });

        // Same restore-then-listen pattern as the only-changed checkbox, with its own flag name.
        onlyDifferentToMarketCheckBox.setSelected(widgetContext.getFlags().contains(onlyDifferent));
        onlyDifferentToMarketCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                if (selected) {
                    widgetContext.setFlag(onlyDifferent);
                } else {
                    widgetContext.removeFlag(onlyDifferent);
                }
            }
        });

        bindSideChoiceToContext(widgetContext);
        bindMarketChoiceToContext(widgetContext);
        bindOnlyMyOrdersToContext(widgetContext);
    }


    private void bindButtonStateToOrderSelection() {
        final TableView.TableViewSelectionModel<Order> selectionModel = ordersTable.getSelectionModel();
        // Rebuilds the order-button bindings for each newly selected order, including null when
        // the selection is cleared.
        selectionModel.selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                bindOrderButtons(newValue);
            }
        });
        // Applies the state once for the current selection, which disables the order buttons when
        // the table starts empty.
        bindOrderButtons(selectionModel.getSelectedItem());
    }

    private void bindButtonStateToMarketOrderSelection() {
        // Rebinds the line buttons whenever the chosen on-market line changes, including to null.
        selectedMarketOrder.addListener(new ChangeListener<MarketOrder>() {
            @Override
            public void changed(ObservableValue<? extends MarketOrder> observableValue, MarketOrder oldValue, MarketOrder newValue) {
                bindMarketOrderButtons(newValue);
            }
        });
        // Applies the state once so the line buttons start disabled when no market line is chosen.
        bindMarketOrderButtons(selectedMarketOrder.getValue());
    }

    @Override
    protected Order getOrderForSelection() {
        // Orders acted on by the base class are the table's selected row.
        return selectedOrderProperty().getValue();
    }

    @Override
    public TableView<Order> getOrdersTable() {
        return ordersTable;
    }

    @Override
    public ReadOnlyProperty<Order> selectedOrderProperty() {
        // The selection model's property is returned directly, so listeners see every selection
        // change, including clears.
        return ordersTable.getSelectionModel().selectedItemProperty();
    }

    public ReadOnlyBooleanProperty onlyChangedProperty() {
        return onlyChangedCheckBox.selectedProperty();
    }

    /**
     * Writable, unlike onlyChangedProperty, so callers can set the filter as well as watch it.
     */
    public BooleanProperty onlyDifferentToMarket() {
        return onlyDifferentToMarketCheckBox.selectedProperty();
    }

    private void removeTableHeader() {
        // The header row is looked up on width changes, since the lookup can return null before
        // the table is laid out; once the header is hidden the visibility check turns later
        // resizes into no-ops.
        ordersTable.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number number2) {
                Pane tableHeaderRow = (Pane) ordersTable.lookup("TableHeaderRow");
                if (tableHeaderRow != null && tableHeaderRow.isVisible()) {
                    // Hiding it alone would leave empty space, so its height is also set to zero
                    // to let the rows fill the area.
                    tableHeaderRow.setVisible(false);
                    tableHeaderRow.setMaxHeight(0);
                    tableHeaderRow.setPrefHeight(0);
                }
            }
        });
    }

    private void bindContextMenu() {
        // The menu is bound to the binding's value, so the table's menu follows the selected
        // order.
        final OperatorWorkingContextMenuBinding binding = new ClaimedContextMenuBinding(selectedOrderProperty(), (AbstractOrdersTabPresenter) getPresenter(), this, presenterFactory);
        getOrdersTable().contextMenuProperty().bind(binding);
    }

    /**
     * Disposing first detaches the previous binding from the old order's properties, so the old
     * market line no longer drives the buttons.
     */
    private void bindMarketOrderButtons(final MarketOrder selectedValue) {
        if (marketLineButtonsDisabledBinding != null) {
            marketLineButtonsDisabledBinding.dispose();
            marketLineButtonsDisabledBinding = null;
        }

        if (selectedValue == null) {
            // With no market line, each button's binding is dropped and the button is forced
            // disabled, since a bound property cannot be set.
            final Iterable<BooleanProperty> toUnbind = Arrays.asList(alterLineButton.disableProperty(), tickLineUpButton.disableProperty(), tickLineDownButton.disableProperty(), deleteLineButton.disableProperty());
            for (BooleanProperty property : toUnbind) {
                property.unbind();
                property.set(true);
            }
        } else {
            // True (disabled) unless the parent order is ready for instruction and the line is on
            // market, recomputed whenever either property changes.
            marketLineButtonsDisabledBinding = new BooleanBinding() {
                {
                    bind(selectedValue.getOrder().readyForInstructionProperty(), selectedValue.onMarketProperty());
                }

                @Override
                protected boolean computeValue() {
                    if (selectedValue.getOrder().readyForInstructionProperty().getValue() && selectedValue.onMarketProperty().get()) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void dispose() {
                    // Unbinds the same two properties bound above; this runs when the next
                    // selection change calls dispose.
                    unbind(selectedValue.getOrder().readyForInstructionProperty(), selectedValue.onMarketProperty());
                }
            };
            // Each button is disabled if order entry is not permitted or the line is not
            // actionable; binding again replaces any earlier binding on the same property.
            alterLineButton.disableProperty().bind(Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
            tickLineUpButton.disableProperty().bind(Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
            tickLineDownButton.disableProperty().bind(Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
            deleteLineButton.disableProperty().bind(Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
        }
    }

    /**
     * Disposes all five earlier bindings so none of them stays attached to the previous order's
     * properties.
     */
    private void bindOrderButtons(final Order selectedValue) {
        if (submitButtonDisabledBinding != null) {
            submitButtonDisabledBinding.dispose();
            submitButtonDisabledBinding = null;
        }
        if (cancelButtonDisabledBinding != null) {
            cancelButtonDisabledBinding.dispose();
            cancelButtonDisabledBinding = null;
        }
        if (unclaimButtonDisabledBinding != null) {
            unclaimButtonDisabledBinding.dispose();
            unclaimButtonDisabledBinding = null;
        }
        if (claimButtonDisabledBinding != null) {
            claimButtonDisabledBinding.dispose();
            claimButtonDisabledBinding = null;
        }
        if (showEventsButtonDisabledBinding != null) {
            showEventsButtonDisabledBinding.dispose();
            showEventsButtonDisabledBinding = null;
        }

        if (selectedValue == null) {
            // With nothing selected, all five order buttons are unbound and forced disabled.
            final Iterable<BooleanProperty> toUnbind = Arrays.asList(submitLineButton.disableProperty(), unclaimOrderButton.disableProperty(), claimOrderButton.disableProperty(), cancelAsRejectedButton.disableProperty(), showOrderAuditEvents.disableProperty());
            for (BooleanProperty property : toUnbind) {
                property.unbind();
                property.set(true);
            }
        } else {
            // Claim, unclaim and audit-events bindings are constant false, so these buttons are
            // enabled whenever any row is selected.
            claimButtonDisabledBinding = new BooleanBinding() {
                @Override
                protected boolean computeValue() {
                    return false;
                }
            };
            unclaimButtonDisabledBinding = new BooleanBinding() {
                @Override
                protected boolean computeValue() {
                    return false;
                }
            };
            showEventsButtonDisabledBinding = new BooleanBinding() {
                @Override
                protected boolean computeValue() {
                    return false;
                }
            };

            // Disabled unless the order is ready and units still to place exceed units in market.
            // For example, units 100 and filled 30 leave 70: with 50 in market the button is
            // enabled, with 70 it is disabled. A null filled amount counts as zero; a null units
            // or units-in-market disables it.
            submitButtonDisabledBinding = new BooleanBinding() {
                {
                    bind(selectedValue.readyForInstructionProperty());
                    bind(selectedValue.unitsProperty(), selectedValue.unitsInMarketProperty(), selectedValue.filledUnitsProperty());
                }

                @Override
                protected boolean computeValue() {
                    if (!selectedValue.readyForInstructionProperty().getValue()) {
                        return true;
                    }
                    final BigDecimal unitsInMarket = selectedValue.unitsInMarketProperty().getValue();
                    final BigDecimal units = selectedValue.unitsProperty().getValue();
                    BigDecimal filledUnits = selectedValue.filledUnitsProperty().getValue();
                    if (filledUnits == null) {
                        filledUnits = BigDecimal.ZERO;
                    }
                    if (units == null || unitsInMarket == null || unitsInMarket.compareTo(units.subtract(filledUnits)) >= 0) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void dispose() {
                    unbind(selectedValue.readyForInstructionProperty());
                    unbind(selectedValue.unitsProperty(), selectedValue.unitsInMarketProperty(), selectedValue.filledUnitsProperty());
                }
            };

            // Enabled only when the order is ready and nothing is in market: units in market
            // non-null and zero or negative. A null value disables it.
            cancelButtonDisabledBinding = new BooleanBinding() {
                {
                    bind(selectedValue.readyForInstructionProperty());
                    bind(selectedValue.unitsInMarketProperty());
                }

                @Override
                protected boolean computeValue() {
                    if (selectedValue.readyForInstructionProperty().getValue() && selectedValue.unitsInMarketProperty().getValue() != null && selectedValue.unitsInMarketProperty().getValue().signum() <= 0) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void dispose() {
                    unbind(selectedValue.readyForInstructionProperty());
                    unbind(selectedValue.unitsInMarketProperty());
                }
            };

            // Submit and cancel-as-rejected also honour the presenter's order-entry permission;
            // claim, unclaim and audit events do not.
            submitLineButton.disableProperty().bind(Bindings.or(getPresenter().notOrderEntryPermitted(), submitButtonDisabledBinding));
            unclaimOrderButton.disableProperty().bind(unclaimButtonDisabledBinding);
            claimOrderButton.disableProperty().bind(claimButtonDisabledBinding);
            showOrderAuditEvents.disableProperty().bind(showEventsButtonDisabledBinding);
            cancelAsRejectedButton.disableProperty().bind(Bindings.or(
                getPresenter().notOrderEntryPermitted(), cancelButtonDisabledBinding
            ));
        }
    }

    private Order getSelectedRow() {
        return getOrdersTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Claims whatever row is selected when the button fires; with nothing selected the button is
     * disabled by bindOrderButtons.
     */
    public void handleClaimOrder(ActionEvent actionEvent) {
        getPresenter().operatorClaim(getSelectedRow());
    }

    public void handleUnclaimOrder(ActionEvent actionEvent) {
        getPresenter().operatorUnclaim(getSelectedRow());
        // Clearing the selection sets both the order and market-line buttons back to disabled
        // through the selection listeners.
        getOrdersTable().getSelectionModel().clearSelection();
    }

    public void handleSubmitLine(ActionEvent actionEvent) {
        getPresenter().instructionOperatorWorkingSubmitOrder(getSelectedRow());
    }

    /**
     * Line actions pass the on-market line chosen by the selection listener, not the row itself.
     */
    public void handleAlterLine(ActionEvent actionEvent) {
        getPresenter().instructionOperatorWorkingAlterOrderLine(selectedMarketOrder.getValue());
    }

    public void handleTickLineUp(ActionEvent actionEvent) {
        getPresenter().instructionOperatorWorkingTickUpOrderLine(selectedMarketOrder.getValue());
    }

    public void handleTickLineDown(ActionEvent actionEvent) {
        getPresenter().instructionOperatorWorkingTickDownOrderLine(selectedMarketOrder.getValue());
    }

    public void handleDeleteLine(ActionEvent actionEvent) {
        getPresenter().instructionOperatorWorkingDeleteOrderLine(selectedMarketOrder.getValue());
    }

    /**
     * Opens a dialog with a text area for a reason; nothing is sent until Reject Order is pressed.
     */
    public void handleCancelAsRejected(ActionEvent actionEvent) {
        final MessageBox messageBox = messageBoxProvider.get();
        final TextArea rejectReasonTextArea = new TextArea();

        final StackPane additionalNode = new StackPane();
        additionalNode.setMinSize(150, 50);
        additionalNode.setPadding(new Insets(0, 20, 0, 20));
        additionalNode.getChildren().add(rejectReasonTextArea);

        final MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Reject Order").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // An empty reason is sent as null; the selected row is read when the button is
                // pressed, not when the dialog opened.
                final String rejectReason = Strings.emptyToNull(rejectReasonTextArea.getText());
                getPresenter().operatorCancelAsRejected(getSelectedRow(), rejectReason);
                // Clearing the selection afterwards disables the order buttons until another row
                // is picked.
                getOrdersTable().getSelectionModel().clearSelection();
            }
        }).build();
        messageBox.showMessage(asNode(), "Reject Reason", "Enter the reject reason:", additionalNode, rejectButton);
    }

    /**
     * Reflects the combined result of the permission and submit bindings.
     */
    public boolean isSubmitLineEnabled() {
        return !submitLineButton.isDisable();
    }

    public boolean isAlterLineEnabled() {
        return !alterLineButton.isDisable();
    }

    /**
     * Adds menu items for the buttons in two groups, order actions then line actions, each
     * followed by a separator.
     */
    private class ClaimedContextMenuBinding extends OperatorWorkingContextMenuBinding {
        public ClaimedContextMenuBinding(ObservableValue<Order> selectedOrder, AbstractOrdersTabPresenter presenter, AbstractOrdersTabView view, PresenterFactory presenterFactory) {
            super(selectedOrder, presenter, view, presenterFactory);
        }

        @Override
        protected void customiseContextMenu(List<MenuItem> menuItems) {
            // ButtonMenuItemBinder turns each button into a menu item, placed in the order listed.
            menuItems.addAll(
                    ButtonMenuItemBinder.asMenuItems(
                            submitLineButton,
                            claimOrderButton,
                            unclaimOrderButton,
                            cancelAsRejectedButton
                    )
            );
            menuItems.add(new SeparatorMenuItem());
            menuItems.addAll(
                    ButtonMenuItemBinder.asMenuItems(
                            alterLineButton,
                            tickLineUpButton,
                            tickLineDownButton,
                            deleteLineButton
                    )
            );
            menuItems.add(new SeparatorMenuItem());
        }
    }

    /**
     * Keeps a row's attention style in step with its current order's requiresOperatorAttention
     * flag. The order's property holds only a weak listener to this object, so a listed order does
     * not keep a discarded row alive.
     */
    static class HighlightingTableRow<T extends Order> implements ChangeListener<Boolean> {

        private static final String ORDER_REQUIRES_ATTENTION_STYLE = "OrderRequiresAttention";
        private final TableRow<T> tableRow;

        /**
         * Weak wrapper around this object currently registered on the row's order; null while the
         * row is empty.
         */
        WeakChangeListener<Boolean> weakListener;

        /**
         * The instance is not stored; it stays reachable because the item listener added to the
         * row refers to it.
         */
        public static <T extends Order> TableRow<T> wrap(TableRow<T> tableRow) {
            new HighlightingTableRow<>(tableRow);
            return tableRow;
        }

        private HighlightingTableRow(final TableRow<T> tableRow) {
            this.tableRow = tableRow;

            // When the row gets another order, the listener is moved from the old order to the new
            // one and the style is set from the new order's current flag, because reused rows
            // change items without a flag change.
            tableRow.itemProperty().addListener(new ChangeListener<Order>() {
                @Override
                public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                    if (weakListener != null) {
                        oldValue.requiresOperatorAttentionProperty().removeListener(weakListener);
                        weakListener = null;
                    }
                    if (newValue != null) {
                        weakListener = new WeakChangeListener<>(HighlightingTableRow.this);
                        newValue.requiresOperatorAttentionProperty().addListener(weakListener);
                    }
                    if (newValue != null && newValue.requiresOperatorAttentionProperty().getValue()) {
                        StyleClassUtils.addStyleClass(tableRow, ORDER_REQUIRES_ATTENTION_STYLE);
                    } else {
                        StyleClassUtils.removeStyleClass(tableRow, ORDER_REQUIRES_ATTENTION_STYLE);
                    }
                }
            });
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
            final Order row = tableRow.getItem();
            if (newValue != null && newValue && row != null) {
                StyleClassUtils.addStyleClass(tableRow, ORDER_REQUIRES_ATTENTION_STYLE);
            } else {
                StyleClassUtils.removeStyleClass(tableRow, ORDER_REQUIRES_ATTENTION_STYLE);
            }
        }

    }

}
