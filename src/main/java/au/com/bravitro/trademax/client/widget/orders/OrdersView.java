/*
 * A tabbed JavaFX view lists order categories, and each tab is tied to an OrdersComponent value
 * kept in its user data. The constructor builds the UI from FXML, binds each tab's graphic to a
 * title property and tags each tab. It then reports every tab selection change to the presenter,
 * deactivating the old component before activating the new one. The presenter picks which tabs are
 * present through configureForEnabledComponents, supplies counts through the bind…Count methods,
 * and places child views into tabs through the TabViewDisplay objects returned by the display
 * getters.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.orders.OrdersPresenter.OrdersComponent;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import javax.annotation.Nullable;

import static au.com.bravitro.trademax.client.widget.orders.OrdersPresenter.OrdersComponent.*;

public class OrdersView extends AbstractFXView<OrdersPresenter> {

    /**
     * These tab fields are filled while the UI is created, and they must be non-null before
     * bindTabTitles and setTabUserData dereference them in the constructor.
     */
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab completedOrdersTab;
    @FXML
    private Tab expiringOrdersTab;
    @FXML
    private Tab managerOrdersTab;
    @FXML
    private Tab openOrdersTab;
    @FXML
    private Tab operatorOrdersTab;
    @FXML
    private Tab workingOrdersTab;
    @FXML
    private Tab unallocatedOrdersTab;
    @FXML
    private Tab operatorWorkingOrdersSLXTab;
    @FXML
    private Tab conditionalOrdersTab;

    /**
     * A tab's graphic is bound to each of these properties, and the graphic stays null until the
     * matching bind…Count call binds the property to a count binding; another call replaces the
     * earlier binding.
     */
    private final ObjectProperty<Node> openOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> completedOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> workingOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> operatorOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> managerOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> expiringOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> unallocatedOrdersTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> operatorWorkingOrdersSLXTitle = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> conditionalOrdersTitle = new SimpleObjectProperty<>();

    @Inject
    public OrdersView() {
        // This must run first because the two calls after it dereference the tab fields.
        initWidget(FXBinder.<OrdersView>createAndBindUi(this));
        bindTabTitles();
        setTabUserData();

        // Either side can be null, for example on the first selection or when no tab is left
        // selected; the casts rely on setTabUserData having tagged every tab with an
        // OrdersComponent.
        tabPane.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            if (oldValue != null) {
                final OrdersComponent component = (OrdersComponent)oldValue.getUserData();
                getPresenter().componentActivated(component, false);
            }
            if (newValue != null) {
                final OrdersComponent component = (OrdersComponent)newValue.getUserData();
                getPresenter().componentActivated(component, true);
            }
        });
    }

    /**
     * The user data maps a tab back to its component, for the selection listener and for showTab,
     * which matches it by identity; that is sound for enum constants.
     */
    private void setTabUserData() {
        openOrdersTab.setUserData(OPEN);
        completedOrdersTab.setUserData(COMPLETE);
        workingOrdersTab.setUserData(WORKING);
        operatorOrdersTab.setUserData(OPERATOR);
        managerOrdersTab.setUserData(MANAGER);
        expiringOrdersTab.setUserData(EXPIRING);
        unallocatedOrdersTab.setUserData(UNALLOCATED);
        operatorWorkingOrdersSLXTab.setUserData(OPERATOR_WORKING);
        conditionalOrdersTab.setUserData(CONDITIONAL);
    }

    /**
     * This is the inverse of setTabUserData; any constant not listed falls to the default and
     * returns null, and configureForEnabledComponents skips it.
     */
    @Nullable
    private Tab getComponentTab(OrdersComponent component) {
        switch (component) {
            case OPEN:
                return openOrdersTab;
            case COMPLETE:
                return completedOrdersTab;
            case WORKING:
                return workingOrdersTab;
            case OPERATOR:
                return operatorOrdersTab;
            case MANAGER:
                return managerOrdersTab;
            case EXPIRING:
                return expiringOrdersTab;
            case UNALLOCATED:
                return unallocatedOrdersTab;
            case OPERATOR_WORKING:
                return operatorWorkingOrdersSLXTab;
            case CONDITIONAL:
                return conditionalOrdersTab;

            default:
                return null;
        }
    }

    /**
     * A tab is appended only when its component is active and the tab is absent, and removed
     * whenever the component is inactive; removing an absent tab does nothing. A re-added tab goes
     * to the end of the current list, so if tabs A, B, C have B disabled and then enabled again,
     * the order becomes A, C, B. An empty set removes every mapped tab, and a null set throws.
     */
    public void configureForEnabledComponents(EnumSet<OrdersComponent> activeTabs) {
        for (OrdersComponent component : OrdersComponent.values()) {
            final Tab componentTab = getComponentTab(component);
            if (componentTab != null) {
                if (activeTabs.contains(component) && !tabPane.getTabs().contains(componentTab)) {
                    tabPane.getTabs().add(componentTab);
                } else {
                    if (!activeTabs.contains(component)) {
                        tabPane.getTabs().remove(componentTab);
                    }
                }
            }
        }
    }

    /**
     * Removing a tab that is not in the pane leaves the list unchanged.
     */
    private void removeTab(Tab tab) {
        final Collection<Tab> tabs = tabPane.getTabs();
        tabs.remove(tab);
    }

    /**
     * Only the first tab currently in the pane with that component is selected, and the selection
     * listener then notifies the presenter; if the tab has been removed, nothing happens.
     */
    public void showTab(OrdersComponent ordersComponent) {
        for (Tab tab : tabPane.getTabs()) {
            if (tab.getUserData() == ordersComponent) {
                tabPane.getSelectionModel().select(tab);
                return;
            }
        }
    }

    /**
     * Once bound, a tab's graphic can no longer be set directly with setGraphic, so all title
     * changes must go through the title properties.
     */
    private void bindTabTitles() {
        openOrdersTab.graphicProperty().bind(openOrdersTitle);
        completedOrdersTab.graphicProperty().bind(completedOrdersTitle);
        workingOrdersTab.graphicProperty().bind(workingOrdersTitle);
        operatorOrdersTab.graphicProperty().bind(operatorOrdersTitle);
        managerOrdersTab.graphicProperty().bind(managerOrdersTitle);
        expiringOrdersTab.graphicProperty().bind(expiringOrdersTitle);
        unallocatedOrdersTab.graphicProperty().bind(unallocatedOrdersTitle);
        operatorWorkingOrdersSLXTab.graphicProperty().bind(operatorWorkingOrdersSLXTitle);
        conditionalOrdersTab.graphicProperty().bind(conditionalOrdersTitle);
    }

    /**
     * Each call returns a new wrapper around the same tab, so displaying through any of them
     * replaces that tab's content.
     */
    public ViewDisplay getCompletedOrdersDisplay() {
        return new TabViewDisplay(completedOrdersTab);
    }

    public ViewDisplay getExpiringOrdersDisplay() {
        return new TabViewDisplay(expiringOrdersTab);
    }

    public ViewDisplay getManagerOrdersDisplay() {
        return new TabViewDisplay(managerOrdersTab);
    }

    public ViewDisplay getOpenOrdersDisplay() {
        return new TabViewDisplay(openOrdersTab);
    }

    public ViewDisplay getOperatorOrdersDisplay() {
        return new TabViewDisplay(operatorOrdersTab);
    }

    public ViewDisplay getWorkingOrdersDisplay() {
        return new TabViewDisplay(workingOrdersTab);
    }

    public ViewDisplay getUnallocatedOrdersDisplay() {
        return new TabViewDisplay(unallocatedOrdersTab);
    }

    public ViewDisplay getOperatorWorkingOrdersDisplay() {
        return new TabViewDisplay(operatorWorkingOrdersSLXTab);
    }

    public ViewDisplay getConditionalOrdersDisplay() {
        return new TabViewDisplay(conditionalOrdersTab);
    }

    public void bindOpenOrdersCount(IntegerProperty countProperty) {
        openOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    public void bindCompletedOrdersCount(IntegerProperty countProperty) {
        completedOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    public void bindWorkingOrdersCount(IntegerProperty countProperty) {
        workingOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    /**
     * The two counts appear as separate labels side by side, changed count first, under one
     * container that is hidden while their sum is zero or less.
     */
    public void bindOperatorWorkingOrdersSLXCount(IntegerProperty changedCount, IntegerProperty unclaimedCount) {
        operatorWorkingOrdersSLXTitle.bind(new MultiCountTitleBinding(
                new MultiCountTitleBinding.Data(changedCount), new MultiCountTitleBinding.Data(unclaimedCount)
        ));
    }

    public void bindConditionalOrdersCount(IntegerProperty countProperty) {
        conditionalOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    public void bindOperatorOrdersCount(IntegerProperty countProperty) {
        operatorOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    public void bindManagerOrdersCount(IntegerProperty countProperty) {
        managerOrdersTitle.bind(new CountTitleBinding(countProperty));

    }

    public void bindExpiringOrdersCount(IntegerProperty countProperty) {
        expiringOrdersTitle.bind(new CountTitleBinding(countProperty));

    }

    public void bindUnallocatedOrdersCount(IntegerProperty countProperty) {
        unallocatedOrdersTitle.bind(new CountTitleBinding(countProperty));
    }

    /**
     * Produces a tab graphic: one HBox holding a counter label, and the same node is returned on
     * every recompute with only the label text updated. With a null count property the value is
     * always null, so the tab shows no graphic.
     */
    private static class CountTitleBinding extends ObjectBinding<Node> {
        private final IntegerProperty countProperty;
        private final Node node;
        private final Label label;

        private CountTitleBinding(IntegerProperty countProperty) {
            this.countProperty = countProperty;

            Node node = null;
            Label label = null;
            if (countProperty != null) {
                // Binding makes any count change invalidate this value; because the tab graphic is
                // bound to it, the new value is pulled and computeValue refreshes the text.
                bind(countProperty);

                final HBox container = new HBox();
                container.setAlignment(Pos.CENTER);
                container.setPrefHeight(30.0);
                container.setMinHeight(Region.USE_PREF_SIZE);
                container.setMaxHeight(Region.USE_PREF_SIZE);
                container.setSpacing(4.0);
                node = container;

                label = new Label();
                label.getStyleClass().add("ordersview-tablabel-counter");
                // The initial text is set here as well as in computeValue.
                label.setText(String.valueOf(countProperty.getValue()));
                label.setAlignment(Pos.CENTER);
                label.setMinWidth(16.0);
                // While the count is zero or negative the label is hidden and leaves layout, so a
                // count of 0 leaves an empty 30-pixel box and a count of 3 shows "3".
                label.managedProperty().bind(Bindings.greaterThan(countProperty, 0));
                label.visibleProperty().bind(Bindings.greaterThan(countProperty, 0));
                container.getChildren().add(label);
            }
            this.node = node;
            this.label = label;
        }

        /**
         * Unbinding removes this binding's listener from the count property.
         */
        @Override
        public void dispose() {
            if (countProperty != null) {
                unbind(countProperty);
            }
        }

        @Override
        protected Node computeValue() {
            // The label is null exactly when countProperty is null, so get() is reached only with
            // a non-null property.
            if (label != null) {
                final int count = countProperty.get();
                label.setText(String.valueOf(count));
            }
            return node;
        }
    }

    /**
     * Produces one container with a label for each Data whose property is non-null, in argument
     * order. Only the container's visibility follows the total, and each label stays visible
     * whatever its own count. For counts 2 and 0, the total is 2, so the box is shown with labels
     * "2" and "0"; for 0 and 0, it is hidden.
     */
    private static class MultiCountTitleBinding extends ObjectBinding<Node> {
        private final Data[] datas;
        private final Node node;
        private final Label[] labels;

        /**
         * Each Data element must be non-null, though its property may be null; a null element
         * throws here.
         */
        private MultiCountTitleBinding(Data... datas) {
            this.datas = datas;

            for (Data countProperty : datas) {
                if (countProperty.countProperty != null) {
                    bind(countProperty.countProperty);
                }
            }

            final HBox container = new HBox();
            container.setAlignment(Pos.CENTER);
            container.setPrefHeight(30.0);
            container.setMinHeight(Region.USE_PREF_SIZE);
            container.setMaxHeight(Region.USE_PREF_SIZE);
            container.setSpacing(4.0);

            // Visibility is computed now as well as in computeValue, because the binding computes
            // its value only when first read.
            final int total = Arrays.stream(datas)
                    .filter(d -> d.countProperty != null)
                    .map(d -> d.countProperty.get())
                    .reduce(0, Integer::sum);
            container.managedProperty().set(total > 0);
            container.visibleProperty().set(total > 0);

            // This array runs parallel to datas and holds null where a property is null;
            // computeValue relies on those slots to skip the same entries.
            final Label[] labels = new Label[datas.length];

            for (int i = 0; i < datas.length; i++) {
                final Data data = datas[i];
                if (data.countProperty != null) {
                    final Label counter = new Label();
                    counter.getStyleClass().add("ordersview-tablabel-counter");
                    counter.setAlignment(Pos.CENTER);
                    counter.setMinWidth(16.0);
                    counter.setText(String.valueOf(data.countProperty.getValue()));
                    container.getChildren().add(counter);
                    labels[i] = counter;
                }
            }

            this.node = container;
            this.labels = labels;
        }

        @Override
        public void dispose() {
            for (Data countProperty : datas) {
                if (countProperty.countProperty != null) {
                    unbind(countProperty.countProperty);
                }
            }
        }

        /**
         * Wraps one count property, which may be null to leave that slot out.
         */
        static class Data {
            private final IntegerProperty countProperty;

            private Data(IntegerProperty countProperty) {
                this.countProperty = countProperty;
            }

        }

        /**
         * Recomputes the total to switch the container's visibility and layout, then rewrites each
         * label; a non-null label guarantees a non-null property at the same index.
         */
        @Override
        protected Node computeValue() {
            final int total = Arrays.stream(datas)
                    .filter(d -> d.countProperty != null)
                    .map(d -> d.countProperty.get())
                    .reduce(0, Integer::sum);
            node.managedProperty().set(total > 0);
            node.visibleProperty().set(total > 0);

            for (int i = 0; i < datas.length; i++) {
                final Data data = datas[i];
                final Label label = labels[i];
                if (label != null) {
                    final int count = data.countProperty.get();
                    label.setText(String.valueOf(count));
                }
            }
            return node;
        }
    }

    /**
     * Puts a child view into a fixed tab by setting the tab's content to the view's node,
     * replacing whatever it held before.
     */
    private static class TabViewDisplay implements ViewDisplay {

        private final Tab tab;

        private TabViewDisplay(Tab tab) {
            this.tab = tab;
        }

        @Override
        public void display(FXView<?> view) {
            tab.setContent(view.asNode());
        }
    }
}
