/*
 * Scrolls a chain of nodes from right to left across a fixed-height strip as wide as the scene.
 * Requests arrive on the event bus and wait in a priority queue. Each shown node gets two one-shot
 * bounds listeners: one starts its translate transition once its width is known, and the other
 * pulls the next request once its trailing edge plus TICKER_GAP clears the right edge. When the
 * queue is empty a blank spacer is shown instead, so the chain keeps going. start seeds the chain,
 * and destroy stops running transitions and empties all state.
 */
package au.com.bravitro.trademax.client.ticker;

import au.com.bravitro.trademax.client.events.TickerRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.animation.TranslateTransitionBuilder;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.util.Duration;

public class Ticker extends Pane {
    private final Logger logger = Logger.getLogger(getClass().getName());
    public static final int TICKER_HEIGHT = 36;
    public static final int TICKER_GAP = 40;
    public static final int TICKER_SPEED = 60;

    /**
     * Polled in compareTo order, so URGENT requests come out before HIGH, and HIGH before NORMAL.
     */
    private final Queue<TickerRequest> queue = new PriorityQueue<TickerRequest>();
    private final EventBus eventBus;
    /**
     * Running transitions, kept so destroy can stop them; each one removes itself in its finished
     * handler.
     */
    private final List<Transition> transitions = new ArrayList<Transition>();
    /**
     * Requests whose nodes are on screen, checked together with the queue to reject duplicates
     * until their transition finishes.
     */
    private final Set<TickerRequest> currentRequests = new HashSet<TickerRequest>();
    /**
     * Set by destroy so that bus events delivered afterwards are ignored.
     */
    private boolean stopped = false;
    private boolean displayPrices;

    /**
     * When the pane joins a scene, its width is bound to the scene width and it is clipped to a
     * rectangle inset 5 px on each side. For a 1024-wide scene the clip runs from x 5 to 1019
     * (width 1014), and it follows later resizes.
     */
    private final ChangeListener<Scene> sceneWidthListener = new ChangeListener<Scene>() {
        @Override
        public void changed(ObservableValue<? extends Scene> observableValue, Scene scene, Scene scene1) {
            if (scene1 != null) {
                Ticker.this.prefWidthProperty().bind(getScene().widthProperty());
                Rectangle clip = RectangleBuilder.create().x(5).y(0).width(scene1.getWidth() - 10).height(TICKER_HEIGHT).build();
                clip.widthProperty().bind(Bindings.add(scene1.widthProperty(), -10));
                setClip(clip);
            }
        }
    };

    @Inject
    public Ticker(EventBus eventBus) {
        this.eventBus = eventBus;
        setPrefHeight(TICKER_HEIGHT);
        // Min and max sizes track the preferred size, so the height stays at 36 and the width
        // follows the preferred width bound to the scene.
        setMinHeight(Pane.USE_PREF_SIZE);
        setMaxHeight(Pane.USE_PREF_SIZE);
        setMinWidth(Pane.USE_PREF_SIZE);
        setMaxWidth(Pane.USE_PREF_SIZE);
    }

    private void eventBusRegister() {
        eventBus.register(this);
    }

    public void destroy() {
        stopped = true;
        eventBus.unregister(this);
        sceneProperty().removeListener(sceneWidthListener);
        // Stop all transitions.
        List<Transition> transitionCopy = new ArrayList<Transition>();
        transitionCopy.addAll(transitions);
        for (Transition transition : transitionCopy) {
            transition.stop();
            // Stopping an animation does not fire onFinished, so the handler is called directly to
            // remove the node, drop the request from currentRequests and call done.
            transition.getOnFinished().handle(new ActionEvent());
        }
        transitions.clear();
        queue.clear();
        currentRequests.clear();
    }

    private void bindToScene() {
        sceneProperty().addListener(sceneWidthListener);
    }

    public void start() {
        // Registration and scene binding come first, then a blank spacer starts the chain that
        // checkForWork keeps going.
        eventBusRegister();
        bindToScene();
        addToTicker(new DefaultTickerRequest());
    }

    @Subscribe
    public void onTickerMessage(final TickerRequestEvent event) {
        if (!stopped) {
            TickerRequest request = event.getRequest();
            // Price requests are rejected while prices are hidden, and a request equal to one
            // already queued or on screen is rejected too, so each shows at most once at a time.
            if (request.isPriceRequest() && !isDisplayPrices()) {
                request.requestRejected();
            } else if (!queue.contains(request) && !currentRequests.contains(request)) {
                queue.add(request);
            } else {
                request.requestRejected();
            }
        }
    }

