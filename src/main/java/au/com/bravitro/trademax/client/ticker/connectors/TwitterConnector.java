/*
 * Feeds tweets into the ticker. When the system-ready event arrives, it registers a handler for
 * tweet updates with the client session, then sends the subscribe request and logs once the server
 * answers. Every tweet in each update is posted on the event bus as its own high-priority ticker
 * request. That request builds a node with the profile picture, the author's name and the tweet
 * text spread over two lines. Clicking the entry opens the tweet's first link.
 */
package au.com.bravitro.trademax.client.ticker.connectors;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.events.SystemReadyEvent;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.ticker.TickerRequest;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCTwitterTweet;
import com.dionglobal.trademax.client.protocol.TCTwitterUpdate;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
public class TwitterConnector {

    private final Logger logger =Logger.getLogger(getClass().getName());
    private final ClientSession     clientSession;
    private final EventBus          eventBus;
    private final DesktopIntegration desktopIntegration;
    /**
     * Matches web and file links. The final character class leaves out punctuation such as a
     * trailing full stop, comma or question mark, so sentence punctuation right after a link is
     * not taken into the match.
     */
    private final Pattern urlPattern = Pattern.compile("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    @Inject
    public TwitterConnector(ClientSession clientSession, EventBus eventBus, DesktopIntegration desktopIntegration) {

        this.clientSession = clientSession;
        this.eventBus = eventBus;
        this.desktopIntegration = desktopIntegration;

        // Registration makes the bus deliver SystemReadyEvent to onSystemReady.
        eventBus.register(this);
    }

    @Subscribe
    public void onSystemReady(SystemReadyEvent event) {
        final TCMessage subscribeRequest = clientSession.prepareMessage(TCMessage.MessageType.TWITTER_SUBSCRIBE_REQUEST).build();
        // The update handler is in place before the subscribe request is sent, so updates that
        // follow the request already have a handler.
        clientSession.subscribe(TCMessage.MessageType.TWITTER_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(final TCMessage message) {
                final TCTwitterUpdate twitterUpdate = message.getTwitterUpdate();
                List<TCTwitterTweet> tweets = twitterUpdate.getTweetList();
                // An update with an empty tweet list posts nothing.
                for (TCTwitterTweet tweet : tweets) {
                    eventBus.post(new TickerRequestEvent(new TwitterTickerRequest(tweet)));
                }
            }
        });
        clientSession.sendRequest(subscribeRequest, new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                logger.info("Subscribed for twitter messages");
            }
        });
    }

    private class TwitterTickerRequest extends TickerRequest {
        private final TCTwitterTweet tweet;
        public TwitterTickerRequest(TCTwitterTweet tweet) {
            super(TickerRequest.Priority.HIGH);
            this.tweet = tweet;
        }

        /**
         * Nothing to release, because the node holds no bindings to shared properties.
         */
        @Override
        public void done() {

        }

        @Override
        public Node getNode() {
            HBox box = new HBox();
            box.getStyleClass().add("twitterBox");
            box.setSpacing(5);
            // Asks for a 30 by 30 image, keeping its ratio and smoothing it. The image loads in
            // the background, so building the node does not wait on the download.
            Image image = new Image(tweet.getProfileImageUrl(), 30,30,true,true,true);
            ImageView imageView = new ImageView(image);

            // Clip the image to a box with rounded corners.
            Rectangle rect = new Rectangle(0,0, 30, 30);
            rect.setArcWidth(5);
            rect.setArcHeight(5);
            imageView.setClip(rect);

            // Only the first link becomes the click target; later links in the text are still
            // replaced below but cannot be opened.
            Matcher matcher = urlPattern.matcher(tweet.getText());

            if (matcher.find()) {
                final String firstURL = matcher.group(0);

                box.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        desktopIntegration.browse(firstURL);
                    }
                });
            }
            // replaceAll resets the matcher first, so the earlier find does not keep the first
            // link from being replaced. Each link becomes one star symbol in the shown text.
            String tweetText = matcher.replaceAll("\u2605");
            String nameText = String.format("%s (@%s)", tweet.getName(), tweet.getScreenName());
            String topText = tweetText;
            String bottomText = "";
            try {
                // Split the tweet at the space closest to where both lines would be of equal length
                int bestSplitPoint = (nameText.length() + tweetText.length()) / 2 - nameText.length();
                int splitPointRight = tweetText.indexOf(' ', bestSplitPoint);
                int splitPointLeft = tweetText.lastIndexOf(' ', bestSplitPoint);

                // A tweet without spaces stays whole on the top line, and the bottom line stays
                // empty.
                if (splitPointLeft >= 0 || splitPointRight >= 0) {

                    int rightDistance = splitPointRight >= 0 && splitPointRight < tweetText.length() ? splitPointRight - bestSplitPoint : Integer.MAX_VALUE;
                    int leftDistance = splitPointLeft >= 0 ? bestSplitPoint - splitPointLeft : Integer.MAX_VALUE;

                    // On a tie the space to the right wins. The split space starts the bottom text
                    // and is then removed by trim.
                    int splitPoint = rightDistance <= leftDistance ? splitPointRight : splitPointLeft;

                    topText = tweetText.substring(0, splitPoint).trim();
                    bottomText = tweetText.substring(splitPoint).trim();
                }
            } catch (Exception e) {
                topText = "";
                bottomText = "";
                logger.log(Level.SEVERE, String.format("Failed to parse tweet [%s][%s]", nameText, tweetText), e);
            }

            VBox textBox = new VBox();
            {
                HBox topLine = new HBox(5);
                Label nameLabel = new Label(nameText);
                nameLabel.getStyleClass().add("twitterName");
                topLine.getChildren().add(nameLabel);
                Label topLineText = new Label(topText);
                topLineText.getStyleClass().add("twitterText");
                topLine.getChildren().add(topLineText);

                Label bottomLineText = new Label(bottomText);
                bottomLineText.getStyleClass().add("twitterText");

                textBox.getChildren().add(topLine);
                textBox.getChildren().add(bottomLineText);
            }

            // The picture sits left of the text block, which stacks the name and top line above
            // the bottom line.
            box.getChildren().add(imageView);
            box.getChildren().add(textBox);
            return box;
        }
    }
}
