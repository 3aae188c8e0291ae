/*
 * Wraps one widget in a desktop pane: a fixed-height header holds the title labels,
 * widget-supplied titles and buttons, a progress bar and the window controls, above a container
 * that holds either the widget's node or a "Loading..." placeholder. setWidget tears down any
 * previous widget through destroyCurrentWidget, rebinds the header to the new widget, optionally
 * adds a header search field, calls init and adds the widget to the scene only when asked to show
 * it. The show/hide lifecycle calls bracket adding and removing the widget node. A search overlay
 * is stacked over the pane by showSearch and removed by hideSearch. Maximise and restore go
 * through a reattach handle from the parent, and a non-null handle is what marks this node as
 * maximised.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.base.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class DesktopWidgetNode extends DesktopNode implements WidgetProgress {
	private static final Logger logger = Logger.getLogger(DesktopWidgetNode.class.getName());
	private Widget widget;
	private boolean active;
	private final WidgetContext context;
	private final StackPane node = new StackPane();
	private final StackPane widgetContainer = new StackPane();
	private final Label titleLabel;
	private final Label subTitleLabel;
	private final StackPane additionalTitles;
	private final HBox additionalButtons;
	private final BorderPane header;
	private final Button contextMenuButton;
	private final Button closeButton;
	private final Button horizontalSplitButton;
	private final Button verticalSplitButton;
	private final Button maximiseButton;
	private final Button addWidgetButton;
	private final ProgressBar progressIndicator;
	private final HBox rightControls;
	/**
	 * Count of showProgress calls not yet matched by hideProgress; the bar stays visible while it
	 * is above zero, and setWidget resets it to zero.
	 */
	private int progressCounter = 0;
	/**
	 * Non-null only while the search overlay is on screen; showSearch and hideSearch use it as the
	 * open/closed flag.
	 */
	private StackPane searchWindow;
	/**
	 * Rebuilt for each widget in setWidget; the settings button shows it below itself.
	 */
	private ContextMenu contextMenu;
	private final EventHandler<KeyEvent> searchTextBoxEscapeHandler;
	private final ChangeListener<String> searchSyncListener;

	private final ChangeListener<Boolean> searchFocusListener;
	private final ChangeListener<Boolean> showHeaderSearchListener;
	private final ChangeListener<Boolean> topSearchFieldFocusListener;
	private TextField searchTextField;

	/**
	 * Set by maximise and cleared only when the restore animation finishes; isMaximised just tests
	 * it for null.
	 */
	private DesktopSplitterNode.ReAttachHandle reAttachHandle;
	/**
	 * Created in setWidget only when the widget has both search and header search.
	 */
	private TextField topSearchField;
	/**
	 * Shown in widgetContainer whenever no widget node is in the scene.
	 */
	private Label placeholder = new Label("Loading...");
	
	public DesktopWidgetNode(WidgetContext context){
		this.context = context;
		BorderPane widgetPane = new BorderPane();
		widgetPane.getStyleClass().add("component");
		// Fixed 60x16 indeterminate bar, hidden until showProgress makes it visible.
		progressIndicator = new ProgressBar(ProgressIndicator.INDETERMINATE_PROGRESS);
		progressIndicator.getStyleClass().add("widgetProgressBar");
		progressIndicator.setVisible(false);
		progressIndicator.setMaxHeight(16);
		progressIndicator.setPrefHeight(16);
		progressIndicator.setMinHeight(16);
		progressIndicator.setMaxWidth(60);
		progressIndicator.setPrefWidth(60);
		progressIndicator.setMinWidth(60);
		contextMenuButton = makeButton(ComponentIcons.makeSettingsIcon(), null);
		contextMenuButton.setOnAction(event -> {contextMenu.show(contextMenuButton, Side.BOTTOM, 0, 0);});
		closeButton = makeButton(ComponentIcons.makeCloseIcon(), "remove window");
		closeButton.setOnAction(event -> { remove(); });
		horizontalSplitButton = makeButton(ComponentIcons.makeHorizontalIcon(), "split window horizontally");
		horizontalSplitButton.setOnAction(event -> { split(DesktopNode.SplitDirection.HORIZONTAL); });
		verticalSplitButton = makeButton(ComponentIcons.makeVerticalIcon(), "split window vertically");
		verticalSplitButton.setOnAction(event -> { split(DesktopNode.SplitDirection.VERTICAL); });
		maximiseButton = makeButton(ComponentIcons.makeMaximiseIcon(), "maximise");
		maximiseButton.setOnAction(event -> { maximise(); });
		addWidgetButton = makeButton(ComponentIcons.makePlusIcon(), "add/replace widgets");
		addWidgetButton.setOnAction(event -> popUpWidgetExplorer());
		additionalButtons = new HBox();
		additionalButtons.setSpacing(2);
		additionalButtons.setAlignment(Pos.CENTER);
		titleLabel = new Label();
		titleLabel.setMinWidth(Region.USE_PREF_SIZE);
		subTitleLabel = new Label();
		additionalTitles = new StackPane();
		rightControls = new HBox();
		// Child order matters: setWidget inserts the header search field at index 1, just after
		// the progress bar, and setMaximiseVisible inserts before the last child, the close
		// button.
		rightControls.getChildren().addAll(progressIndicator, additionalButtons, addWidgetButton, horizontalSplitButton, verticalSplitButton, closeButton);
		rightControls.setSpacing(2);
		rightControls.setPadding(new Insets(0, 3, 0, 0));
		rightControls.setAlignment(Pos.CENTER);
		HBox leftControls = new HBox();
		leftControls.getChildren().addAll(contextMenuButton, titleLabel, subTitleLabel, additionalTitles);
		leftControls.setSpacing(4);
		leftControls.setAlignment(Pos.CENTER);
		leftControls.setPadding(new Insets(0, 0, 0, 3));
		header = new BorderPane();
		header.getStyleClass().add("componentHeader");
		header.setLeft(leftControls);
		header.setRight(rightControls);
		header.setMinWidth(0);
		header.setPrefHeight(24);
		header.setMaxHeight(24);
		header.setMinHeight(24);
		widgetPane.setTop(header);
		widgetPane.setCenter(widgetContainer);
		node.getChildren().add(widgetPane);
		// A filter rather than a handler, so a press anywhere in the pane, even inside the widget,
		// makes this node active before the target handles it.
		node.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				requestActive();
			}
		});
		searchTextBoxEscapeHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					hideSearch();
				}
			}
		};
		// Copies the widget's header display text into the header field, then selects it on a
		// later pulse so the next keystroke replaces it.
		searchSyncListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(topSearchField != null) {
					topSearchField.setDisable(true);
					topSearchField.setText(newValue);
					topSearchField.setDisable(false);
					Platform.runLater(() -> topSearchField.selectAll());
				}
			}
		};

		// clears the search window when it loses focus
		searchFocusListener = new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
				if(!newValue) { hideSearch(); }
			}
		};
		// On each change of the context's showHeaderSearch flag the header field is cleared and
		// then shown or hidden to match.
		showHeaderSearchListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
				if(topSearchField != null) {
					topSearchField.setDisable(true);
					topSearchField.setText(null);
					topSearchField.setDisable(false);
					topSearchField.setVisible(newValue);
				}
			}
		};
		// Selection is deferred with runLater so it runs after the focus change has been
		// processed.
		topSearchFieldFocusListener = (obs, wasFocused, isNowFocused) -> {
			if (isNowFocused) {
				Platform.runLater(() -> topSearchField.selectAll());
			}
		};
		widgetContainer.getChildren().add(placeholder);
	}
	public WidgetContext getContext() {
		return context;
	}
	/**
	 * Requires the node to be on a desktop already, otherwise checkState throws
	 * IllegalStateException. The search overlay and old widget are torn down first, so their
	 * cleanup runs against the old widget and the old header field. With show false the
	 * placeholder stays until this node's viewWillShow and viewDidShow are called.
	 */
	public void setWidget(Widget widget, boolean show){
		Preconditions.checkState(getDesktop() != null);
		hideSearch();
		destroyCurrentWidget();
		this.widget = widget;
		// Progress shown for the previous widget is discarded.
		progressIndicator.setVisible(false);
		progressCounter = 0;
		this.widget.setProgressDelegate(this);
		subTitleLabel.textProperty().bind(widget.getSubTitleProperty());
		titleLabel.textProperty().bind(widget.getTitleProperty());
		if(widget.getAdditionalTitleNode() != null) {
			additionalTitles.getChildren().setAll(widget.getAdditionalTitleNode());
		}else {
			additionalTitles.getChildren().clear();
		}
		if(widget.getAdditionalButtons() != null){
			additionalButtons.getChildren().setAll(widget.getAdditionalButtons());
		} else {
			additionalButtons.getChildren().clear();
		}
		addWidgetButton.setDisable(!widget.canChange());
		closeButton.setDisable(!widget.canClose());
		horizontalSplitButton.setDisable(!widget.canSplit());
		verticalSplitButton.setDisable(!widget.canSplit());
		// A fresh menu for each widget; when configureContextMenu returns false the settings
		// button is disabled and carries no menu.
		contextMenu = new ContextMenu();
		if (widget.configureContextMenu(contextMenu)) {
			contextMenuButton.setDisable(false);
			contextMenuButton.setContextMenu(contextMenu);
		} else {
			contextMenuButton.setDisable(true);
			contextMenuButton.setContextMenu(null);
		}
		// if topSearchField exists from a previous widget, remove it
		if(topSearchField != null) {
			rightControls.getChildren().remove(topSearchField);
			topSearchField.focusedProperty().removeListener(topSearchFieldFocusListener);
		}
		// The header field is registered with the widget before init, so it exists when the widget
		// initialises.
		if(widget.hasSearch() && widget.hasHeaderSearch()){
			topSearchField = new TextField();
			topSearchField.focusedProperty().addListener(topSearchFieldFocusListener);
			topSearchField.setPrefHeight(Region.USE_COMPUTED_SIZE);
			topSearchField.setMaxHeight(20);
			topSearchField.setMinHeight(20);
			topSearchField.setMaxWidth(80);
			topSearchField.setMinWidth(80);
			topSearchField.setPrefWidth(Region.USE_COMPUTED_SIZE);
			rightControls.getChildren().add(1, topSearchField);
			widget.addContextSearch(topSearchField, widget.headerSearchCallback(topSearchField));
		}
		// Listeners on the header display text and on the context's showHeaderSearch flag are
		// added after init and removed again in destroyCurrentWidget.
		widget.init(context);
		if( widget.hasSearch() && widget.hasHeaderSearch() ) {
			if( widget.headerSearchDisplayText() != null){
				widget.headerSearchDisplayText().addListener(searchSyncListener);
			}
			context.showHeaderSearchProperty().addListener(showHeaderSearchListener);
		}
		if(show){
			widget.viewWillShow();
			addWidgetToScene();
			widget.viewDidShow();
		}
	}
	/**
	 * Teardown mirrors setup: hide callbacks around removing the node, then destroy, progress
	 * delegate, search cleanup, child tables and listeners. An exception is logged as a warning
	 * and the steps after it are skipped; the widget field itself is left set.
	 */
	private void destroyCurrentWidget(){
		if(widget == null){
			return;
		}

		try {
			widget.viewWillHide();
			removeWidgetFromScene();
			widget.viewDidHide();
			widget.destroy();
			widget.setProgressDelegate(null);
			if (topSearchField != null) {
				widget.contextSearchCleanup(topSearchField);
			}

			TableViewUtil.destroyChildTables(widget.getNode());
			
			if (widget.headerSearchDisplayText() != null){
				widget.headerSearchDisplayText().removeListener(searchSyncListener);
			}
			context.showHeaderSearchProperty().removeListener(showHeaderSearchListener);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, String.format("Failed to destroyCurrentWidget. widget = %s", widget), e);
		}
	}
	/**
	 * While maximised the close button only restores the layout, and a second remove closes the
	 * node. Otherwise the widget is destroyed, the header unbound and cleared, the desktop told
	 * before the node leaves its parent.
	 */
	public void remove(){
		if(isMaximised()){
			restoreLayout();
		} else {
			destroyCurrentWidget();
			titleLabel.textProperty().unbind();
			subTitleLabel.textProperty().unbind();
			additionalTitles.getChildren().clear();
			additionalButtons.getChildren().clear();
			getDesktop().beforeCloseWidget(this);
			if(getParentNode() != null){
				getParentNode().removeDesktopNode(this);
			}
		}
	}
	@Override
	public boolean containsWidget(Widget widget) {
		// Identity comparison, not equals.
		if(this.widget == widget){
			return true;
		}
		return false;
	}
	public Widget getWidget(){
		return this.widget;
	}
	@Override
	public Node getNode() {
		return node;
	}
	/**
	 * Splitting is done by the parent; a node with no parent ignores the request.
	 */
	public void split(SplitDirection direction){
		if(getParentNode() != null){
			getParentNode().splitChildNode(this, direction);
		}
	}
	@Override
	public void accept(ConfigVisitor visitor) {
		visitor.visit(this);
	}
	/**
	 * An exception from the widget is logged rather than thrown, so saving carries on past it.
	 */
	@Override
	public void prepareForSave() {
		if (null != widget) {
			try {
				widget.widgetContextWillSave();
			} catch (Exception e) {
				logger.log(Level.WARNING, "widgetContextWillSave failed for widget " + widget.getWidgetType(), e);
			}
		}
	}
	public void requestActive() {
		getDesktop().requestActive(this);
	}
	/**
	 * The style class is added only on the inactive-to-active change, so repeated calls add no
	 * duplicates; becoming inactive also closes the search overlay.
	 */
	public void setActive(boolean active){
		if(active){
			if(!this.active) header.getStyleClass().add("componentHeaderActive");
			this.active = true;
		} else {
			header.getStyleClass().remove("componentHeaderActive");
			hideSearch();
			this.active = false;
		}
	}
	/**
	 * Opens only when the widget has search and no overlay is open; needs a widget to be set.
	 * Handlers left on an earlier field are detached first. Escape, loss of focus or the widget's
	 * own callback close the overlay through hideSearch.
	 */
	public void showSearch() {
		if(widget.hasSearch() && searchWindow == null) {
			if (searchTextField != null) {
				searchTextField.removeEventHandler(KeyEvent.KEY_RELEASED, searchTextBoxEscapeHandler);
				searchTextField.focusedProperty().removeListener(searchFocusListener);
			}

			searchTextField = new TextField();
			searchWindow = Desktop.createSearchWindowLayout(searchTextField, widget.getSearchLabel(), "searchWindow");

			widget.addContextSearch(searchTextField, this::hideSearch);
			searchTextField.addEventHandler(KeyEvent.KEY_RELEASED, searchTextBoxEscapeHandler);
			searchTextField.focusedProperty().addListener(searchFocusListener);
			node.getChildren().add(searchWindow);
			searchTextField.requestFocus();
		}
	}
	/**
	 * Does nothing when the overlay is closed.
	 */
	public void hideSearch() {
		if(searchWindow != null){
			node.getChildren().remove(searchWindow);
			searchWindow = null;
			if (searchTextField != null && searchTextBoxEscapeHandler != null){
				searchTextField.removeEventHandler(KeyEvent.KEY_RELEASED, searchTextBoxEscapeHandler);

			}
			widget.contextSearchCleanup(searchTextField);
		}
	}
	public boolean isActive() {
		return active;
	}
	/**
	 * Fixed 18x18 buttons; not focus traversable, so clicking one leaves keyboard focus where it
	 * was. No tooltip is set when the text is null.
	 */
	private static Button makeButton(Node graphic, String toolTipText){
		Button button = new Button();
		button.setMinWidth(Region.USE_PREF_SIZE);
		button.setMinHeight(Region.USE_PREF_SIZE);
		button.setMaxWidth(Region.USE_PREF_SIZE);
		button.setMaxHeight(Region.USE_PREF_SIZE);
		button.setPrefHeight(18);
		button.setPrefWidth(18);
		button.setFocusTraversable(false);
		button.getStyleClass().add("windowButton");
		button.setGraphic(graphic);
		if(toolTipText != null){
			button.setTooltip(new Tooltip(toolTipText));
		}
		return button;
	}
	/**
	 * Calls nest: two shows and one hide leave the bar visible, and the second hide hides it.
	 */
	@Override
	public void showProgress() {
		progressCounter++;
		if(progressCounter > 0){
			progressIndicator.setVisible(true);
		}
	}
	@Override
	public void hideProgress() {
		// Extra hides clamp the counter at zero, so a later show makes the bar visible again at
		// once.
		progressCounter--;
		if(progressCounter <= 0){
			progressIndicator.setVisible(false);
			progressCounter = 0;
		}
	}
    @Override
    public void setProgressDelegate(WidgetProgress widgetProgress) { // no-op
    }
	/**
	 * In overlay mode split and maximise are disabled; leaving overlay mode enables all three.
	 */
	public void setHeaderInOverlayMode(boolean inOverlayMode) {
		if(inOverlayMode) {
			horizontalSplitButton.setDisable(true);
			verticalSplitButton.setDisable(true);
			maximiseButton.setDisable(true);
		} else {
			horizontalSplitButton.setDisable(false);
			verticalSplitButton.setDisable(false);
			maximiseButton.setDisable(false);
		}
	}
	private boolean isMaximised(){
		if(reAttachHandle != null){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The parent detaches this node and returns a handle whose bounds give the desktop the
	 * starting rectangle for maximising.
	 */
	private void maximise(){
		reAttachHandle = getParentNode().detach(this);
		getDesktop().maximise(this, reAttachHandle.getBoundsInDesktop());
	}
	private void popUpWidgetExplorer(){
		if(widget != null) {
			widget.getTradeMaxWindow().showWidgetExplorer();
		}
	}
	/**
	 * The desktop animates back to the bounds the parent reports for the handle; only when that
	 * finishes is the node reattached, the handle cleared and the node made active.
	 */
	private void restoreLayout(){
		Bounds layoutBoundsForRestore = getParentNode().getLayoutBoundsForRestore(reAttachHandle);
		getDesktop().restoreLayout(this, layoutBoundsForRestore, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				getParentNode().reAttach(reAttachHandle);
				reAttachHandle = null;
				getDesktop().requestActive(DesktopWidgetNode.this);
			}
		});
	}
	/**
	 * Idempotent: the button is added at most once, just before the close button.
	 */
	public void setMaximiseVisible(boolean visible) {
		if(visible) {
			if (!rightControls.getChildren().contains(maximiseButton)){
				// insert maximise button as the second last child of rightControls
				rightControls.getChildren().add(rightControls.getChildren().size() - 1, maximiseButton);
			}
			else {
				return; //already contains the button ; do nothing
			}
		}
		else {
			rightControls.getChildren().remove(maximiseButton);
		}
	}
	
	@Override
	public void viewWillShow() {
		widget.viewWillShow();
	}
	/**
	 * The widget node is put in the scene before the widget is told it is shown.
	 */
	@Override
	public void viewDidShow() {
		addWidgetToScene();
		widget.viewDidShow();
	}
	@Override
	public void viewWillHide() {
		widget.viewWillHide();
	}
	@Override
	public void viewDidHide() {
		removeWidgetFromScene();
		widget.viewDidHide();
	}
	/**
	 * Any placeholder or earlier content is cleared first; the widget's node is added after the
	 * empty groups, so it is the topmost child of the stack.
	 */
	private void addWidgetToScene(){
		widgetContainer.getChildren().clear();
		for(int i = 0; i < 20; i++) {
			// Unmanaged, so the layout pass does not move the new groups into place: a move
			// during the pass marks the container for layout again where its parent no longer
			// looks, and the widget's later layout requests stop there.
			Group group = new Group();
			group.setManaged(false);
			widgetContainer.getChildren().add(group);
		}
		widgetContainer.getChildren().add(widget.getNode());
	}
	/**
	 * Puts the placeholder back in place of the widget's node.
	 */
	private void removeWidgetFromScene(){
		widgetContainer.getChildren().clear();
		widgetContainer.getChildren().add(placeholder);
	}

}
