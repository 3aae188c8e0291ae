/*
 * View side of an orders tab that can switch between single selection and a multiple-selection
 * mode. Checked orders live in selectedOrdersProperty, which a custom selection model installed on
 * the orders table reads and writes by Order object rather than by index. The
 * multipleSelectionDisabled property drives the Selection control's visibility and the table's
 * multi-selection flag, and the presenter's menu observes it. It is saved with the column layout
 * in the widget context under a per-widget key prefix. While the view is started, the Selection
 * control shows the count of checked orders, and orders removed from the presenter's list are
 * dropped from that selection.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.support.table.MultipleSelectionConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.Selection;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.MultipleSelectionModel;

public abstract class AbstractSelectionModeOrdersTabView<P extends AbstractSelectionModeOrdersTabPresenter<P, V>, V extends AbstractSelectionModeOrdersTabView<P, V>>
    extends AbstractSimpleOrdersTabView<P, V> {

    /**
     * Each key is appended to getWidgetContextPrefix(), so several tabs can keep their layouts in
     * one widget context without their keys clashing.
     */
    private static final String VISIBLE_KEY = "VisibleColumns";
    private static final String HIDDEN_KEY = "HiddenColumns";
    private static final String SORTING_KEY = "ColumnSort";
    private static final String ORDERING_KEY = "OrderSort";
    private static final String WIDTH_KEY = "ColumnWidth";

    private static final String SELECTION_MODE_KEY = "SelectionMode";

    /**
     * Stored values for SELECTION_MODE_KEY. On load, only an exact match with "single" disables
     * multiple selection.
     */
    private static final String SELECTION_MODE_SINGLE = "single";
    private static final String SELECTION_MODE_MULTIPLE = "multiple";

    @FXML
    private Selection selection;

    /**
     * Starts as true, so a tab with no saved selection mode opens in single mode.
     */
    private final BooleanProperty multipleSelectionDisabled = new SimpleBooleanProperty(true);

    /**
     * Passed to the TableViewSortUtil calls that read or write the hidden, order, visible, sort
     * and width specs, but not to setSortSpec or setWidthSpec. The constructor sets it to
     * "selectionColumn".
     */
    protected String ignoreSpec;

    /**
     * Backing list for the table's checked selection model; its size feeds the Selection control's
     * count.
     */
    private final SimpleListProperty<Order> selectedOrdersProperty = new SimpleListProperty<Order>(FXCollections.observableList(new ArrayList<Order>()));

    public AbstractSelectionModeOrdersTabView(AppContext appContext, PresenterFactory presenterFactory) {
        super(appContext, presenterFactory);
        ignoreSpec = "selectionColumn";
        // These three steps use the FXML-injected selection control and the orders table, so they
        // depend on the superclass constructor having populated both.
        createSelectionModel();
        attachSelectionActions();
        bindMultipleSelection();
    }

    @Override
    public MultipleSelectionConfigurableTableView<Order> getOrdersTable() {
        // Narrows the type. The table supplied by the superclass must be a
        // MultipleSelectionConfigurableTableView, or this cast throws ClassCastException.
        return ((MultipleSelectionConfigurableTableView<Order>) super.getOrdersTable());
    }

    @Override
    public void initWidgetContext(WidgetContext widgetContext) {
        String contextPrefix = getWidgetContextPrefix();
        // Trigger building table columns from user data
        String hiddenSpec = widgetContext.getUserData(contextPrefix
            + HIDDEN_KEY);
        String sortSpec = widgetContext
            .getUserData(contextPrefix + SORTING_KEY);
        String orderSpec = widgetContext.getUserData(contextPrefix
            + ORDERING_KEY);
        String widthSpec = widgetContext.getUserData(contextPrefix + WIDTH_KEY);
        String selectionMode = widgetContext.getUserData(contextPrefix + SELECTION_MODE_KEY);
        // Specs are applied in this order: hidden, column order, sort, width. Each is applied only
        // when a value was saved.
        if (hiddenSpec != null) {
            TableViewSortUtil.setHiddenSpec(ordersTable, hiddenSpec, ignoreSpec);
        }
        if (orderSpec != null) {
            TableViewSortUtil.setOrderSpec(ordersTable, orderSpec, ignoreSpec);
        }
        if (sortSpec != null) {
            TableViewSortUtil.setSortSpec(ordersTable, sortSpec);
        }
        if (widthSpec != null) {
            TableViewSortUtil.setWidthSpec(ordersTable, widthSpec);
        }
        // A missing value keeps the current mode. "single" gives true, and any other string, such
        // as "multiple", gives false and so enables multiple selection.
        if (selectionMode != null) {
            setMultipleSelectionDisabled(SELECTION_MODE_SINGLE.equals(selectionMode));
        }
    }

    @Override
    public void widgetContextWillSave(WidgetContext widgetContext) {
        // All five column specs and the selection mode are written on each save, so the stored
        // data reflects the table as it is at save time.
        String visibleSpec = TableViewSortUtil.getVisibleSpec(ordersTable,  ignoreSpec);
        String hiddenSpec = TableViewSortUtil.getHiddenSpec(ordersTable, ignoreSpec);
        String sortSpec = TableViewSortUtil.getSortSpec(ordersTable, ignoreSpec);
        String orderSpec = TableViewSortUtil.getOrderSpec(ordersTable, ignoreSpec);
        String widthSpec = TableViewSortUtil.getWidthSpec(ordersTable, ignoreSpec);

        String contextPrefix = getWidgetContextPrefix();
        widgetContext.setUserData(contextPrefix + VISIBLE_KEY, visibleSpec);
        widgetContext.setUserData(contextPrefix + HIDDEN_KEY, hiddenSpec);
        widgetContext.setUserData(contextPrefix + SORTING_KEY, sortSpec);
        widgetContext.setUserData(contextPrefix + ORDERING_KEY, orderSpec);
        widgetContext.setUserData(contextPrefix + WIDTH_KEY, widthSpec);
        // Stored as text so that initWidgetContext can restore it; true maps to "single" and false
        // to "multiple".
        widgetContext.setUserData(contextPrefix + SELECTION_MODE_KEY, isMultipleSelectionDisabled() ? SELECTION_MODE_SINGLE : SELECTION_MODE_MULTIPLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The binding is made here and released in onStop, so the count tracks
        // selectedOrdersProperty only while the view is started.
        selection.selectionCountPropertyProperty().bind(selectedOrdersProperty.sizeProperty());
        // Keeps the checked set consistent with the presenter's order list. Each removed
        // OrderLite's Order is taken out of the selection, so the count does not include orders
        // that are no longer listed. Additions and updates are ignored.
        getPresenter().getOrders().addListener((ListChangeListener) change -> {
            while(change.next()){
                if(change.wasRemoved()){
                    for (OrderLite orderLite : (List<OrderLite>) change.getRemoved()) {
                        selectedOrdersProperty.get().remove(orderLite.getOrder());
                    }
                }
            }
        });
    }

    @Override
    public void setPresenter(P presenter) {
        super.setPresenter(presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unbinding, the count keeps its last value until the next onStart rebinds it.
        selection.selectionCountPropertyProperty().unbind();
    }

    public void setMultipleSelectionDisabled(boolean value) {
        multipleSelectionDisabled.set(value);
    }

    public boolean isMultipleSelectionDisabled() {
        return multipleSelectionDisabled.get();
    }

    public BooleanProperty multipleSelectionDisabledProperty() {
        return multipleSelectionDisabled;
    }

    private void bindMultipleSelection() {
        // The Selection control and the table's multi-selection flag are bound to the negation of
        // multipleSelectionDisabled, so they are shown and enabled only in Multiple mode. Managed
        // set to false also frees the control's layout space. Because these properties are bound,
        // setting them directly elsewhere throws.
        selection.visibleProperty().bind(Bindings.not(multipleSelectionDisabled));
        selection.managedProperty().bind(Bindings.not(multipleSelectionDisabled));
        getOrdersTable().multiSelectionEnabledProperty().bind(Bindings.not(multipleSelectionDisabled));
    }

    private void attachSelectionActions() {
        // Looks up the checked selection model when the action fires, so it clears whichever model
        // is installed at that moment.
        selection.setClearSelectionAction((ActionEvent event) ->
                getOrdersTable().getCheckedSelectionModel().clearSelection()
        );
    }

    private void createSelectionModel() {
        // The selection is a list of Order objects, not indices, so isSelected(i) stays correct
        // after the table is re-sorted. The index-based navigation methods do nothing, and
        // getSelectedIndices is always empty.
        getOrdersTable().setCheckedSelectionModel(new MultipleSelectionModel<Order>() {
            @Override
            public ObservableList<Integer> getSelectedIndices() {
                return FXCollections.emptyObservableList();
            }

            @Override
            public ObservableList<Order> getSelectedItems() {
                return selectedOrdersProperty.get();
            }

            @Override
            public void selectIndices(int index, int... indices) {
                return;
            }

            @Override
            public void selectAll() {
                // Walks the presenter's filtered orders and skips any order already checked, so no
                // order appears twice in the list.
                AbstractSelectionModeOrdersTabPresenter presenter = getPresenter();
                List<OrderLite> orderLites = presenter.getFilteredOrders(presenter.getOrders());
                for (OrderLite orderLite : orderLites) {
                    Order order = orderLite.getOrder();
                    if (selectedOrdersProperty.contains(order)) {
                        continue;
                    }
                    select(order);
                }
                // Refresh makes visible rows redraw their checked state. select and
                // clearSelection(int) do not refresh.
                getOrdersTable().refresh();
            }

            @Override
            public void selectFirst() {
                return;
            }

            @Override
            public void selectLast() {
                return;
            }

            @Override
            public void clearAndSelect(int i) {
                // Clears the whole selection, checks the order at row i of the table's current
                // items, then refreshes the table.
                selectedOrdersProperty.get().clear();
                select(i);
                getOrdersTable().refresh();
            }

            @Override
            public void select(int i) {
                // The index is resolved against the table's current items, so it must be within
                // their range.
                select(getOrdersTable().getItems().get(i));
            }

            @Override
            public void select(Order t) {
                // Duplicate guard: selecting an order that is already checked leaves the list
                // unchanged and fires no change.
                if (selectedOrdersProperty.contains(t)) {
                    return;
                }
                selectedOrdersProperty.get().add(t);
            }

            @Override
            public void clearSelection(int i) {
                selectedOrdersProperty.get().remove(getOrdersTable().getItems().get(i));
            }

            @Override
            public void clearSelection() {
                selectedOrdersProperty.get().clear();
                getOrdersTable().refresh();
            }

            @Override
            public boolean isSelected(int i) {
                // An empty table or a null row item reports unselected; otherwise the result is
                // membership by Order equality.
                if (getOrdersTable().getItems().isEmpty()) {
                    return false;
                }
                Order order = getOrdersTable().getItems().get(i);
                if (order == null) {
                    return false;
                }
                return selectedOrdersProperty.get().contains(order);
            }

            @Override
            public boolean isEmpty() {
                return selectedOrdersProperty.get().isEmpty();
            }

            @Override
            public void selectPrevious() {
                return;
            }

            @Override
            public void selectNext() {
                return;
            }
        });
    }

}
