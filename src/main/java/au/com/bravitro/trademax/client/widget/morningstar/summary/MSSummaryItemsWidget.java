/*
 * Shows three summary tables, for indices, commodities and currency pairs, stacked in one column
 * of a GridPane that lives as long as the widget. viewWillShow builds the tables, attaches one
 * shared selection listener to each, lays them out and only then subscribes. viewDidHide
 * unsubscribes first, then empties the grid, destroys the tables and drops them. The subscriber
 * routes each delivered item to a table by its instrument type. A selection in any table posts an
 * MSInstrumentSelectedEvent on the EventBus.
 */
package au.com.bravitro.trademax.client.widget.morningstar.summary;

import au.com.bravitro.trademax.client.events.MSInstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;
import au.com.bravitro.trademax.client.marketdata.data.MSSummaryItem;
import au.com.bravitro.trademax.client.marketdata.subscriptions.MSSummaryItemsSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class MSSummaryItemsWidget extends AbstractWidget {
    private MSSummaryItemsSubscriptionManager summaryItemsSubscriptionManager;
    private final EventBus eventBus;
    /**
     * Created once and reused across shows; only its children and column constraints are rebuilt,
     * which is why viewDidHide clears both.
     */
    private GridPane view = new GridPane();
    private ConfigurableTableView<MSSummaryItemsRow> indicesTable;
    private ConfigurableTableView<MSSummaryItemsRow> commoditiesTable;
    private ConfigurableTableView<MSSummaryItemsRow> currencyPairsTable;

    private final Subscriber<String, MSSummaryItem> subscriber = new Subscriber<String, MSSummaryItem>() {
        @Override
        public void subscribed(String instrumentId, MSSummaryItem msSummaryItem) {
            // Routes by type string: "INDEX", "COMMODITY" and "CURRENCY_PAIR" each pick a table.
            // Any other value matches no case, so that item is not shown anywhere.
            switch (msSummaryItem.instrumentTypeProperty().getValue()) {
                case "INDEX" :
                    indicesTable.getItems().add(new MSSummaryItemsRow(instrumentId, msSummaryItem));
                    break;
                case "COMMODITY" :
                    commoditiesTable.getItems().add(new MSSummaryItemsRow(instrumentId, msSummaryItem));
                    break;
                case "CURRENCY_PAIR" :
                    currencyPairsTable.getItems().add(new MSSummaryItemsRow(instrumentId, msSummaryItem));
                    break;
            }
        }
    };

    /**
     * One listener instance serves all three tables, so the event is built the same way whichever
     * table the row came from.
     */
    private final ChangeListener<MSSummaryItemsRow> rowSelectedListener = new ChangeListener<MSSummaryItemsRow>() {
        @Override
        public void changed(ObservableValue<? extends MSSummaryItemsRow> observableValue, MSSummaryItemsRow oldValue, MSSummaryItemsRow newValue) {
            if (newValue != null) {
                MSSummaryItem summaryItem = newValue.getSummaryItem();
                // High and low are passed as new empty properties, so a selected summary item
                // reaches listeners with no high or low value.
                MSInstrument msInstrument = new MSInstrument(summaryItem.getInstrumentId(),
                        summaryItem.nameProperty(),
                        summaryItem.lastProperty(),
                        summaryItem.netChangeProperty(),
                        summaryItem.percentageChangeProperty(),
                        new SimpleObjectProperty<BigDecimal>(),
                        new SimpleObjectProperty<BigDecimal>());

                eventBus.post(new MSInstrumentSelectedEvent(getTradeMaxWindow(), msInstrument));
            }
        }
    };

    @Inject
    public MSSummaryItemsWidget(MSSummaryItemsSubscriptionManager summaryItemsSubscriptionManager, EventBus eventBus) {
        super(WidgetType.WIDGET_MS_SUMMARY_ITEMS);
        this.summaryItemsSubscriptionManager = summaryItemsSubscriptionManager;
        this.eventBus = eventBus;
        initWidget(getNode());
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void viewWillShow() {
        // The second argument names the price column; the currencies table shows "Mid" but still
        // reads lastProperty.
        indicesTable = new MSSummaryItemsTableView("Indices", "Last");
        indicesTable.getSelectionModel().selectedItemProperty().addListener(rowSelectedListener);
        commoditiesTable = new MSSummaryItemsTableView("Commodities", "Last");
        commoditiesTable.getSelectionModel().selectedItemProperty().addListener(rowSelectedListener);
        currencyPairsTable = new MSSummaryItemsTableView("Currencies", "Mid");
        currencyPairsTable.getSelectionModel().selectedItemProperty().addListener(rowSelectedListener);

        // All three tables go into column 0, taking rows 0, 1 and 2 in this order.
        view.addColumn(0, indicesTable, commoditiesTable, currencyPairsTable);
        // A single always-grow constraint lets column 0 take the grid's full width. It is added on
        // every show, so the clear in viewDidHide keeps constraints from piling up.
        view.getColumnConstraints().add(
                ColumnConstraintsBuilder.create()
                        .hgrow(Priority.ALWAYS)
                        .build()
        );

        // Subscribed last, after all three tables exist, since the subscriber writes into them.
        summaryItemsSubscriptionManager.subscribe(subscriber);
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        // Unsubscribes before the tables are destroyed and set to null, so no later callback
        // reaches a missing table.
        summaryItemsSubscriptionManager.unsubscribe(subscriber);
        // Removes the old tables from the reused grid before the next show adds new ones.
        view.getChildren().clear();
        view.getColumnConstraints().clear();
        TableViewUtil.destroy(indicesTable);
        indicesTable = null;
        TableViewUtil.destroy(commoditiesTable);
        commoditiesTable = null;
        TableViewUtil.destroy(currencyPairsTable);
        currencyPairsTable = null;
    }
}
