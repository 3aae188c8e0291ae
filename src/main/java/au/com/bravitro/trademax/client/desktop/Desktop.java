/*
 * Builds and runs a trading desktop: a StackPane that turns a DesktopConfig tree into nested
 * DesktopSplitterNode and DesktopWidgetNode instances, keeps one widget node marked active, and
 * moves focus between nodes. It can also lift a single widget node above the layout as an overlay.
 * An animated margin transition plays over a dimming pane, and the desktop remembers which node to
 * reactivate when the overlay closes. It also shows a workspace-wide security search whose
 * selection is pushed into every widget that supports search. initWithRoot must run before any
 * method that walks the tree, since root stays null until then. The instance registers itself on
 * the shared EventBus at construction, and destroy unregisters it.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.config.AbstractConfigVisitor;
import au.com.bravitro.trademax.client.config.ConfigElement;
import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.config.data.DesktopConfig;
import au.com.bravitro.trademax.client.config.data.NodeConfig;
import au.com.bravitro.trademax.client.config.data.NodeSplitDirection;
import au.com.bravitro.trademax.client.config.data.NodeType;
import au.com.bravitro.trademax.client.config.data.WidgetContextConfig;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.search.InstrumentCodeSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;

import com.google.common.base.Splitter;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * The primary view object for a collection of trading widgets such as MarketData, Charts, Orders and any other view specified by a
 * {@link WidgetType} value.
 * <p>
 * Rather than handling complex display logic, this model deals in composing and arranging instances of the DesktopNode class and its
 * subtypes.
 * </p>
 */
public class Desktop extends StackPane implements ConfigElement, AppearanceLifecycle {

    private static final Logger log = Logger.getLogger(Desktop.class.getName());

    /**
     * Size of a popup's starting rectangle when its widget reports no minimum dimensions for the
     * transition.
     */
    private static final int DEFAULT_START_WIDTH = 300;
    private static final int DEFAULT_START_HEIGHT = 200;

    private final WidgetContextFactory widgetContextFactory;
    private final WidgetTypeMapper widgetTypeMapper;
    private final EventBus eventBus;
    private final Provider<ClientContext> clientContextProvider;
    /**
     * True only when the desktop type is STANDARD and at least one widget in the tree supports
     * both F4 and search; recalcSupportsDesktopSearch recomputes it after each change to the
     * active node, widgets or tree.
     */
    public final BooleanProperty supportsDesktopSearch = new SimpleBooleanProperty(false);

    private final StringProperty desktopName = new SimpleStringProperty("Desktop");

    /**
     * The one node currently flagged active; requestActive clears the flag on the previous holder
     * before replacing it, and it stays null until the first activation.
     */
    private DesktopWidgetNode activeNode;
    /**
     * Null until initWithRoot runs; enumerateWidgetNodes, accept and the lifecycle callbacks
     * dereference it without a check.
     */
    private DesktopSplitterNode root;
    private boolean accessibleToUser = true;
    private boolean active = true;
    private DesktopType desktopType;
    /**
     * Non-null only while the workspace search popup is a child of this pane.
     */
    private StackPane desktopSearchWindow;
    /**
     * Dimming pane that sits beneath an overlay widget; it exists only between showAsOverlay and
     * removeTopOverlay.
     */
    private Node overlayPane;

    /**
     * Manages the current widget overlaying the Desktop, if there is one, and which is active before the overlay widget was requested
     */
    private final SimpleObjectProperty<OverlayWidgetInfo> currentOverlayWidget = new SimpleObjectProperty(null);

    /**
     * Bound in the constructor to currentOverlayWidget being non-null, so it cannot be set
     * directly and flips automatically when the overlay info is set or cleared.
     */
    private final SimpleBooleanProperty hasAnOverlayWidget = new SimpleBooleanProperty();

    /**
     * Registering on the bus here lets onShowWidgetAsPopupEvent receive events; the bus keeps a
     * reference to this desktop until destroy unregisters it.
     */
    @Inject
    public Desktop(WidgetContextFactory widgetContextFactory,
                   WidgetTypeMapper widgetTypeMapper,
                   EventBus eventBus,
                   Provider<ClientContext> clientContextProvider) {

        this.widgetContextFactory = widgetContextFactory;
        this.widgetTypeMapper = widgetTypeMapper;
        this.eventBus = eventBus;
        this.clientContextProvider = clientContextProvider;
        this.eventBus.register(this);
        setPadding(new Insets(2, 5, 5, 5));
        hasAnOverlayWidget.bind(currentOverlayWidget.isNotNull());
    }

