/*
 * Turns the indices market-data feed into ticker entries for two index codes. When a market
 * recovery event arrives on the event bus, it subscribes to the feed. Once the subscription
 * delivers its collection, each index found gets one ticker request posted at once and another
 * every time its last value changes. Each request builds a small JavaFX node whose price text and
 * style follow the index's live properties. Its done method tears those bindings down again, so
 * getNode must have run before done.
 */
package au.com.bravitro.trademax.client.ticker.connectors;

import au.com.bravitro.trademax.client.events.MarketRecoveryCompleteEvent;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.marketdata.data.IndexData;
import au.com.bravitro.trademax.client.marketdata.data.IndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.subscriptions.IndicesSubscriptionManager;
import au.com.bravitro.trademax.client.support.bind.StyleManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.ticker.TickerRequest;
import au.com.bravitro.trademax.client.ticker.support.TickerPriceStyleManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.math.BigDecimal;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

@Singleton
public class IndicesConnector {

    private final EventBus                  eventBus;
    private final IndicesSubscriptionManager indicesSubscriptionManager;
    /**
     * Holds the feed subscription once market recovery has completed; it stays null before that,
     * and a second recovery event replaces it with a new handle.
     */
    private SubscriptionHandle subscriptionHandle;

    @Inject
    public IndicesConnector(EventBus eventBus, IndicesSubscriptionManager indicesSubscriptionManager) {
        this.eventBus = eventBus;
        this.indicesSubscriptionManager = indicesSubscriptionManager;

        // Registering here lets the bus deliver MarketRecoveryCompleteEvent to
        // onMarketRecoveryComplete; without it no subscription would ever be made.
        this.eventBus.register(this);
    }
    @Subscribe
    public void onMarketRecoveryComplete(MarketRecoveryCompleteEvent event) {
        // Create subscription for the indices feed
        subscriptionHandle = indicesSubscriptionManager.subscribe(null, new Subscriber<Void, IndexDataCollection>() {
            @Override
            public void subscribed(Void unused, IndexDataCollection indexDataCollection) {
                // If a lookup returns null, registerPostTickerRequestOnChange skips it, so either
                // index can be absent without failing.
                registerPostTickerRequestOnChange(indexDataCollection.getIndexData("XAO")); // All Ordinaries
                registerPostTickerRequestOnChange(indexDataCollection.getIndexData("XJO")); // ASX 200
            }
        });
    }

    /**
     * Posts one request straight away so the index shows before any change, then one more for each
     * change of the last value. The listener stays attached to the index's property, and every
     * post carries a new request object.
     */
    private void registerPostTickerRequestOnChange(final IndexData indexData) {
        if (indexData != null) {
            eventBus.post(new TickerRequestEvent(new IndicesTickerRequest(indexData)));
            indexData.lastProperty().addListener(new ChangeListener<BigDecimal>() {
                @Override
                public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal bigDecimal, BigDecimal bigDecimal2) {
                    eventBus.post(new TickerRequestEvent(new IndicesTickerRequest(indexData)));
                }
            });
        }
    }

    /**
     * Ticker entry for one index. The labels, binding and style manager are created in getNode and
     * released in done, so they are null until getNode has run and done would fail before that.
     */
    private class IndicesTickerRequest extends TickerRequest {
        private final IndexData indexData;
        private StringBinding priceBinding;
        private StyleManager styleManager;
        private Label companyLabel;
        private Label priceLabel;

        public IndicesTickerRequest(IndexData indexData) {
            super(Priority.NORMAL);
            this.indexData = indexData;
        }

        @Override
        public void done() {
            priceLabel.textProperty().unbind();
            companyLabel.textProperty().unbind();

            priceBinding.dispose();
            styleManager.dispose();
        }

        /**
         * Equality depends only on the wrapped IndexData, so the many requests posted for one
         * index over time compare equal to one another. The getClass check keeps them from
         * equalling any other kind of TickerRequest.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IndicesTickerRequest that = (IndicesTickerRequest) o;

            return indexData.equals(that.indexData);

        }

        @Override
        public int hashCode() {
            return indexData.hashCode();
        }

        @Override
        public Node getNode() {
            VBox outer = new VBox();
            outer.setSpacing(0);
            outer.getStyleClass().add("tickerQuoteBox");

            HBox box = new HBox();
            box.setSpacing(0);

            Label codeLabel = new Label();
            codeLabel.getStyleClass().add("tickerQuoteCode");
            codeLabel.setAlignment(Pos.CENTER_RIGHT);
            // The security code gets a suffix, for example XJO is shown as XJO.AX.
            codeLabel.textProperty().set(indexData.getSecurityCode() + ".AX");
            box.getChildren().add(codeLabel);
            HBox.setMargin(codeLabel, new Insets(0,5,0,0));

            companyLabel = new Label();
            companyLabel.getStyleClass().add("tickerQuoteCompany");
            companyLabel.textProperty().setValue(indexData.getDescription());

            final ObservableObjectValue<BigDecimal> pointsChangeProperty = indexData.pointsChangeSinceOpenProperty();
            final ObservableObjectValue<BigDecimal> lastPriceProperty = indexData.lastProperty();
            // Recomputes whenever either the last value or the change since open changes. For a
            // last of 5123.4 and a change of -12.3 it gives 5123.4 (-12.3); a missing last shows
            // as 0 and a missing change as 0.0.
            priceBinding = new StringBinding () {
                {
                    bind(lastPriceProperty,pointsChangeProperty);
                }
                @Override protected String computeValue() {
                    BigDecimal lastPrice = lastPriceProperty.get();
                    BigDecimal pointsChange = pointsChangeProperty.get();
                    return String.format("%s (%s)", lastPrice == null ? "0" : lastPrice, pointsChange == null ? "0.0" : pointsChange);
                }
                // Overridden to drop the binding's dependency on both properties, which the
                // default dispose of StringBinding does not do.
                @Override
                public void dispose() {
                    unbind(pointsChangeProperty);
                    unbind(lastPriceProperty);
                }
            };

            priceLabel = new Label();
            priceLabel.setAlignment(Pos.CENTER_LEFT);
            priceLabel.getStyleClass().add("ticker-text");
            priceLabel.textProperty().bind(priceBinding);

            // Styles the price label from the change since open; done disposes it together with
            // the binding.
            styleManager = new TickerPriceStyleManager(priceLabel,pointsChangeProperty);

            box.getChildren().add(priceLabel);
            HBox.setMargin(priceLabel, new Insets(0, 0, 0, 0));

            outer.getChildren().add(box);
            outer.getChildren().add(companyLabel);

            return outer;
        }

    }
}
