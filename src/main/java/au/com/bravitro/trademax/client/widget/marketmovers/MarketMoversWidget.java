/*
 * Shows four market-mover tables, most active by value and by volume plus percentage gainers and
 * losers, for one group chosen in a ChoiceBox. The constructor builds the controls and the Display
 * menu; onInit then subscribes to market-mover data, restores saved menu and group choices from
 * the WidgetContext, and adds a selection listener that points all four tables at the chosen
 * group's lists. widgetContextWillSave writes the same keys back, and destroy releases the
 * subscription and the tables. Four check menu items drive each pane's visibility and height
 * through bindings, and the menu will not let the user uncheck the last checked one.
 */
package au.com.bravitro.trademax.client.widget.marketmovers;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.MarketDataSubscription;
import au.com.bravitro.trademax.client.marketdata.data.MarketMoverData;
import au.com.bravitro.trademax.client.marketdata.data.MarketMoverGroup;
import au.com.bravitro.trademax.client.marketdata.data.MarketMovers;
import au.com.bravitro.trademax.client.support.bind.DateFormatBinding;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import static javafx.beans.binding.Bindings.not;

public class MarketMoversWidget extends AbstractWidget {
    /**
     * User-data keys read in onInit and written in widgetContextWillSave; renaming one loses
     * whatever was saved under the old name.
     */
    private static final String SELECTED_GROUP_KEY = "MarketMoversSelectedGroup";
    private static final String ACTIVE_BY_VALUE_VISIBLE_KEY = "MarketMoversActiveByValueVisible";
    private static final String ACTIVE_BY_VOLUME_VISIBLE_KEY = "MarketMoversActiveByVolumeVisible";
    private static final String GAINERS_VISIBLE_KEY = "MarketMoversGainersVisible";
    private static final String LOSERS_VISIBLE_KEY = "MarketMoversLosersVisible";
    
    private final ChoiceBox<MarketMoverGroup> groupChoiceBox;
    private final MarketData marketData;
    
    private final TitledPane topGainersPane;
    private final MarketMoversTableView topGainersTableView;
    
    private final TitledPane topLosersPane;
    private final MarketMoversTableView topLosersTableView;

    private final TitledPane topActiveByVolumePane;
    private final MarketMoversTableView topActiveByVolumeTableView;
    
    private final TitledPane topActiveByValuePane;
    private final MarketMoversTableView topActiveByValueTableView;

    /**
     * Assigned in onInit and unsubscribed in destroy, so destroy relies on onInit having run
     * first.
     */
    private MarketDataSubscription<MarketMovers> subscription;

    /**
     * Created in createDisplayMenuButton during construction; onInit and widgetContextWillSave
     * read them later.
     */
    private CheckMenuItem activeByValueMenuItem;
    private CheckMenuItem activeByVolumeMenuItem;
    private CheckMenuItem gainersMenuItem;
    private CheckMenuItem losersMenuItem;

    /**
     * False until the group list first changes; that first change selects the saved group, and
     * later changes keep the current group instead.
     */
    private boolean initializedSavedSelection = false;

    @Inject
    public MarketMoversWidget(MarketData marketData) {
        super(WidgetType.WIDGET_MARKET_MOVERS);

        this.marketData = marketData;

        groupChoiceBox = new ChoiceBox<MarketMoverGroup>();
        // Only toString is needed, to label each group by its description; the ChoiceBox is not
        // editable, so fromString never has text to parse and returns null.
        groupChoiceBox.setConverter(new StringConverter<MarketMoverGroup>() {
            @Override
            public String toString(MarketMoverGroup object) {
                return object == null ? null : object.getDescription();
            }

            @Override
            public MarketMoverGroup fromString(String string) {
                return null;
            }
        });
        topGainersTableView = new MarketMoversTableView();
        topLosersTableView = new MarketMoversTableView();
        topActiveByVolumeTableView = new MarketMoversTableView();
        topActiveByValueTableView = new MarketMoversTableView();

        topActiveByVolumePane = createTitledPane("Most Actives (Volume)", topActiveByVolumeTableView);
        topActiveByValuePane = createTitledPane("Most Actives (Value)", topActiveByValueTableView);

        topGainersPane = createTitledPane("Gainers (Percent)", topGainersTableView);
        topLosersPane = createTitledPane("Losers (Percent)", topLosersTableView);

        // Must run after the four panes exist, because it binds their visibility and heights to
        // the menu items.
        MenuButton displayMenuButton = createDisplayMenuButton();
        ToolBar toolBar = new ToolBar(groupChoiceBox, displayMenuButton);

        VBox widgetContent = new VBox();
        widgetContent.setPrefHeight(Double.MAX_VALUE);

        initWidget(widgetContent);

        // Child order sets the vertical order: toolbar, then the value, volume, gainers and losers
        // panes.
        widgetContent.getChildren().addAll(toolBar, topActiveByValuePane, topActiveByVolumePane, topGainersPane, topLosersPane);
    }