    private void addToTicker(final TickerRequest request) {
        final Node node;
        try {
            node = request.getNode();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to create node for ticker request", e);
            // Skip this request and carry on with the next one.
            // The ticker is just one piece of the user interface.
            checkForWork();
            return;
        }
        // Places the node just beyond the right edge, so it scrolls in from off screen.
        node.setTranslateX(getWidth());
        // Use speed instead of quality as all we are doing is scrolling the node across the screen.
        node.setCache(true);
        node.setCacheHint(CacheHint.SPEED);
        // Use this binding to check when the ticker has some empty space available where
        // we can slot in another bit of news flow or whatever.
        // Start looking for more work to do at approx the TICKER_GAP units from the right hand side.
        node.boundsInParentProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(final ObservableValue<? extends Bounds> observableValue, final Bounds oldBounds, final Bounds newBounds) {
                // Width is zero until the node has been laid out, so earlier bounds changes are
                // ignored.
                if (newBounds.getWidth() > 0) {
                    // For a 1000-wide ticker this fires once the node's right edge passes 959,
                    // leaving at least a 40-unit gap before the next node enters.
                    if (newBounds.getMaxX() + TICKER_GAP < getWidth()) {
                        checkForWork();
                        // Remove the listener.
                        node.boundsInParentProperty().removeListener(this);
                    }
                }
            }
        });
        getChildren().add(node);
        node.boundsInParentProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(final ObservableValue<? extends Bounds> observableValue, final Bounds bounds, final Bounds newBounds) {
                // The first non-empty bounds give the width that sets the travel distance; the
                // listener removes itself so the transition starts only once.
                if (newBounds.getWidth() > 0) {
                    // Remove the listener.
                    node.boundsInParentProperty().removeListener(this);
                    startTransition(request, newBounds.getWidth(), node);
                }
            }
        });

        currentRequests.add(request);
    }

    private void checkForWork() {
        // Do this operation in the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Take the highest priority item from the queue.
                TickerRequest nextRequest = queue.poll();
                if (nextRequest != null) {
                    addToTicker(nextRequest);
                } else {
                    // With nothing queued, a blank spacer is shown so that its bounds listener
                    // keeps polling for later work.
                    addToTicker(new DefaultTickerRequest());
                }
            }
        });
    }

    private void startTransition(final TickerRequest request, final double nodeWidth, final Node node) {
        final double speed = TICKER_SPEED;
        // The node travels from the right edge until it is fully off the left edge. A 1000-wide
        // ticker and a 200-wide node give 1200 units at 60 per second, so 20 seconds.
        double distance = getWidth() + nodeWidth;
        double time = distance / speed;
        final TranslateTransition transition = TranslateTransitionBuilder.create()
                .node(node)
                .duration(Duration.seconds(time))
                .fromY(3)
                .fromX(getWidth())
                .toX(-nodeWidth)
                .interpolator(Interpolator.LINEAR)
                .cycleCount(1)
                .build();
        transition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent actionEvent) {
                // This cleanup is shared with destroy, which invokes the handler by hand.
                getChildren().remove(node);
                currentRequests.remove(request);
                request.done();
                transitions.remove(transition);
            }
        });
        transitions.add(transition);
        transition.play();
    }

    public boolean isDisplayPrices() {
        return displayPrices;
    }

    public void setDisplayPrices(boolean displayPrices) {
        this.displayPrices = displayPrices;
        // Only queued price requests are dropped and notified; any already on screen keep
        // scrolling.
        if (!displayPrices) {
            // Go through the queue and remove any price requests.
            Iterator<TickerRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                TickerRequest request = iterator.next();
                if (request.isPriceRequest()) {
                    request.requestRejected();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Blank spacer shown whenever the queue is empty; it has NORMAL priority and needs no cleanup.
     */
    private static class DefaultTickerRequest extends TickerRequest {
        public DefaultTickerRequest() {
            super(Priority.NORMAL);
        }

        @Override
        public Node getNode() {
            return new Label("            ");
        }

        @Override
        public void done() {
        }
    }


}
