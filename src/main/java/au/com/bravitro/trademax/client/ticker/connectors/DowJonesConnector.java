/*
 * Turns each article added to the market data's article map into a HIGH priority ticker request
 * posted on the event bus, unless a state event has disabled the feed. It registers with the bus
 * in its constructor and attaches a weak map listener only on the first
 * MarketRecoveryCompleteEvent. Each request builds a box with a logo and the headline split over
 * up to two lines. A click on the box starts a detail presenter for the article.
 */
package au.com.bravitro.trademax.client.ticker.connectors;

import au.com.bravitro.trademax.client.events.DowJonesTicketStateEvent;
import au.com.bravitro.trademax.client.events.MarketRecoveryCompleteEvent;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;
import au.com.bravitro.trademax.client.marketdata.data.djnews.ArticleKey;
import au.com.bravitro.trademax.client.ticker.TickerRequest;
import au.com.bravitro.trademax.client.widget.djnews.detail.DowJonesDetailPresenter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

@Singleton
public class DowJonesConnector {
    /**
     * Resolved once from the classpath; any exception during the lookup, such as a missing
     * resource, leaves it null.
     */
    private static final String logoUrl;
    private final MarketData marketData;
    private final EventBus eventBus;
    private final Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider;
    /**
     * Toggled by DowJonesTicketStateEvent. While false, new articles are dropped rather than
     * queued, and requests already posted are unaffected.
     */
    private boolean enabled = true;
    /**
     * Held in a field so the weak wrapper stays live. A replaced map value also reports wasAdded,
     * so an updated article is pushed again.
     */
    private final MapChangeListener<ArticleKey, Article> listener = new MapChangeListener<ArticleKey, Article>() {
        @Override
        public void onChanged(Change<? extends ArticleKey, ? extends Article> change) {
            if (change.wasAdded()) {
                pushTickerRequest(change.getValueAdded());
            }
        }
    };
    private final WeakMapChangeListener<ArticleKey, Article> weakListener = new WeakMapChangeListener<ArticleKey, Article>(listener);
    private boolean listenerAdded = false;

    static {
        String url = null;
        try {
            url = DowJonesConnector.class.getClassLoader().getResource("images/dowJonesTickerLogo.jpg").toExternalForm();
        } catch (Exception e) {}
        logoUrl = url;

    }
    @Inject
    public DowJonesConnector(MarketData marketData, EventBus eventBus, Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider) {
        this.marketData = marketData;
        this.eventBus = eventBus;
        this.dowJonesDetailPresenterProvider = dowJonesDetailPresenterProvider;
        this.eventBus.register(this);
    }

    @Subscribe
    public void onMarketRecoveryComplete(MarketRecoveryCompleteEvent event) {
        // The flag keeps later recovery events from attaching the listener a second time.
        if (!listenerAdded) {
            marketData.getDowJonesArticles().addListener(weakListener);
            listenerAdded = true;
        }
    }

    @Subscribe
    public void onStateEvent(DowJonesTicketStateEvent event) {
        enabled = event.isEnable();
    }


    private void pushTickerRequest(final Article article) {
        if (enabled) {
            TickerRequest.Priority priority = TickerRequest.Priority.HIGH;
            DowJonesTickerRequest request = new DowJonesTickerRequest(article, priority, dowJonesDetailPresenterProvider);
            eventBus.post(new TickerRequestEvent(request));
        }
    }


    static class DowJonesTickerRequest extends TickerRequest {
        final Article article;
        final Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider;

        public DowJonesTickerRequest(final Article article, final Priority priority, final Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider) {
            super(priority);
            this.article = article;
            this.dowJonesDetailPresenterProvider = dowJonesDetailPresenterProvider;
        }

        @Override
        public void done() {
            // Nothing to do.
        }
        /**
         * Loaded once and shared by all requests, scaled to fit 30 by 30 keeping its aspect ratio,
         * with smooth filtering.
         */
        private static final Image image = new Image(logoUrl, 30, 30, true, true);
        @Override
        public Node getNode() {
            final HBox box = new HBox();
            box.setSpacing(5);
            box.getStyleClass().add("tickerDowJonesBox");
            ImageView imageView = new ImageView(image);
            // The clip rounds the logo's corners with 5-unit arcs.
            Rectangle rect = new Rectangle(0,0, 30,30);
            rect.setArcWidth(5);
            rect.setArcHeight(5);
            imageView.setClip(rect);
            box.getChildren().add(imageView);
            VBox textLines = new VBox();
            String message = article.compiledHeadlineProperty().getValue();
            String line1 = message;
            String line2 = null;
            // Split long headlines into two lines at the space nearest the middle.
            if (message.length() > 40) {
                // Spaces are searched from the midpoint in both directions and the nearer one
                // wins, with ties going right. For a 50-character headline, halfWay is 25; spaces
                // at 20 and 28 give distances 5 and 3, so the split is at 28. A side with no space
                // gets Integer.MAX_VALUE, so the other side is chosen.
                int halfWay = message.length()/2;
                int splitPointRight = message.indexOf(' ', halfWay);
                int splitPointLeft = message.lastIndexOf(' ', halfWay);
                // With no space at all, the headline stays on one line and line2 stays null.
                if (splitPointLeft >=0 || splitPointRight >= 0) {
                    int rightDistance = (splitPointRight >=0 && splitPointRight < message.length()) ? splitPointRight - halfWay : Integer.MAX_VALUE;
                    int leftDistance = splitPointLeft >= 0 ? halfWay - splitPointLeft : Integer.MAX_VALUE;
                    int splitPoint = (rightDistance <= leftDistance) ? splitPointRight : splitPointLeft;
                    line1 = message.substring(0, splitPoint).trim();
                    line2 = message.substring(splitPoint).trim();
                }
            }
            Label textLine1 = new Label();
            textLine1.getStyleClass().add("tickerDowJonesText");
            textLine1.setText(line1);

            textLines.getChildren().add(textLine1);
            Label textLine2 = new Label();
            textLine2.getStyleClass().add("tickerDowJonesText");
            // When the headline is not split, this label gets null text and shows nothing.
            textLine2.setText(line2);
            textLines.getChildren().add(textLine2);
            box.getChildren().add(textLines);
            box.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(final MouseEvent mouseEvent) {
                    // The provider supplies a presenter on each click, which is started with this
                    // article and this box.
                    dowJonesDetailPresenterProvider.get().start(article, box);
                }
            });
            return box;
        }

    }
}
