/*
 * Gives Widget implementations their default behaviour and shared state: title and subtitle
 * properties, the widget context, the displayed node, a progress delegate and the host's context
 * menu. Subclasses register their node with initWidget, normally in the constructor, before the
 * host calls init. init stores the context, warns if no node was registered, and then runs the
 * onInit hook. Progress calls go to the delegate when one is set, and addContextSearch gives a
 * plain text field an Enter-key search that feeds updateContextWithSearch.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.TradeMaxWindow;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.Rectangle;

public abstract class AbstractWidget implements Widget {
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Starts as "Widget", but the constructor replaces it with the widget type's title.
     */
    private final StringProperty titleProperty = new SimpleStringProperty("Widget");
    private final StringProperty subTitleProperty = new SimpleStringProperty();
    private final WidgetType widgetType;
    private WidgetContext context;
    /**
     * Read only by init, to warn when a subclass never registered its node.
     */
    private boolean initWidgetCalled = false;
    /**
     * While null, showProgress and hideProgress do nothing.
     */
    private WidgetProgress widgetProgressDelegate;
    /**
     * Set only by configureContextMenu; an override that skips super leaves getContextMenu
     * returning null.
     */
    private ContextMenu widgetContextMenu;
    private Node widgetNode;

    protected AbstractWidget(WidgetType widgetType) {
        this.widgetType = widgetType;
        titleProperty.set(widgetType.getWidgetTitle());
    }

    protected final void initWidget(Node node) {
        initWidgetCalled = true;
        widgetNode = node;
    }

    protected void setTitle(String title) {
        titleProperty.set(title);
    }

    protected void setSubTitle(String subTitle) {
        subTitleProperty.set(subTitle);
    }

    @Override
    public final StringProperty getSubTitleProperty() {
        return subTitleProperty;
    }

    @Override
    public Node getAdditionalTitleNode() {
        return null;
    }

    @Override
    public List<Node> getAdditionalButtons() {
        return null;
    }

    @Override
    public StringProperty getTitleProperty() {
        return titleProperty;
    }

    @Override
    public WidgetType getWidgetType() {
        return widgetType;
    }

    @Override
    public void destroy() {
        // Only drops the progress delegate, so later progress calls become no-ops.
        widgetProgressDelegate = null;
    }

    @Override
    public boolean hasSearch() {
        return true;
    }

    @Override
    public boolean hasHeaderSearch() {
        return true;
    }

    @Override
    public SearchCompleteCallback headerSearchCallback(TextField searchField) {
        // The default callback does nothing when the header search completes.
        return () -> {

        };
    }

    /**
     * Optional - Subclass must override this to display text in context search's search combo
     * box.
     * 
     * this function has no effect if hasHeaderSearch false or widget does not customise headerSearchCallback
     * 
     * @return binding for the display text or null if not required
     */
    @Override
    public StringExpression headerSearchDisplayText() {
        return null;
    }

    @Override
    public boolean isF4Supported() {
        return true;
    }

    @Override
    public boolean configureContextMenu(ContextMenu widgetContextMenu) {
        this.widgetContextMenu = widgetContextMenu;
        return false;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean canSplit() {
        return true;
    }

    @Override
    public boolean canChange() {
        return true;
    }

    @Override
    public void viewWillShow() {
    }

    @Override
    public void viewDidShow() {
    }

    @Override
    public void viewWillHide() {
    }

    @Override
    public void viewDidHide() {
    }

    @Override
    public boolean hasMinimumDimensionsForTransition() {
        return false;
    }

    @Override
    public Rectangle getMinimumDimensionsForTransition() {
        return null;
    }

    @Override
    public void widgetContextWillSave() {
    }

    @Override
    public void addContextSearch(final TextField textField, final SearchCompleteCallback searchCompleteCallback) {
        textField.addEventHandler(KeyEvent.KEY_TYPED, (e) -> {
            // KEY_TYPED reports Enter as "\r". Empty text skips the context update but still
            // completes the search, and consuming the event keeps other handlers from acting on
            // that Enter.
            if (e.getCharacter().equals("\r")) {
                if (textField.getText().length() > 0) {
                    updateContextWithSearch(getContext(), textField.getText());
                }
                searchCompleteCallback.searchComplete();
                e.consume();
            }
        });
    }

    /**
     * Do nothing, subclass should override this method.
     *
     * @param context
     * @param searchText
     */
    @Override
    public void updateContextWithSearch(WidgetContext context, String searchText) {
    }

    @Override
    public void contextSearchCleanup(TextField textField) {
    }

    @Override
    public final void init(WidgetContext context) {
        this.context = context;
        // A missing initWidget only logs a warning; init still stores the context and runs onInit.
        if (!initWidgetCalled) {
            logger.warning(String.format("initWidget() not called for widget %s", this.getClass().getSimpleName()));
        }
        // Runs after the context is stored, so onInit overrides can call getContext.
        onInit(context);
    }

    protected void onInit(WidgetContext context) {
    }

    protected WidgetContext getContext() {
        return context;
    }

    protected ContextMenu getContextMenu() {
        return widgetContextMenu;
    }

    @Override
    public Node getNode() {
        return widgetNode;
    }

    @Override
    public void setProgressDelegate(WidgetProgress widgetProgress) {
        widgetProgressDelegate = widgetProgress;
    }

    @Override
    public void showProgress() {
        if (widgetProgressDelegate != null) {
            widgetProgressDelegate.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (widgetProgressDelegate != null) {
            widgetProgressDelegate.hideProgress();
        }
    }

    @Override
    public TradeMaxWindow getTradeMaxWindow() {
        // Walks up the scene graph to the nearest TradeMaxWindow ancestor and returns null when
        // the node is not inside one; the node itself must be non-null.
        Node parent = getNode().getParent();
        while (parent != null && !(parent instanceof TradeMaxWindow)) {
            parent = parent.getParent();
        }
        return (TradeMaxWindow) parent;
    }

    /**
     * Checks whether this widget is shown inside the given {@link TradeMaxWindow}.
     * 
     * @param tradeMaxWindow
     * @return true if the widget has a node and its window is the given one
     */
    protected boolean isSameTradeMaxWindow(TradeMaxWindow tradeMaxWindow) {
        // A null node gives false without walking the scene graph. A node outside any window
        // matches a null argument, since both sides are null.
        boolean isSame = false;
        if (getNode() != null) {
            if (tradeMaxWindow == getTradeMaxWindow()) {
                isSame = true;
            }
        }
        return isSame;
    }

    @Override
    public String getSearchLabel() {
        return "search";
    }
}
