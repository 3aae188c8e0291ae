/*
 * Turns each market announcement added after market recovery into a ticker request posted on the
 * event bus. The constructor registers for bus events, and the first MarketRecoveryCompleteEvent
 * attaches a weak listener to the announcements list. Each added item becomes a request whose node
 * pairs the destination description label with the message header label.
 */
package au.com.bravitro.trademax.client.ticker.connectors;

import au.com.bravitro.trademax.client.events.MarketRecoveryCompleteEvent;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.ticker.TickerRequest;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

@Singleton
public class AnnounceConnector {
    private final MarketData marketData;
    private final EventBus eventBus;
    /**
     * Held in a field so that the weak wrapper below stays live for as long as this connector
     * does.
     */
    private final ListChangeListener<MarketAnnouncement> listener = new ListChangeListener<MarketAnnouncement>() {
        @Override
        public void onChanged(final Change<? extends MarketAnnouncement> change) {
            // A change may hold several sub-changes; only additions become requests, and removals
            // or other kinds of change are ignored.
            while(change.next()) {
                if (change.wasAdded()) {
                    List<? extends MarketAnnouncement> announcements = change.getAddedSubList();
                    for (MarketAnnouncement announcement : announcements) {
                        pushTickerRequest(announcement);
                    }
                }
            }

        }
    };
    private final WeakListChangeListener<MarketAnnouncement> weakListener = new WeakListChangeListener<MarketAnnouncement>(listener);
    private boolean listenerAdded = false;

    @Inject
    public AnnounceConnector(MarketData marketData, EventBus eventBus) {
        this.marketData = marketData;
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    @Subscribe
    public void onMarketRecoveryComplete(MarketRecoveryCompleteEvent event) {
        // Later recovery events find the flag set and attach nothing, so the listener is added
        // only once.
        if (!listenerAdded) {
            marketData.getAnnouncements().addListener(weakListener);
            listenerAdded = true;
        }
    }

    private void pushTickerRequest(final MarketAnnouncement announcement) {
        String instrumentId = announcement.getDestinationLevelDescription();
        String message = announcement.getMessageHeader();
        // isSensitive may return null, which counts as not sensitive: a sensitive announcement is
        // URGENT, and any other is HIGH.
        TickerRequest.Priority priority = announcement.isSensitive()!=null && announcement.isSensitive() ? TickerRequest.Priority.URGENT : TickerRequest.Priority.HIGH;
        AnnounceTickerRequest request = new AnnounceTickerRequest(instrumentId, message, priority);
        eventBus.post(new TickerRequestEvent(request));
    }

    private static class AnnounceTickerRequest extends TickerRequest {
        private final String instrumentId;
        private final String message;

        public AnnounceTickerRequest(final String instrumentId, final String message, final Priority priority) {
            super(priority);
            this.instrumentId = instrumentId;
            this.message = message;
        }

        @Override
        public void done() {
            // Nothing to do.
        }

        @Override
        public Node getNode() {
            // Builds a new box on each call. The CSS style classes control its appearance, and the
            // first label has a 5 px right margin separating it from the header text.
            HBox box = new HBox();
            box.getStyleClass().add("tickerAnnounceBox");
            Label codeLabel = new Label();
            codeLabel.getStyleClass().add("tickerAnnounceCode");
            codeLabel.setText(instrumentId);
            box.getChildren().add(codeLabel);
            HBox.setMargin(codeLabel, new Insets(0, 5, 0, 0));
            Label textLabel = new Label();
            textLabel.getStyleClass().add("tickerAnnounceText");
            textLabel.setText(message);
            box.getChildren().add(textLabel);
            return box;
        }

    }
}
