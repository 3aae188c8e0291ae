/*
 * Drives a manager's view of orders: the selected order can be authorised (with or without a
 * comment), rejected, locked or unlocked, and its instruction messages are listed in a second
 * table. Changes to the orders table's selection drive the whole view. Each change is passed to
 * the presenter, and the action buttons' enabled state is recomputed from the order's status and
 * its lock owner. Button handlers read the selection at the moment they run and forward it to the
 * presenter, and setCurrentInstructionMessages fills the messages table. The right-click menu
 * reuses the same five buttons as menu items, so its entries follow the same enabled rules.
 */
package au.com.bravitro.trademax.client.widget.orders.manager;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderInstructionMessageStatusProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.TypedPathObjectBinding;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class ManagerOrdersView extends AbstractSimpleOrdersTabView<ManagerOrdersPresenter, ManagerOrdersView> {
    //~ Fields ----------------------------------------------------------------------------------

    @FXML
    private Button authoriseButton;
    @FXML
    private Button authoriseWithCommentButton;
    @FXML
    private Button rejectButton;
    @FXML
    private Button lockButton;
    @FXML
    private Button unlockButton;
    @FXML
    private TableView<OrderInstructionMessageBeanProxy> authorisationsTable;
    @FXML
    private TableColumn<OrderInstructionMessageBeanProxy, String> vettingResultTypeColumn;
    @FXML
    private TableColumn<OrderInstructionMessageBeanProxy, String> authorisationCodeColumn;
    @FXML
    private TableColumn<OrderInstructionMessageBeanProxy, OrderInstructionMessageStatusProxy> statusColumn;
    @FXML
    private TableColumn<OrderInstructionMessageBeanProxy, String> actionedByColumn;
    @FXML
    private TableColumn<OrderInstructionMessageBeanProxy, String> authorisationMessageColumn;
    @FXML
    private TableColumn<Order, String> lockedByUserColumn;

    /**
     * Starts true so the authorise, authorise-with-comment and reject buttons are disabled before
     * any order is selected. It is bound to pendingAuthorisationBinding while an order is selected
     * and forced back to true when the selection is cleared.
     */
    private final BooleanProperty pendingAuthorisationDisabled = new SimpleBooleanProperty(true);
    private final Provider<MessageBox> messageBoxProvider;
    private final AppContext appContext;
    /**
     * The status binding for the currently selected order, or null when nothing is selected. It is
     * replaced on every selection change so only one order's status property is watched at a time.
     */
    private PendingAuthoriseDisabledBinding pendingAuthorisationBinding;

    //~ Constructors -----------------------------------------------------------------------------

    @Inject
    public ManagerOrdersView(
            Provider<MessageBox> messageBoxProvider,
            AppContext appContext,
            PresenterFactory presenterFactory) {
        super(appContext, presenterFactory);
        this.messageBoxProvider = messageBoxProvider;
        this.appContext = appContext;

        // Replaces the inherited check box with a detached one that stays unselected.
        onlyMyOrdersCheckBox = new CheckBox();
        onlyMyOrdersCheckBox.selectedProperty().set(false);

        // The replacement choice box has no selection model, so nothing can be selected in it.
        marketChoice = new ChoiceBox();
        marketChoice.setSelectionModel(null);

        // These three calls dereference the injected table, column and button fields. Those fields
        // must therefore already be populated when the superclass constructor returns, or
        // construction fails with a NullPointerException.
        bindOrderButtonsToSelection();
        configureAuthorisationsTable();
        listenForSelections();
    }

    //~ Methods ----------------------------------------------------------------------------------

    @Override
    protected String getWidgetContextPrefix() {
        return "orders-manager-";
    }

    @Override
    public void initWidgetContext(WidgetContext widgetContext) {
        // The superclass applies the context first; the side choice is then bound to that same
        // context.
        super.initWidgetContext(widgetContext);
        bindSideChoiceToContext(widgetContext);
    }

    private void listenForSelections() {
        ordersTable.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Order>() {
                    @Override
                    public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                        // newValue is null when the selection is cleared, including after each
                        // authorise or reject. The presenter therefore also receives null
                        // selections.
                        getPresenter().orderSelected(newValue);
                    }
                });
    }

    private void configureAuthorisationsTable() {
        //vettingResultType
        vettingResultTypeColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<OrderInstructionMessageBeanProxy, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<OrderInstructionMessageBeanProxy, String> cellDataFeatures) {
                // Builds a plain string once per cell request rather than returning a bean
                // property, so later changes to the vetting result or level are not reflected
                // until the cell value is requested again.
                VettingResultTypeProxy vettingResult = cellDataFeatures.getValue().vettingResultTypeProperty().getValue();
                String s = EnumUtil.getNameAsCamelCase(vettingResult);
                // Only authorise results carry a level suffix: the camel-case name, a hyphen, then
                // the level's short text. This assumes authorisationLevelProperty holds a non-null
                // value for every AUTHORISE row.
                if(vettingResult == VettingResultTypeProxy.AUTHORISE) {
                    s += "-" + cellDataFeatures.getValue().authorisationLevelProperty().getValue().getShortText();
                }
                return new SimpleStringProperty(s);
            }
        });
        Styles.alignHeaderLeft(vettingResultTypeColumn);

        //status
        statusColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, OrderInstructionMessageStatusProxy>() {
            @Override
            protected ObservableValue<OrderInstructionMessageStatusProxy> getObservableValue(OrderInstructionMessageBeanProxy value) {
                // Returning the bean's own property lets the cell follow status changes. The enum
                // cell factory below controls how each status is drawn.
                return value.statusProperty();
            }
        });
        statusColumn.setCellFactory(new EnumCellFactory());
        Styles.alignHeaderLeft(statusColumn);

        //actionedBy
        actionedByColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
                return value.actionedByUsernameProperty();
            }
        });
        Styles.alignHeaderLeft(actionedByColumn);

        //authorisationCode
        authorisationCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
                return value.codeProperty();
            }
        });
        Styles.alignHeaderLeft(authorisationCodeColumn);

        //message
        authorisationMessageColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
                return value.messageProperty();
            }
        });
        Styles.alignHeaderLeft(authorisationMessageColumn);

        //lockedBy
        lockedByUserColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order value) {
                return value.lockedByUserProperty();
            }
        });
        Styles.alignHeaderLeft(lockedByUserColumn);
    }

    public void handleAuthoriseOrder(ActionEvent event) {
        // A null comment means authorise without a comment. Clearing the selection afterwards sets
        // the selected item to null, which tells the presenter and disables the three action
        // buttons.
        getPresenter().authoriseOrder(getSelectedOrder(), null);
        ordersTable.getSelectionModel().clearSelection();
    }

    public void handleAuthoriseOrderWithComment(ActionEvent event) {
        // Nothing is sent from this method itself; the presenter is only called when the dialog's
        // Authorise button is pressed.
        MessageBox messageBox = messageBoxProvider.get();

        final TextArea commentTextArea = new TextArea();

        //wrap text area in node that has padding (for nicer layout)
        final StackPane additionalNode = new StackPane();
        additionalNode.setMinSize(150, 50);
        additionalNode.setPadding(new Insets(0, 20, 0, 20));
        additionalNode.getChildren().add(commentTextArea);

        MessageBox.ButtonDescriptor authoriseButtonDescriptor = MessageBox.ButtonDescriptor.newBuilder("Authorise")
                .defaultButton()
                .eventHandler(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        // emptyToNull turns an empty text area into null, which matches a plain
                        // authorise. Whitespace is not trimmed, so "  " is passed as a comment.
                        String comment = Strings.emptyToNull(commentTextArea.getText());
                        // The selected order is read when the dialog button is pressed, not when
                        // the dialog was opened.
                        getPresenter().authoriseOrder(getSelectedOrder(), comment);
                        ordersTable.getSelectionModel().clearSelection();
                    }
                }).build();

        messageBox.showMessage(asNode(),
                "Authorise with Comment",
                "Comment:",
                additionalNode, authoriseButtonDescriptor);
    }

    public void handleRejectOrder(ActionEvent event) {
        // Works like authorise-with-comment: the reject reason is gathered in a dialog and only
        // sent when its Reject button is pressed.
        MessageBox messageBox = messageBoxProvider.get();

        final TextArea rejectReasonTextArea = new TextArea();

        //wrap text area in node that has padding (for nicer layout)
        StackPane additionalNode = new StackPane();
        additionalNode.setMinSize(150, 50);
        additionalNode.setPadding(new Insets(0, 20, 0, 20));
        additionalNode.getChildren().add(rejectReasonTextArea);

        MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Reject")
                .defaultButton()
                .eventHandler(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        // An empty reason becomes null before it is passed to the presenter.
                        String rejectReason = Strings.emptyToNull(rejectReasonTextArea.getText());
                        getPresenter().rejectOrder(getSelectedOrder(), rejectReason);
                        ordersTable.getSelectionModel().clearSelection();
                    }
                }).build();

        messageBox.showMessage(asNode(),
                "Reject Reason",
                "Enter the reject reason:",
                additionalNode, new MessageBox.ButtonDescriptor[]{rejectButton});
    }

    @FXML
    public void handleLockOrder(ActionEvent event) {
        // Lock and unlock are enabled for any selected order, whatever its status or current lock
        // owner. Any rules beyond that are left to the presenter.
        getPresenter().authoriserLock(getSelectedOrder());
    }

    @FXML
    public void handleUnlockOrder(ActionEvent event) {
        getPresenter().authoriserUnlock(getSelectedOrder());
    }

    private void bindOrderButtonsToSelection() {
        ReadOnlyObjectProperty<Order> order = ordersTable.getSelectionModel().selectedItemProperty();
        // Tracks the selected order's lockedByUserIdProperty through the selection property.
        // ActionsDisabledBinding can therefore react both to a new selection and to lock changes
        // on the same order.
        TypedPathObjectBinding<Integer> lockedByUserId = TypedPathObjectBinding.newBuilder(order).tail(new Callback<Order, ObservableValue<Integer>>() {
            @Override
            public ObservableValue<Integer> call(Order o) {
                return o.lockedByUserIdProperty();
            }
        });

        ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
            @Override
            public void changed(ObservableValue<? extends Order> observableValue, Order oldValue, Order newValue) {
                // Disposing the previous binding stops the old order's status property from
                // invalidating it once that order is no longer selected.
                if (pendingAuthorisationBinding != null) {
                    pendingAuthorisationBinding.dispose();
                    pendingAuthorisationBinding = null;
                }
                if (newValue != null) {
                    pendingAuthorisationBinding = new PendingAuthoriseDisabledBinding(newValue.orderStatusTypeProperty());
                    // bind replaces any earlier binding on the property, so no explicit unbind is
                    // needed on this path.
                    pendingAuthorisationDisabled.bind(pendingAuthorisationBinding);
                } else {
                    // A bound JavaFX property throws if set directly, so it must be unbound before
                    // being forced to true.
                    pendingAuthorisationDisabled.unbind();
                    pendingAuthorisationDisabled.set(true);
                }
            }
        });

        BooleanBinding actionsDisabledBinding = new ActionsDisabledBinding(appContext, order, lockedByUserId);

        // These three buttons are enabled only when both inputs are false. For example, a
        // PENDING_AUTHORISE order locked by another user stays disabled. The same order, unlocked
        // or locked by the current user, is enabled.
        authoriseButton.disableProperty().bind(Bindings.or(pendingAuthorisationDisabled, actionsDisabledBinding));
        authoriseWithCommentButton.disableProperty().bind(Bindings.or(pendingAuthorisationDisabled, actionsDisabledBinding));
        rejectButton.disableProperty().bind(Bindings.or(pendingAuthorisationDisabled, actionsDisabledBinding));
        // Lock and unlock depend only on whether something is selected.
        lockButton.disableProperty().bind(Bindings.isNull(order));
        unlockButton.disableProperty().bind(Bindings.isNull(order));
    }

    public void setCurrentInstructionMessages(List<OrderInstructionMessageBeanProxy> messages) {
        // The observable list is backed by the given list, so changes made later directly to that
        // list do not notify the table. New contents should be passed through this method again.
        authorisationsTable.setItems(FXCollections.observableList(messages));
    }

    @Override
    protected ContextMenuBinding createContextMenuBinding(ObservableValue<Order> selectedOrder) {
        // The selected order passed in is forwarded unchanged to the manager-specific menu
        // binding.
        return new ManagerOrderContextMenuBinding(selectedOrder);
    }

    /**
     * True when the current user may not act on the selected order. That is the case when nothing
     * is selected, or when the order is locked by a user whose id is not equal to the current
     * user's id.
     */
    private static class ActionsDisabledBinding extends BooleanBinding {
        private final AppContext appContext;
        private final ObservableValue<Order> order;
        private final ObservableValue<Integer> lockedByUserId;

        private ActionsDisabledBinding(AppContext appContext, ObservableValue<Order> order, ObservableValue<Integer> lockedByUserId) {
            this.appContext = appContext;
            this.order = order;
            this.lockedByUserId = lockedByUserId;
            // Depends on both values, so it is invalidated when the selection changes or when the
            // selected order's lock owner changes.
            bind(order, lockedByUserId);
        }

        @Override
        public void dispose() {
            unbind(order, lockedByUserId);
        }

        @Override
        protected boolean computeValue() {
            if (order.getValue() == null) {
                return true;
            } else if (lockedByUserId.getValue() == null) {
                return false;
            } else {
                // Compared with equals against the current user's id from the app context.
                return !(appContext.getUserId().getId().equals(lockedByUserId.getValue()));
            }
        }
    }

    /**
     * True unless the watched order status is exactly PENDING_AUTHORISE. A null status also counts
     * as disabled.
     */
    private static class PendingAuthoriseDisabledBinding extends BooleanBinding {
        private final ObservableValue<Order.OrderStatusType> orderStatusProperty;

        private PendingAuthoriseDisabledBinding(ObservableValue<Order.OrderStatusType> orderStatusProperty) {
            // Bound before the field is assigned, which is harmless because computeValue only runs
            // later, on first read.
            bind(orderStatusProperty);
            this.orderStatusProperty = orderStatusProperty;
        }

        @Override
        protected boolean computeValue() {
            return orderStatusProperty.getValue() != Order.OrderStatusType.PENDING_AUTHORISE;
        }

        @Override
        public void dispose() {
            // Unbinds the same status property passed to the constructor, so that order's later
            // status changes no longer reach this binding.
            unbind(orderStatusProperty);
        }
    }

    /**
     * It is an inner class so it can reach the view's button fields.
     */
    private class ManagerOrderContextMenuBinding extends ContextMenuBinding {
        private final List<MenuItem> contextMenuItems;

        public ManagerOrderContextMenuBinding(ObservableValue<Order> orderProxyObservable) {
            super(orderProxyObservable);
            // Built once per binding from the five buttons. Their enabled state therefore follows
            // the button bindings set up in bindOrderButtonsToSelection.
            this.contextMenuItems = ButtonMenuItemBinder.asMenuItems(
                    authoriseButton, authoriseWithCommentButton, rejectButton,
                    lockButton, unlockButton);
        }

        @Override
        protected void customiseContextMenu(List<MenuItem> menuItems) {
            // The same menu item instances are appended on each call, after whatever items the
            // caller has already placed in the list.
            menuItems.addAll(contextMenuItems);
        }
    }
}