    /**
     * Provides the configuration for the root desktop node and configures a new root accordingly.
     *
     * @param desktopConfig the configuration for the root desktop node
     */
    public void initWithRoot(DesktopConfig desktopConfig) {
        setDesktopName(desktopConfig.getDesktopName());
        // A null type falls back to STANDARD; otherwise the config enum is mapped by name, so a
        // name absent from DesktopType makes valueOf throw IllegalArgumentException.
        setDesktopType(desktopConfig.getDesktopType() == null ? DesktopType.STANDARD : DesktopType.valueOf(desktopConfig.getDesktopType().name()));
        // A null flag in the config counts as inactive.
        setActive(Boolean.TRUE.equals(desktopConfig.getActive()));

        // The cast requires the config root to describe a splitter; a WIDGET root would throw
        // ClassCastException.
        this.root = (DesktopSplitterNode) createDesktopNodes(desktopConfig.getRoot(), null);
        // Clearing first drops any tree, overlay or search window from a previous initialisation.
        getChildren().clear();
        getChildren().add(root.getNode());
        // If activeNode is null or belongs to an earlier tree, nextNode activates the first widget
        // node of the new tree.
        nextNode();
        recalcSupportsDesktopSearch();
    }

    /**
     * Instructs the desktop to show a widget as an overlay
     *
     * @param showWidgetAsPopupEvent the event that instructs the desktop to display a widget as an overlay
     */
    @Span @Subscribe
    public void onShowWidgetAsPopupEvent(ShowWidgetAsPopupEvent showWidgetAsPopupEvent) {
        // The bus is shared between desktops, so the event is handled only when its source is a
        // widget inside this tree or this desktop itself; any other source is ignored.
        boolean currentWindow = false;
        if (showWidgetAsPopupEvent.getSource() instanceof Widget) {
            Widget widget = (Widget) showWidgetAsPopupEvent.getSource();
            currentWindow = root.containsWidget(widget);
        } else if (showWidgetAsPopupEvent.getSource() instanceof Desktop) {
            currentWindow = (showWidgetAsPopupEvent.getSource() == this);
        }

        if (currentWindow && showWidgetAsPopupEvent.getWidgetType().userHasRequiredPermissions()) {
            // The popup node gets the context carried by the event and no parent, so it is never
            // part of root and enumerateWidgetNodes does not list it.
            DesktopWidgetNode overlayWidget = new DesktopWidgetNode(showWidgetAsPopupEvent.getWidgetContext());
            overlayWidget.setDesktop(this);
            Widget widget = widgetTypeMapper.getWidget(showWidgetAsPopupEvent.getWidgetType());
            //ensure a backing widget is created to ensure that min dims for transition are valid
            overlayWidget.setWidget(widget, true);

            // The widget's minimum transition size, if any, replaces the default start size; the
            // event's starting point decides where that rectangle is placed.
            final BoundingBox startingBounds = getPopupStartBounds(showWidgetAsPopupEvent.getStartingPointScene(),
                    widget.hasMinimumDimensionsForTransition() ? widget.getMinimumDimensionsForTransition() :
                            null);
            showAsOverlay(overlayWidget, startingBounds, showWidgetAsPopupEvent.getWindowInset());
        }
    }

    /**
     * Maximising reuses the overlay path with a fixed 24-pixel gap on all four sides as the final
     * margin.
     */
    @Span
    public void maximise(DesktopWidgetNode desktopWidgetNode, Bounds startingBounds) {
        showAsOverlay(desktopWidgetNode, startingBounds, new Insets(24));
    }

    /**
     * The overlay pane is created only when no overlay is showing. A second overlay reuses the
     * existing pane and replaces the stored OverlayWidgetInfo.
     */
    private void showAsOverlay(DesktopWidgetNode widgetToOverlay, Bounds startingBounds, Insets windowInset) {
        // Create and add the overlay pane
        if (!hasAnOverlayWidget.get()) {
            final StackPane overlayPane = new StackPane();
            overlayPane.getStyleClass().add("desktop-overlay-pane");
            this.overlayPane = overlayPane;
            getChildren().add(overlayPane);
        }

        // activeNode is captured before requestActive below, so the info records the node to
        // reactivate when the overlay is removed.
        currentOverlayWidget.set(new OverlayWidgetInfo(widgetToOverlay, activeNode, startingBounds));
        widgetToOverlay.setHeaderInOverlayMode(true);
        final Node node = widgetToOverlay.getNode();
        // hook to specify the overlay style in css.
        node.getStyleClass().add("desktop-widget-overlay");

        // The starting bounds become margins within this pane, so the node first appears at that
        // rectangle and the transition then grows it by shrinking the margins to windowInset.
        Insets startInsets = asInsets(startingBounds);
        // Add it to the desktop at the starting bounds
        StackPane.setMargin(node, startInsets);
        // Added after the overlay pane, so the StackPane paints the widget above the dimming
        // layer.
        getChildren().add(node);
        // Activate this node
        requestActive(widgetToOverlay);
        // perform animation
        buildMinMaxTransition(250, node, startInsets, windowInset, overlayPane, 0, 0.5).play();
    }

