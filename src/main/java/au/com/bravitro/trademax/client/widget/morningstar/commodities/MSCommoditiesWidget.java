/*
 * Lists live commodity rows in a table while the widget is shown and posts the selected commodity
 * as an instrument event on the event bus. viewWillShow builds a fresh table, subscribes to the
 * commodities manager, whose callback appends one row for each instrument id and commodity it
 * delivers, and adds the selection listener. viewDidHide unsubscribes, destroys the table and
 * drops it. Because the table exists only between those two calls, getNode returns null before the
 * first show and after each hide.
 */
package au.com.bravitro.trademax.client.widget.morningstar.commodities;

import au.com.bravitro.trademax.client.events.MSInstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.MSCommodity;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.MSCommoditiesSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

public class MSCommoditiesWidget extends AbstractWidget  {
    private MSCommoditiesSubscriptionManager commoditiesSubscriptionManager;
    private ConfigurableTableView<MSCommoditiesRow> tableView;
    private final EventBus eventBus;
    /**
     * Reads tableView each time it is called, so it depends on the table that viewWillShow
     * creates.
     */
    private final Subscriber<String, MSCommodity> subscriber = new Subscriber<String, MSCommodity>() {
        @Override
        public void subscribed(String instrumentId, MSCommodity msCommodity) {
            tableView.getItems().add(new MSCommoditiesRow(instrumentId, msCommodity));
        }
    };

    @Inject
    public MSCommoditiesWidget(MSCommoditiesSubscriptionManager commoditiesSubscriptionManager, EventBus eventBus) {
        super(WidgetType.WIDGET_MS_COMMODITIES);
        this.commoditiesSubscriptionManager = commoditiesSubscriptionManager;
        this.eventBus = eventBus;

        // tableView is not created until viewWillShow, so initWidget receives null here.
        initWidget(getNode());
    }

    @Override
    public boolean isF4Supported() {
        return false;
    }

    @Override
    public Node getNode() {
        return tableView;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void viewWillShow() {
        // A new table is needed on each show because viewDidHide destroys the previous one and
        // sets the field to null.
        tableView = new MSCommoditiesTableView();
        tableView.getItems().clear();
        // Subscribing only after the table exists matters because the subscriber adds rows
        // straight to tableView.
        commoditiesSubscriptionManager.subscribe(subscriber);
        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<MSCommoditiesRow>() {
            @Override
            public void changed(ObservableValue<? extends MSCommoditiesRow> observableValue, MSCommoditiesRow oldValue, MSCommoditiesRow newValue) {
                // The selected item becomes null when the selection is cleared; nothing is posted
                // then.
                if (newValue != null) {
                    MSCommodity commodity = newValue.getCommodity();
                    // The instrument is built from the commodity's property objects rather than
                    // snapshots of their current values.
                    MSInstrument msInstrument = new MSInstrument(commodity.getInstrumentId(),
                                                                 commodity.nameProperty(),
                                                                 commodity.lastProperty(),
                                                                 commodity.netChangeProperty(),
                                                                 commodity.percentageChangeProperty(),
                                                                 commodity.highProperty(),
                                                                 commodity.lowProperty());
                    // The event carries the owning window from getTradeMaxWindow along with the
                    // instrument.
                    eventBus.post(new MSInstrumentSelectedEvent(getTradeMaxWindow(), msInstrument));
                }
            }
        });
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        // Unsubscribing before the table is destroyed stops the subscriber from adding rows to a
        // table being torn down; clearing the field afterwards makes the next show start from a
        // new table.
        commoditiesSubscriptionManager.unsubscribe(subscriber);
        TableViewUtil.destroy(tableView);
        tableView = null;
    }
}
