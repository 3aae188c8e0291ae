/*
 * Builds the widget explorer dialog: a navigation column of category labels, a scrollable list of
 * widget entries and a search field. A category click or a change in the search text asks the
 * presenter to filter its items, and the presenter calls back into showItem to refill the list.
 * The selected category label is tracked in currentActiveNode and styled with "selectedItem". The
 * presenter's start calls initMenuItems and then addListenerToSearchField, and its onStop removes
 * the listener and clears both containers.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class WidgetExplorerView  extends AbstractFXView<WidgetExplorerViewPresenter> {

    @FXML
    BorderPane mainPanel;
    @FXML
    private VBox menuViewVBox;
    @FXML
    private ScrollPane scrollPane;

    @FXML
    private Button closeButton;
    @FXML
    private TextField searchWidget;

    /**
     * Navigation label currently styled as selected, or null while search results are shown or
     * before any selection.
     */
    private Node currentActiveNode;
    /**
     * First category and its label, used to restore the default view when the search text is
     * cleared.
     */
    private WidgetCategory firstWidgetCategory;
    private Node firstNode;

    /**
     * Shown alone in the list when a filter matches nothing; the 150 padding keeps it clear of the
     * list edges.
     */
    private final Label noResultLabel;

    /**
     * Holds the view nodes of the widgets currently listed and is the scroll pane's content.
     */
    private final VBox listViewContainer = new VBox();

    private final ChangeListener<String>  searchInputListener;

    public WidgetExplorerView() {
        // Binding fills the @FXML fields, so it must run before the lines below use scrollPane,
        // closeButton and menuViewVBox.
        initWidget(FXBinder.createAndBindUi(this));

        firstNode = null;
        scrollPane.setFitToWidth(true);
        scrollPane.vbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        closeButton.setGraphic(ComponentIcons.makeCloseIcon());
        closeButton.getStyleClass().add("closeButton");

        // Min and max both follow the preferred size, which pins the button to the 18 by 18 set
        // below.
        closeButton.setMinWidth(Region.USE_PREF_SIZE);
        closeButton.setMinHeight(Region.USE_PREF_SIZE);
        closeButton.setMaxWidth(Region.USE_PREF_SIZE);
        closeButton.setMaxHeight(Region.USE_PREF_SIZE);

        closeButton.setPrefHeight(18.0);
        closeButton.setPrefWidth(18.0);
        closeButton.setFocusTraversable(false);

        listViewContainer.getStyleClass().add("widgetExplorerListView");
        scrollPane.setContent(listViewContainer);

        menuViewVBox.getStyleClass().add("navBar");

        noResultLabel = new Label("No Result");
        noResultLabel.setPadding(new Insets(150));

        // Null text, as set by showAsActive, is ignored. Blank text brings back the first
        // category. Any other text drops the selection so that a later click on the same category
        // counts as a change and reloads it.
        searchInputListener = (observableValue, oldValue, newValue) ->  {
            if(newValue != null ) {
                if(newValue.trim().length() == 0) {
                    showAsActive(firstNode, firstWidgetCategory);
                }
                else {
                    if(currentActiveNode != null){
                        currentActiveNode.getStyleClass().remove("selectedItem");
                        currentActiveNode = null;
                    }
                    getPresenter().showItemsBySearch(newValue);
                }
            }
        };
    }


    /**
     * Adds one label per category in the presenter's order, selects the first (which also fills
     * the list), then adds position style classes: "onlyItem" for a single label, or "firstItem"
     * and "lastItem" for two or more; with no categories nothing is selected.
     */
    public void initMenuItems() {
        List<Node> menuItems = new ArrayList<>();
        for(WidgetCategory item : getPresenter().getWidgetCategoryList()) {
            menuItems.add(createMenuItem(item));
            if(firstWidgetCategory == null) {
                firstWidgetCategory = item;
            }
        }

        if(menuItems.size() > 0) {
            firstNode = menuItems.get(0);
            showAsActive(menuItems.get(0), firstWidgetCategory);
        }

        if(menuItems.size() == 1) {
            menuItems.get(0).getStyleClass().add("onlyItem");
        }

        if(menuItems.size() > 1) {
            menuItems.get(0).getStyleClass().add("firstItem");
            menuItems.get(menuItems.size()-1).getStyleClass().add("lastItem");
        }
    }

    public void clearMenuItems() {
        menuViewVBox.getChildren().clear();
        listViewContainer.getChildren().clear();
    }


    /**
     * A null or empty list shows the "No Result" label instead of entries.
     */
    public void showItem( List<WidgetViewItem> currentItemList ){
        listViewContainer.getChildren().clear();
        if(currentItemList == null || currentItemList.size() == 0 ) {
            listViewContainer.getChildren().add(noResultLabel);
        }
        else {
            currentItemList.forEach(viewItem -> listViewContainer.getChildren().add(viewItem.getViewItem()));
        }
    }

    private Node createMenuItem(WidgetCategory item) {
        Node node = createNavLabel(item);
        menuViewVBox.getChildren().add(node);
        return node ;
    }

    private Node createNavLabel(WidgetCategory item) {
        HBox wrapper = new HBox();
        wrapper.getStyleClass().add("navBarItem");
        Label label = new Label(item.getDisplayValue());
        label.getStyleClass().add("navBarLabel");
        wrapper.getChildren().addAll(label);
        // Each label carries its own category, so a click selects exactly that one.
        wrapper.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> showAsActive(wrapper, item));

        return wrapper;
    }

    /**
     * Clears the search text before any change of selection; setting null fires the search
     * listener with null, which it ignores. Clicking the label that is already selected does not
     * ask the presenter again.
     */
    private void showAsActive(Node node, WidgetCategory item) {

        searchWidget.setDisable(true);
        searchWidget.setText(null);
        searchWidget.setDisable(false);

        if( node != currentActiveNode ){
            if(currentActiveNode != null){
                currentActiveNode.getStyleClass().remove("selectedItem");
            }
            node.getStyleClass().add("selectedItem");
            currentActiveNode = node;
            getPresenter().showItemsByCategory(item);
        }
    }

    public void addListenerToSearchField() {
        // Removing first keeps the listener from being registered twice if this is called again.
        removeListenerToSearchField();
        searchWidget.textProperty().addListener(searchInputListener);
    }

    public void removeListenerToSearchField() {
        searchWidget.textProperty().removeListener(searchInputListener);
    }

    @FXML
    public void onClose(ActionEvent event) {
        getPresenter().stop();
    }
}