    /**
     * Translates a {@link NodeConfig} instance and returns the user node instances it represents.
     *
     * @param configNode the configNode to convert
     * @return the {@link DesktopNode} subclass described by configNode
     */
    private DesktopNode createDesktopNodes(NodeConfig configNode, DesktopSplitterNode parentNode) {

        // Recursive and depth-first. A WIDGET config yields a leaf node, and any other type yields
        // a splitter whose children are built from the config's child list in order.
        if (configNode.getNodeType() == NodeType.WIDGET) {
            // Each leaf gets a fresh context from the factory, which setWidgetContext then fills
            // from the config.
            DesktopWidgetNode newNode = new DesktopWidgetNode(createNewContext());
            newNode.setParentNode(parentNode);
            // Only the top-level node is handed the desktop directly; nested nodes receive only
            // their parent.
            if (parentNode == null) {
                newNode.setDesktop(this);
            }

            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one; both land in the catch below and produce
                // the welcome widget.
                WidgetType widgetType = WidgetType.valueOf(configNode.getWidgetType());
                if (widgetType.userHasRequiredPermissions()) {
                    WidgetContextConfig widgetContextConfig = configNode.getWidgetContext();
                    // The context is filled before setWidget is called; a missing context config
                    // leaves the fresh context empty.
                    if (widgetContextConfig != null) {
                        setWidgetContext(newNode, widgetType, widgetContextConfig);
                    }
                    newNode.setWidget(widgetTypeMapper.getWidget(widgetType), false);
                } else {
                    // User doesn't have permissions for this widget, so replace with welcome widget
                    newNode.setWidget(widgetTypeMapper.getWidget(WidgetType.WIDGET_WELCOME), false);
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                // Invalid widget type stored in config, so replace with the welcome widget
                log.log(Level.WARNING, String.format("Failed to create desktop nodes from context. nodeConfig = %s", configNode), e);
                newNode.setWidget(widgetTypeMapper.getWidget(WidgetType.WIDGET_WELCOME), false);
            }

            return newNode;
        } else {
            // Any split direction other than HORIZONTAL, including null, becomes VERTICAL.
            DesktopSplitterNode newNode = new DesktopSplitterNode(configNode.getSplitDirection() == NodeSplitDirection.HORIZONTAL ?
                    DesktopNode.SplitDirection.HORIZONTAL :
                    DesktopNode.SplitDirection.VERTICAL);
            if (parentNode == null) {
                newNode.setDesktop(this);
            }
            newNode.setParentNode(parentNode);
            newNode.setDividerPosition(configNode.getDividerPosition());

            List<NodeConfig> children = configNode.getNodeChildren().getNodeConfigs();

            // Each child is created with this splitter as its parent before being added, so the
            // tree is assembled from the leaves upward in config order.
            for (NodeConfig child : children) {
                newNode.addDesktopNode(createDesktopNodes(child, newNode));
            }

            return newNode;
        }
    }