    @Override
    protected void onInit(WidgetContext context) {
        subscription = marketData.subscribeMarketMovers();

        // The ChoiceBox now holds the subscription's groups list itself, so the items listener
        // added below fires whenever that data changes.
        groupChoiceBox.setItems(subscription.getSubscribedData().getGroups());

        ReadOnlyObjectProperty<MarketMoverGroup> selectedGroup = groupChoiceBox.getSelectionModel().selectedItemProperty();

        // Restoring the check states here also drives the pane bindings set up in the constructor,
        // so sections hidden when the context was saved stay hidden on reopen.
        applySavedSelection(context, ACTIVE_BY_VALUE_VISIBLE_KEY, activeByValueMenuItem);
        applySavedSelection(context, ACTIVE_BY_VOLUME_VISIBLE_KEY, activeByVolumeMenuItem);
        applySavedSelection(context, GAINERS_VISIBLE_KEY, gainersMenuItem);
        applySavedSelection(context, LOSERS_VISIBLE_KEY, losersMenuItem);

        // Read once here; the listener captures it and uses it only on the first list change.
        final String savedGroup = context.getUserData(SELECTED_GROUP_KEY);
        // when the groups change, select the saved group the first time and the current group afterwards
        groupChoiceBox.getItems().addListener((ListChangeListener<MarketMoverGroup>) change -> Platform.runLater(() -> {
            int groupIndex = 0;
            // The work is deferred with Platform.runLater and reads only the change's list, not
            // its added or removed entries.
            ObservableList<? extends MarketMoverGroup> list = change.getList();

            String matchData = null;
            if (!initializedSavedSelection) {
                matchData = savedGroup;
                // The flag is set even when nothing was saved, so the saved name is tried exactly
                // once.
                initializedSavedSelection = true;
            } else {
                MarketMoverGroup group = groupChoiceBox.getSelectionModel().getSelectedItem();
                if (group != null) {
                    matchData = group.getDescription();
                }
            }

            // Groups are matched by description, not identity, so a rebuilt list of new objects
            // keeps the same named group; with descriptions A, B, C and matchData B, index 1 is
            // chosen, and with no match groupIndex stays 0, the first group.
            if (matchData != null) {
                for (int index = 0; index < list.size(); index++) {
                    final MarketMoverGroup group = list.get(index);
                    if (group.getDescription().equals(matchData)) {
                        groupIndex = index;
                        break;
                    }
                }
            }
            // Guards the empty list: with no groups, index 0 is not below size 0, so nothing is
            // selected.
            if (groupIndex < list.size()) {
                groupChoiceBox.getSelectionModel().select(groupIndex);
            }
        }));

        selectedGroup.addListener(new ChangeListener<MarketMoverGroup>() {
            @Override
            public void changed(ObservableValue<? extends MarketMoverGroup> observableValue, MarketMoverGroup oldValue, MarketMoverGroup newValue) {
                // A null selection puts empty lists in all four tables instead of leaving the
                // previous group's rows on screen.
                if (newValue != null) {
                    topActiveByVolumeTableView.setItems(newValue.getTopActiveByVolume());
                    topGainersTableView.setItems(newValue.getTopGainersByPercentage());
                    topLosersTableView.setItems(newValue.getTopLosersByPercentage());
                    topActiveByValueTableView.setItems(newValue.getTopActiveByValue());
                } else {
                    topActiveByVolumeTableView.setItems(FXCollections.<MarketMoverData>emptyObservableList());
                    topGainersTableView.setItems(FXCollections.<MarketMoverData>emptyObservableList());
                    topLosersTableView.setItems(FXCollections.<MarketMoverData>emptyObservableList());
                    topActiveByValueTableView.setItems(FXCollections.<MarketMoverData>emptyObservableList());
                }
            }
        });
        // Selected once the listener is there, so the first group's rows fill the tables.
        groupChoiceBox.getSelectionModel().selectFirst();

        // Bound rather than set, so the subtitle follows the snapshot time as the binding updates.
        getSubTitleProperty().bind(Bindings.concat(
                "As of ", new DateFormatBinding(subscription.getSubscribedData().getSnapshotTime(), "h:mm:ss a")));
    }

