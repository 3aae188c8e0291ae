/*
 * Drives the widget explorer dialog: it sorts and wraps the supplied widget items once when built,
 * then answers the view's category clicks and search input by filtering that list and handing the
 * result to WidgetExplorerView.showItem. start shows the parent window's overlay, builds the menu,
 * hooks up the search listener and the widget shortcuts, and onStop undoes each of these before
 * the base class stops.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class WidgetExplorerViewPresenter extends AbstractDialogFXPresenter<WidgetExplorerView> {

    private final WidgetItems widgetItems;
    private final List<WidgetViewItem> widgetItemViewList;
    private final String iconImgDir = "/icons/widgeticons/";
    private final TradeMaxWindow tradeMaxWindow;

    @Inject
    public WidgetExplorerViewPresenter(WidgetExplorerView view,
                                       SceneFactory sceneFactory,
                                       @Assisted WidgetItems widgetItems,
                                       @Assisted TradeMaxWindow parent) {

        super(view, sceneFactory);

        this.tradeMaxWindow = parent;
        this.widgetItems = widgetItems;
        // Highest rank first, ties by name: ranks 5 "B", 5 "A" and 0 "C" give the order A, B, C,
        // which every filtered list keeps.
        List<WidgetItem> widgetItemList = widgetItems.getWidgetItemList().stream()
                .sorted(Comparator.comparing(WidgetItem::getRankScore, Comparator.reverseOrder()).thenComparing(WidgetItem::getWidgetName))
                .collect(Collectors.toList());

        // Items whose view node comes back null are dropped, so they never appear in any category
        // or search result.
        this.widgetItemViewList = widgetItemList.stream().map( widgetItem -> new WidgetListViewItem(widgetItem, iconImgDir))
                                               .filter( widgetListViewItem -> widgetListViewItem.getViewItem() != null )
                                               .collect(Collectors.toList());
    }

    @Override
    public void start(Node parent){
        tradeMaxWindow.showOverlayPane();
        // The overlay goes up before the dialog starts; the menu and listener are then set up, so
        // the first category's list is already shown when typing begins.
        super.start(parent);
        getView().initMenuItems();
        getView().addListenerToSearchField();
        tradeMaxWindow.addWidgetShortCuts(getDialogStage().getScene());
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
    }
    public void showItemsByCategory(WidgetCategory widgetCategory) {
        List<WidgetViewItem> currentItemList;
        // The top category is not assigned to items; it collects every item with a rank above
        // zero, whatever its own category.
        if(widgetCategory ==  WidgetCategory.TOP_WIDGETS){
            currentItemList = widgetItemViewList.stream().filter( widgetViewItem -> widgetViewItem.getRankScore() > 0 ).collect(Collectors.toList());
        }
        else {
            currentItemList = widgetItemViewList.stream().filter( widgetItem -> widgetItem.getWidgetCategory() == widgetCategory ).collect(Collectors.toList());
        }
        getView().showItem(currentItemList);
    }

    public  void showItemsBySearch(String inputText) {

        List<WidgetViewItem> currentItemList;
        // The input is only non-blank here, because the view's listener handles blank text by
        // reselecting the first category.
        currentItemList = widgetItemViewList.stream().filter( widgetItem -> findMatch(widgetItem.getWidgetInfo(), inputText)).collect(Collectors.toList());
        getView().showItem(currentItemList);
    }

    /**
     * Matches when the whole input appears in the item text and some word of that text starts with
     * the input's first word, both lowercased. For "Market Order Book", "order bo" matches through
     * the word "order", while "ook" is contained but starts no word and fails.
     */
    private boolean findMatch(String searchFieldText, String inputText) {
        inputText = inputText.toLowerCase();
        String[] tokenizedInputText = inputText.split("\\s+");
        searchFieldText = searchFieldText.toLowerCase();
        String[] tokenizedText = searchFieldText.split("\\s+");
        if(searchFieldText.contains(inputText)) {
            for(String text : tokenizedText) {
                if(!Strings.isNullOrEmpty(text) && text.startsWith(tokenizedInputText[0])) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<WidgetCategory> getWidgetCategoryList() {
        return widgetItems.widgetCategoryList();
    }

    @Override
    public void onStop() {
        // Reverses each step of start, removing the listener before the containers are cleared.
        tradeMaxWindow.removeOverlayPane();
        getView().removeListenerToSearchField();
        getView().clearMenuItems();
        tradeMaxWindow.removeWidgetShortCuts(getDialogStage().getScene());
        super.onStop();
    }

    public void stop() {
        dismiss();
    }

    protected boolean isPseudoSingleton() {
        return true;
    }
}