    /**
     * Applies the stored context in one of three ways. A full instrument code is used when
     * present, a bare instrument id otherwise, and neither if both are missing. When instrument
     * parsing fails, URL, flags, name and user data are still applied without an instrument. Only
     * the instrument-code branch logs its failure.
     */
    private void setWidgetContext(DesktopWidgetNode newNode, WidgetType widgetType, WidgetContextConfig widgetContextConfig) {
        WidgetContext context = newNode.getContext();
        if (widgetContextConfig.getInstrumentCode() != null) {
            try {
                String currencyCode = widgetContextConfig.getInstrumentCode().getCurrencyCode();
                // The id must parse as an int and the market name must match an ExchangeMarket
                // constant, or an exception sends control to the catch. A missing currency
                // defaults to "AUD".
                InstrumentCode instrumentCode = new InstrumentCode(
                        InstrumentId.forId(Integer.parseInt(widgetContextConfig.getInstrumentCode().getInstrumentId())),
                        ExchangeMarket.valueOf(widgetContextConfig.getInstrumentCode().getExchangeMarket()),
                        currencyCode != null ? currencyCode : "AUD");
                doSetWidgetContext(widgetContextConfig, context, null, instrumentCode);
            } catch (Exception e) {
                log.warning(new StringBuilder("Invalid InstrumentCode set for widget of type ")
                        .append(widgetType).toString());
                doSetWidgetContext(widgetContextConfig, context, null, null);
            }

        } else if (widgetContextConfig.getInstrumentId() != null) {
            try {
                // A non-numeric id throws NumberFormatException, which is swallowed so the
                // remaining settings still apply.
                InstrumentId instrumentId = InstrumentId.forId(Integer.parseInt(widgetContextConfig.getInstrumentId()));
                doSetWidgetContext(widgetContextConfig, context, instrumentId, null);
            } catch (Exception e) {
                doSetWidgetContext(widgetContextConfig, context, null, null);
            }
        } else {
            doSetWidgetContext(widgetContextConfig, context, null, null);
        }
    }