    private void applySavedSelection(WidgetContext context, String key, CheckMenuItem checkBox) {
        String visible = context.getUserData(key);
        // A missing key counts as visible; otherwise only the text true in any case gives true, so
        // TRUE is visible while yes or false hide the section.
        boolean value = visible == null || "true".equalsIgnoreCase(visible);

        checkBox.setSelected(value);
    }

    @Override
    public void widgetContextWillSave() {
        WidgetContext context = getContext();

        MarketMoverGroup group = groupChoiceBox.getSelectionModel().getSelectedItem();
        // With no group selected the saved group key is left as it was, so an earlier saved choice
        // survives the save.
        if (group != null) {
            context.setUserData(SELECTED_GROUP_KEY, group.getDescription());
        }
        // Written as true or false through String.valueOf, the form applySavedSelection reads
        // back.
        context.setUserData(ACTIVE_BY_VALUE_VISIBLE_KEY, String.valueOf(activeByValueMenuItem.isSelected()));
        context.setUserData(ACTIVE_BY_VOLUME_VISIBLE_KEY, String.valueOf(activeByVolumeMenuItem.isSelected()));
        context.setUserData(GAINERS_VISIBLE_KEY, String.valueOf(gainersMenuItem.isSelected()));
        context.setUserData(LOSERS_VISIBLE_KEY, String.valueOf(losersMenuItem.isSelected()));
    }

    @Override
    public void destroy() {
        super.destroy();

        // Ends the market-mover feed opened in onInit before the four tables are passed to
        // TableViewUtil.destroy.
        subscription.unsubscribe();

        TableViewUtil.destroy(topActiveByVolumeTableView);
        TableViewUtil.destroy(topActiveByValueTableView);
        TableViewUtil.destroy(topGainersTableView);
        TableViewUtil.destroy(topLosersTableView);
    }

