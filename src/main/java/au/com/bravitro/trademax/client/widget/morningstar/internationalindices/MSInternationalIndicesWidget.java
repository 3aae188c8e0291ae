/*
 * Shows the international indices table as a widget that is live only while visible. viewWillShow
 * builds a fresh table, subscribes to the subscription manager and listens for row selection.
 * viewDidHide unsubscribes, destroys the table and drops the reference. Each subscriber callback
 * appends one row pairing an instrument id with its index. Selecting a row posts an
 * MSInstrumentSelectedEvent on the shared EventBus.
 */
package au.com.bravitro.trademax.client.widget.morningstar.internationalindices;

import au.com.bravitro.trademax.client.events.MSInstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;
import au.com.bravitro.trademax.client.marketdata.data.MSInternationalIndex;
import au.com.bravitro.trademax.client.marketdata.subscriptions.MSInternationalIndicesSubscriptionManager;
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

public class MSInternationalIndicesWidget extends AbstractWidget {
    private MSInternationalIndicesSubscriptionManager internationalIndicesSubscriptionManager;
    private final EventBus eventBus;
    private ConfigurableTableView<MSInternationalIndicesRow> tableView;

    /**
     * Invoked by the subscription manager for each delivered instrument. It writes into tableView,
     * so it relies on being active only between the subscribe in viewWillShow and the unsubscribe
     * in viewDidHide.
     */
    private final Subscriber<String, MSInternationalIndex> subscriber = new Subscriber<String, MSInternationalIndex>() {
        @Override
        public void subscribed(String instrumentId, MSInternationalIndex msInternationalIndex) {
            tableView.getItems().add(new MSInternationalIndicesRow(instrumentId, msInternationalIndex));
        }
    };

    @Inject
    public MSInternationalIndicesWidget(MSInternationalIndicesSubscriptionManager internationalIndicesSubscriptionManager, EventBus eventBus) {
        super(WidgetType.WIDGET_MS_INTERNATIONAL_INDICES);
        this.internationalIndicesSubscriptionManager = internationalIndicesSubscriptionManager;
        this.eventBus = eventBus;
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
        // A new table on every show, since viewDidHide destroys and discards the previous one.
        tableView = new MSInternationalIndicesTableView();
        tableView.getItems().clear();

        // Subscribed only after the table exists, because the subscriber adds rows to it.
        internationalIndicesSubscriptionManager.subscribe(subscriber);

        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<MSInternationalIndicesRow>() {
            @Override
            public void changed(ObservableValue<? extends MSInternationalIndicesRow> observableValue, MSInternationalIndicesRow oldValue, MSInternationalIndicesRow newValue) {
                // The new value is null when the selection is cleared, and nothing is posted then.
                if (newValue != null) {
                    MSInternationalIndex internationalIndex = newValue.getInternationalIndex();
                    // Passes the index's property objects themselves rather than their current
                    // values, with the id read directly from the index.
                    MSInstrument msInstrument = new MSInstrument(internationalIndex.getInstrumentId(),
                            internationalIndex.nameProperty(),
                            internationalIndex.lastProperty(),
                            internationalIndex.netChangeProperty(),
                            internationalIndex.percentageChangeProperty(),
                            internationalIndex.highProperty(),
                            internationalIndex.lowProperty());

                    // The event carries this widget's window together with the built instrument.
                    eventBus.post(new MSInstrumentSelectedEvent(getTradeMaxWindow(), msInstrument));
                }
            }
        });
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        // Unsubscribes before the table is destroyed, so no later callback adds rows to a
        // destroyed table.
        internationalIndicesSubscriptionManager.unsubscribe(subscriber);
        TableViewUtil.destroy(tableView);
        // Dropped so the next viewWillShow starts from a new table.
        tableView = null;
    }
}