    /**
     * Copies each non-null config value into the context. instrumentId and instrumentCode are
     * supplied already parsed by setWidgetContext, and at most one of them is non-null in its
     * calls.
     */
    private void doSetWidgetContext(WidgetContextConfig widgetContextConfig, WidgetContext context, InstrumentId instrumentId, InstrumentCode instrumentCode) {
        if (widgetContextConfig.getURL() != null) {
            context.setUrl(widgetContextConfig.getURL());
        }
        if (widgetContextConfig.getFlags() != null) {
            // Flags are pipe-separated, so "a|b" sets flags "a" and "b". Empty segments are not
            // omitted, so "a||b" also sets an empty flag.
            Iterable<String> split = Splitter.on("|").split(widgetContextConfig.getFlags());
            for (String flag : split) {
                context.setFlag(flag);
            }
        }
        if (instrumentId != null) {
            context.setInstrumentId(instrumentId);
        }
        if (instrumentCode != null) {
            context.setInstrumentCode(instrumentCode);
        }
        if (widgetContextConfig.getName() != null) {
            context.setName(widgetContextConfig.getName());
        }
        if (widgetContextConfig.getUserData() != null) {
            // Entries are separated by ';' with "=>" between key and value, so "k1=>v1;k2=>v2"
            // sets two entries and empty entries are skipped. Guava throws
            // IllegalArgumentException for an entry without "=>" or for a repeated key.
            Map<String, String> userData = Splitter.on(';').omitEmptyStrings().withKeyValueSeparator("=>").split(widgetContextConfig.getUserData());
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                context.setUserData(entry.getKey(), entry.getValue());
            }
        }
    }

    public WidgetTypeMapper getWidgetTypeMapper() {
        return widgetTypeMapper;
    }

    /**
     * Returns a new empty WidgetContext instance.
     *
     * @return the new empty WidgetContext instance
     */
    public WidgetContext createNewContext() {
        return widgetContextFactory.getWidgetContext();
    }

    /**
     * Instructs the desktop to set the supplied DesktopWidgetNode as the active child node.
     *
     * @param target the node to make the active node
     */
    public void requestActive(DesktopWidgetNode target) {
        // Does nothing when the target is already active. Otherwise it clears the old flag, sets
        // the new one and recomputes search support. A null target throws NullPointerException.
        if (!target.isActive()) {

            if (activeNode != null) {
                activeNode.setActive(false);
            }

            target.setActive(true);
            activeNode = target;
            recalcSupportsDesktopSearch();
        }
    }

    /**
     * Request the active widget to show its search switch
     */
    public void showSearch() {
        if (activeNode != null) {
            // Closing the workspace search first leaves only one search UI visible.
            hideDesktopSearch();
            activeNode.showSearch();
        }
    }

    /**
     * Any null widget is skipped. A non-STANDARD desktop never supports workspace search, whatever
     * its widgets are.
     */
    private void recalcSupportsDesktopSearch() {
        supportsDesktopSearch.set(getDesktopType() == DesktopType.STANDARD &&
                enumerateWidgetNodes().stream()
                        .map(DesktopWidgetNode::getWidget)
                        .anyMatch(o -> o != null && o.isF4Supported() && o.hasSearch()));
    }

    /**
     * Hides the active widget's own search before deciding. When workspace search is unsupported,
     * the call only hides that widget search. Otherwise any open search window is replaced by a
     * new one.
     */
    public void showDesktopSearch() {
        if (activeNode != null) {
            activeNode.hideSearch();
        }
        if (supportsDesktopSearch.get()) {
            hideDesktopSearch();
            final TextField desktopSearchTextField = new TextField();
            this.desktopSearchWindow = createDesktopSearchWindow(desktopSearchTextField);
            getChildren().add(this.desktopSearchWindow);
            // Focus is requested after the field is in the scene; losing that focus later closes
            // the window through the listener in createDesktopSearchWindow.
            desktopSearchTextField.requestFocus();
        }
    }

    private void hideDesktopSearch() {
        if (desktopSearchWindow != null) {
            getChildren().remove(desktopSearchWindow);
            desktopSearchWindow = null;
        }
    }

    /**
     * Layout of the SearchSwitch instance within this class. Styles for this window is also found within CSS files.
     */
    protected static StackPane createSearchWindowLayout(final TextField searchTextField, final String inLabel, final String styleClass) {
        // The label is added after the text field, so it is drawn above it; the layout prefers 120
        // by 80 and never grows past 230 by 80.
        final Label label = new Label(inLabel);

        StackPane.setAlignment(label, Pos.TOP_CENTER);
        StackPane.setAlignment(searchTextField, Pos.BOTTOM_CENTER);

        final StackPane searchLayout = new StackPane(searchTextField, label);
        searchLayout.getStyleClass().add(styleClass);

        searchLayout.setPrefWidth(120);
        searchLayout.setPrefHeight(80);
        searchLayout.setMaxWidth(230);
        searchLayout.setMaxHeight(80);

        return searchLayout;
    }

    private StackPane createDesktopSearchWindow(TextField desktopSearchTextField) {
        // The field is assigned here as well as returned, so showDesktopSearch's assignment stores
        // the same instance.
        this.desktopSearchWindow = createSearchWindowLayout(desktopSearchTextField, "Workspace security code search", "desktopSearchWindow");


        // Escape closes the window on key release.
        desktopSearchTextField.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                hideDesktopSearch();
            }
        });

        // Any loss of focus closes the window, so clicking elsewhere dismisses it.
        desktopSearchTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> {
            if (!newValue) {
                hideDesktopSearch();
            }
        });

        // A single "Securities" category backs the suggestions, and the box shows at most 15 at a
        // time.
        List<SuggestBoxSearchCategory<InstrumentCode>> searches = new ArrayList<>();
        searches.add(new SuggestBoxSearchCategory("Securities", new InstrumentCodeSearch(clientContextProvider), 25));

        SuggestBox<InstrumentCode> suggestBox = new SuggestBoxBuilder<>(desktopSearchTextField)
                .withSearches(searches)
                .visibleSuggestions(15)
                .build();

        // A null selection is ignored; a real selection is applied to all eligible widgets and
        // then closes the window.
        suggestBox.selectedObjectProperty().addListener((ChangeListener<InstrumentCode>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                setInstrumentContext(newValue);
                hideDesktopSearch();
            }
        });

        return this.desktopSearchWindow;
    }

    /**
     * Only widgets with both search and F4 support receive the instrument. Each receives both the
     * code and its id, and nodes showing no widget are skipped.
     */
    public void setInstrumentContext(InstrumentCode instrumentCode) {
        for (DesktopWidgetNode desktopNode : enumerateWidgetNodes()) {
            Widget widget = desktopNode.getWidget();
            if (widget != null && widget.hasSearch() && widget.isF4Supported()) {
                desktopNode.getContext().setInstrumentCode(instrumentCode);

                desktopNode.getContext().setInstrumentId(instrumentCode.getInstrumentId());
            }
        }
    }

    /**
     * Instructs the desktop to set the next node in the sequence as the active node.
     */
    public void nextNode() {
        // Moves forward and wraps. With three nodes and the active one at index 2, (2 + 1) % 3
        // selects index 0. A missing or unlisted active node selects the first; an empty tree
        // changes nothing.
        final List<DesktopWidgetNode> desktopNodes = enumerateWidgetNodes();

        if (desktopNodes.size() > 0) {
            if (activeNode == null) {
                requestActive(desktopNodes.get(0));
            } else {
                int indexOfActive = desktopNodes.indexOf(activeNode);
                if (indexOfActive == -1) {
                    requestActive(desktopNodes.get(0));
                } else {
                    requestActive(desktopNodes.get((indexOfActive + 1) % desktopNodes.size()));
                }
            }
        }
    }

    /**
     * Instructs the desktop to set the previous node in the sequence as the active node.
     */
    public void previousNode() {
        // Moves backward. Index 0 wraps to the last node, and any other index simply steps down by
        // one, since index - 1 is already in range and the modulo changes nothing.
        final List<DesktopWidgetNode> desktopNodes = enumerateWidgetNodes();

        if (desktopNodes.size() > 0) {
            if (activeNode == null) {
                requestActive(desktopNodes.get(0));
            } else {
                int indexOfActive = desktopNodes.indexOf(activeNode);
                if (indexOfActive == -1) {
                    requestActive(desktopNodes.get(0));
                } else if (indexOfActive == 0) {
                    requestActive(desktopNodes.get(desktopNodes.size() - 1));
                } else {
                    requestActive(desktopNodes.get((indexOfActive - 1) % desktopNodes.size()));
                }
            }
        }
    }

    /**
     * Instructs the {@link DesktopNode#remove() active DesktopNode} to close.
     */
    public void closeActiveNode() {
        // activeNode is not cleared here; only the search flag is recomputed after the node is
        // removed.
        if (activeNode != null) {
            activeNode.remove();
            recalcSupportsDesktopSearch();
        }
    }

    /**
     * Requests that the active DesktopNode split in the supplied direction
     *
     * @param direction the direction to split the active DesktopNode
     */
    public void splitActiveNode(DesktopNode.SplitDirection direction) {
        // Splitting is refused while an overlay is shown, so the overlay node is never split.
        if (activeNode != null && !hasAnOverlayWidget.get()) {
            activeNode.split(direction);
        }
    }

    /**
     * Requests that the active DesktopNode displays the supplied {@link Widget}
     *
     * @param widget the widget to display, or null to show no widget (for example, a new DesktopWidgetNode instance)
     */
    public void displayWidgetInActive(Widget widget) {
        // The finally block hides the widget explorer even if setWidget throws; search support is
        // recomputed only when setWidget succeeds.
        if (activeNode != null) {
            try {
                activeNode.setWidget(widget, true);
            } finally {
                if (widget != null) widget.getTradeMaxWindow().hideWidgetExplorer();
            }
            recalcSupportsDesktopSearch();
        }
    }

    /**
     * Returns the {@link Node} instance of the active DesktopNode
     *
     * @return the Node instance of the active DesktopNode, or null if there is no active node
     */
    public Node getActiveNode() {
        if (activeNode != null) {
            return activeNode.getNode();
        }
        return null;
    }

    /**
     * Returns the {@link WidgetType} for the widget instance contained within the active DesktopNode
     *
     * @return the WidgetType instance for the widget contained within the active DesktopNode, or null if there is no active widget
     */
    public WidgetType getActiveWidgetType() {
        if (activeNode != null && activeNode.getWidget() != null) {
            return activeNode.getWidget().getWidgetType();
        }
        return null;
    }

    /**
     * Returns an ordered list of all desktop widget nodes on this desktop instance
     *
     * @return an ordered list of all desktop widget nodes on this desktop instance
     */
    public List<DesktopWidgetNode> enumerateWidgetNodes() {
        // Collects only leaf widget nodes, in the order the visitor reaches them from root;
        // splitters are skipped. Popup nodes created from events are never in root, so they are
        // absent.
        final List<DesktopWidgetNode> nodes = new ArrayList<>();

        root.accept(new AbstractConfigVisitor() {
            @Override
            public void visit(DesktopNode desktopNode) {
                if (desktopNode instanceof DesktopWidgetNode) {
                    nodes.add((DesktopWidgetNode) desktopNode);
                }
            }
        });

        return nodes;
    }

    public DesktopNode getRoot() {
        return root;
    }

    /**
     * Reverses the overlay animation. The margins go from the node's current value to those of
     * layoutBoundsForRestore over 250 ms, and the dimming pane fades from 0.1 to 0. When the
     * animation finishes, the overlay is torn down before the caller's callback runs, so
     * onAnimationFinished must not be null.
     */
    public void restoreLayout(DesktopWidgetNode widget, Bounds layoutBoundsForRestore, EventHandler<ActionEvent> onAnimationFinished) {
        Insets startInsets = StackPane.getMargin(widget.getNode());
        Insets endInsets = asInsets(layoutBoundsForRestore);

        final Transition transition = buildMinMaxTransition(250, widget.getNode(), startInsets, endInsets,
                overlayPane, 0.1, 0);
        transition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                removeTopOverlay(widget);
                onAnimationFinished.handle(actionEvent);
            }
        });
        transition.play();
    }

    public void beforeCloseWidget(DesktopWidgetNode source) {
        // Closing the current overlay node animates it back to its recorded bounds and then
        // removes it. Closing any other node moves activation to the previous node.
        if (hasAnOverlayWidget.get() && (currentOverlayWidget.get().getOverlayWidget() == source)) {
            restoreLayout(currentOverlayWidget.get().getOverlayWidget(),
                    currentOverlayWidget.get().getBoundsForRestore(),
                    actionEvent -> {
                    });
        } else {
            previousNode();
        }
    }

    private void removeTopOverlay(DesktopWidgetNode source) {
        // Teardown runs in this order: remove the node, reactivate the node recorded before the
        // overlay, reset the header and margin, and remove the dimming pane. Clearing the info
        // last flips hasAnOverlayWidget to false. A source that is not the current overlay throws
        // IllegalArgumentException.
        if (hasAnOverlayWidget.get() && (currentOverlayWidget.get().getOverlayWidget() == source)) {
            // remove the overlay widget and reactivate the previously active one
            OverlayWidgetInfo overlayWidgetInfo = currentOverlayWidget.get();
            getChildren().remove(overlayWidgetInfo.getOverlayWidget().getNode());
            requestActive(overlayWidgetInfo.getActiveWidgetBeforeOverlay());
            // reset the widget's margin
            overlayWidgetInfo.getOverlayWidget().setHeaderInOverlayMode(false);
            StackPane.setMargin(source.getNode(), null);
            getChildren().remove(overlayPane);
            overlayPane = null;
            currentOverlayWidget.set(null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public StringProperty getDesktopNameProperty() {
        return desktopName;
    }

    public String getDesktopName() {
        return desktopName.get();
    }

    public void setDesktopName(String desktopName) {
        this.desktopName.set(desktopName);
    }

    public SimpleBooleanProperty getHasAnOverlayWidgetProperty() {
        return hasAnOverlayWidget;
    }

    /**
     * Visits the whole node tree first and this desktop last.
     */
    @Override
    public void accept(ConfigVisitor visitor) {
        root.accept(visitor);
        visitor.visit(this);
    }

    public void setDesktopType(DesktopType desktopType) {
        this.desktopType = desktopType;
    }

    public DesktopType getDesktopType() {
        return desktopType;
    }

    /**
     * Returns the accessible to user flag. This flag reflects whether or not the desktop is accessible for user interaction - for
     * example when locked or within a tool tab.
     *
     * @return whether the desktop is accessible to the user or not
     */
    public boolean isAccessibleToUser() {
        return accessibleToUser;
    }

    /**
     * Sets the accessible to user flag. This flag reflects whether or not the desktop is accessible for user interaction - for example
     * when locked or within a tool tab.
     *
     * @param accessibleToUser whether the desktop is accessible to the user or not
     */
    public void setAccessibleToUser(boolean accessibleToUser) {
        this.accessibleToUser = accessibleToUser;
    }

    /**
     * Desktop-level flag read from config in initWithRoot; it is separate from the active flag of
     * widget nodes.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Each lifecycle callback is forwarded to the root splitter, which needs initWithRoot to have
     * run.
     */
    @Override
    public void viewWillShow() {
        root.viewWillShow();
    }

    @Override
    public void viewDidShow() {
        root.viewDidShow();
    }

    @Override
    public void viewWillHide() {
        root.viewWillHide();
    }

    @Override
    public void viewDidHide() {
        root.viewDidHide();
        // Hiding the desktop also closes any open workspace search window.
        hideDesktopSearch();
    }

    public void destroy() {
        // Destroys every widget in the tree. Popup-only nodes are not enumerated, so their widgets
        // are not destroyed here. Children are not removed from the pane.
        List<DesktopWidgetNode> desktopWidgetNodes = enumerateWidgetNodes();
        for (DesktopWidgetNode desktopWidgetNode : desktopWidgetNodes) {
            // a node may show no widget
            if (desktopWidgetNode.getWidget() != null) {
                desktopWidgetNode.getWidget().destroy();
            }
        }
        desktopName.unbind();
        // After unregistering, popup events are no longer delivered to this desktop.
        eventBus.unregister(this);
    }

    /**
     * Builds one parallel animation that resizes the widget by margins and fades the overlay pane.
     * The duration is in milliseconds, since Duration(double) takes milliseconds.
     */
    private Transition buildMinMaxTransition(double duration, Node widgetNode, Insets startInsets, Insets endInsets,
                                             Node overlayPane, double fadeFrom, double fadeTo) {
        ResizeByMarginTransition resizeByMarginTransition = new ResizeByMarginTransition(widgetNode, startInsets,
                endInsets, new Duration(duration));
        FadeTransition overlayPaneTransition = new FadeTransition(new Duration(duration), overlayPane);
        overlayPaneTransition.setFromValue(fadeFrom);
        overlayPaneTransition.setToValue(fadeTo);
        return new ParallelTransition(resizeByMarginTransition, overlayPaneTransition);
    }

    /**
     * Converts bounds in this pane's coordinates into margins from each edge, using the pane's
     * current size. In a 1000 by 600 desktop, bounds from (100, 50) to (400, 250) give top 50,
     * right 600, bottom 350 and left 100.
     */
    private Insets asInsets(Bounds startingBounds) {
        return new Insets(startingBounds.getMinY(),
                getWidth() - startingBounds.getMaxX(),
                getHeight() - startingBounds.getMaxY(),
                startingBounds.getMinX());
    }

    private BoundingBox getPopupStartBounds(Point2D startingPointScene, Rectangle minBounds) {
        // Each dimension is capped at the desktop size minus that dimension. A 300-wide start in a
        // 1000-wide desktop stays 300, while in a 500-wide desktop it becomes min(300, 200) = 200.
        final double startWidth = minBounds != null ? minBounds.getWidth() : DEFAULT_START_WIDTH;
        final double startHeight = minBounds != null ? minBounds.getHeight() : DEFAULT_START_HEIGHT;
        // Without a starting point, the rectangle is centred on the desktop using the uncapped
        // start size.
        if (startingPointScene == null) {
            double middleX = getWidth() / 2;
            double middleY = getHeight() / 2;
            return new BoundingBox(middleX - startWidth/2, middleY - startHeight/2,
                    Math.min(startWidth, getWidth() - startWidth),
                    Math.min(startHeight, getHeight() - startHeight));
        }

        Point2D localStart = sceneToLocal(startingPointScene);

        double width = Math.min(startWidth, getWidth() - startWidth);
        double height = Math.min(startHeight, getHeight() - startHeight);

        // The rectangle is centred on the point unless that would put its left edge below 50, in
        // which case the edge starts at the point. It is then pulled back inside the right edge.
        // In a 1000 by 600 desktop with a 300 by 200 start, a point at (950, 30) first gives x =
        // 800, and 800 + 300 exceeds 1000, so x becomes 700.
        double x = localStart.getX() - width / 2;
        if (x < 50) x = localStart.getX();
        if (x + width > getWidth()) x = getWidth() - width;

        // Same rule vertically: for the point at (950, 30), y = 30 - 100 = -70 is below 50, so y
        // becomes 30. Since 30 + 200 fits within 600, it stays 30.
        double y = localStart.getY() - height / 2;
        if (y < 50) y = localStart.getY();
        if (y + height > getHeight()) y = getHeight() - height;

        return new BoundingBox(x, y, width, height);
    }

    /**
     * Snapshot taken when an overlay opens. It holds the overlay node, the node to reactivate
     * afterwards, and the starting bounds that restoreLayout animates back to.
     */
    private class OverlayWidgetInfo {
        private final DesktopWidgetNode overlayWidget;
        private final Bounds boundsForRestore;
        private final DesktopWidgetNode activeWidgetBeforeOverlay;

        /**
         * The parameter order (overlay, previously active, bounds) differs from the field order,
         * and showAsOverlay passes its arguments in this parameter order.
         */
        private OverlayWidgetInfo(DesktopWidgetNode overlayWidget, DesktopWidgetNode activeWidgetBeforeOverlay,
                          Bounds boundsForRestore) {
            this.overlayWidget = overlayWidget;
            this.activeWidgetBeforeOverlay = activeWidgetBeforeOverlay;
            this.boundsForRestore = boundsForRestore;
        }

        private DesktopWidgetNode getOverlayWidget() {
            return overlayWidget;
        }

        private DesktopWidgetNode getActiveWidgetBeforeOverlay() {
            return activeWidgetBeforeOverlay;
        }

        private Bounds getBoundsForRestore() {
            return boundsForRestore;
        }
    }
}