    private MenuButton createDisplayMenuButton() {
        MenuButton displayMenu = new MenuButton("Display");

        activeByValueMenuItem = new CheckMenuItem("Actives (Value)");
        activeByVolumeMenuItem = new CheckMenuItem("Actives (Volume)");
        gainersMenuItem = new CheckMenuItem("Gainers");
        losersMenuItem = new CheckMenuItem("Losers");

        // All four sections start visible; onInit may then change them from saved data.
        activeByValueMenuItem.setSelected(true);
        activeByVolumeMenuItem.setSelected(true);
        gainersMenuItem.setSelected(true);
        losersMenuItem.setSelected(true);

        MenuItem allMenuItem = new MenuItem("All");
        // Re-checking all four also clears every disable binding below, since none of the items is
        // the sole checked one any more.
        allMenuItem.setOnAction(actionEvent -> {
            activeByValueMenuItem.setSelected(true);
            activeByVolumeMenuItem.setSelected(true);
            gainersMenuItem.setSelected(true);
            losersMenuItem.setSelected(true);
        });

        displayMenu.getItems().addAll(allMenuItem, activeByValueMenuItem, activeByVolumeMenuItem, gainersMenuItem, losersMenuItem);

        topActiveByValuePane.visibleProperty().bind(activeByValueMenuItem.selectedProperty());
        // Hidden panes get pref and max height 0 so the VBox gives them no space, because visible
        // alone would leave a blank gap; shown panes return to pref -1, the computed size, and an
        // unbounded max.
        topActiveByValuePane.prefHeightProperty().bind(Bindings.when(activeByValueMenuItem.selectedProperty()).then(-1d).otherwise(0));
        topActiveByValuePane.maxHeightProperty().bind(Bindings.when(activeByValueMenuItem.selectedProperty()).then(Double.MAX_VALUE).otherwise(0));
        // Disabled exactly when this item is the only one checked, so the menu cannot hide every
        // section; with only Actives (Value) checked the terms are true, true, true, true, so it
        // is disabled.
        activeByValueMenuItem.disableProperty().bind(andBinding(
                activeByValueMenuItem.selectedProperty(),
                not(activeByVolumeMenuItem.selectedProperty()),
                not(gainersMenuItem.selectedProperty()),
                not(losersMenuItem.selectedProperty())));

        topActiveByVolumePane.visibleProperty().bind(activeByVolumeMenuItem.selectedProperty());
        topActiveByVolumePane.prefHeightProperty().bind(Bindings.when(activeByVolumeMenuItem.selectedProperty()).then(-1d).otherwise(0));
        topActiveByVolumePane.maxHeightProperty().bind(Bindings.when(activeByVolumeMenuItem.selectedProperty()).then(Double.MAX_VALUE).otherwise(0));
        activeByVolumeMenuItem.disableProperty().bind(andBinding(
                not(activeByValueMenuItem.selectedProperty()),
                activeByVolumeMenuItem.selectedProperty(),
                not(gainersMenuItem.selectedProperty()),
                not(losersMenuItem.selectedProperty())));

        topGainersPane.visibleProperty().bind(gainersMenuItem.selectedProperty());
        topGainersPane.prefHeightProperty().bind(Bindings.when(gainersMenuItem.selectedProperty()).then(-1d).otherwise(0));
        topGainersPane.maxHeightProperty().bind(Bindings.when(gainersMenuItem.selectedProperty()).then(Double.MAX_VALUE).otherwise(0));
        gainersMenuItem.disableProperty().bind(andBinding(
                not(activeByValueMenuItem.selectedProperty()),
                not(activeByVolumeMenuItem.selectedProperty()),
                gainersMenuItem.selectedProperty(),
                not(losersMenuItem.selectedProperty())));

        topLosersPane.visibleProperty().bind(losersMenuItem.selectedProperty());
        topLosersPane.prefHeightProperty().bind(Bindings.when(losersMenuItem.selectedProperty()).then(-1d).otherwise(0));
        topLosersPane.maxHeightProperty().bind(Bindings.when(losersMenuItem.selectedProperty()).then(Double.MAX_VALUE).otherwise(0));
        losersMenuItem.disableProperty().bind(andBinding(
                not(activeByValueMenuItem.selectedProperty()),
                not(activeByVolumeMenuItem.selectedProperty()),
                not(gainersMenuItem.selectedProperty()),
                losersMenuItem.selectedProperty()));

        return displayMenu;
    }

    /**
     * Nests the values into Bindings.and calls from the right, so a, b, c becomes and(a, and(b,
     * c)); a single value is returned unchanged, which also ends the recursion, and an empty array
     * fails the Preconditions check with IllegalArgumentException.
     */
    private ObservableBooleanValue andBinding(ObservableBooleanValue... observableBooleanValues) {
        Preconditions.checkArgument(observableBooleanValues.length > 0);
        if (observableBooleanValues.length == 1) {
            return observableBooleanValues[0];
        } else {
            ObservableBooleanValue[] next = new ObservableBooleanValue[observableBooleanValues.length - 1];
            System.arraycopy(observableBooleanValues, 1, next, 0, observableBooleanValues.length - 1);
            return andBinding(Bindings.and(observableBooleanValues[0], andBinding(next)));
        }
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    private TitledPane createTitledPane(String title, Node content) {
        // Anchoring all four edges at 0 makes the table fill the pane, and the zero minimum lets
        // the pane shrink below the table's own minimum.
        final AnchorPane contentPane = new AnchorPane(content);
        contentPane.setMinSize(0, 0);
        contentPane.setPadding(new Insets(0, 0, 0, 0));

        AnchorPane.setTopAnchor(content, 0d);
        AnchorPane.setRightAnchor(content, 0d);
        AnchorPane.setBottomAnchor(content, 0d);
        AnchorPane.setLeftAnchor(content, 0d);
        
        TitledPane pane = new TitledPane(title, contentPane);
        // Not collapsible, so the Display menu is the only way to hide a section.
        pane.setCollapsible(false);
        pane.setAnimated(false);
        pane.setFocusTraversable(false);
        pane.setMinSize(0, 0);
        pane.setMaxHeight(Double.MAX_VALUE);
        pane.getStyleClass().add("marketMoverTitlePane");
        // Vgrow ALWAYS lets the VBox share spare height among the panes, while hidden ones are
        // held at zero by their max-height binding.
        VBox.setVgrow(pane, Priority.ALWAYS);
        
        return pane;
    }
}
