/*
 * Keeps several TableView children scrolling together through one shared vertical ScrollBar that
 * the HBox appends as its last child. Each change to the children list detaches every listener
 * recorded for the previous tables, then, for each TableView child, installs a
 * SyncScrollingTableViewSkin if it has no skin, binds the table's own vertical bar value
 * bidirectionally to the shared bar, redirects its scroll events there and watches its items and
 * height. Those watches, and every layout pass, rerun applyTableHeights, which sizes the shared
 * bar's thumb from the largest item count. Adding the shared bar itself changes the children list,
 * so the listener runs again in a nested call.
 */
package au.com.bravitro.trademax.client.widget.depth;

import javafx.scene.control.skin.VirtualFlow;
import com.sun.javafx.scene.control.VirtualScrollBar;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;

/**
 * A view which sits over some Table Views and provides a single scroll bar for scrolling their contents
 */
public class SyncTableScrollingView extends HBox {

    /**
     * Range is 0 to 1; every tracked table's internal vertical bar value is bound to this bar's
     * value.
     */
    private final ScrollBar vscroller = new ScrollBar();
    /**
     * Holds the exact items lists that were listened to, so they can be detached even if a table
     * later gets a different items list.
     */
    private final List<ObservableList<?>> dataListeners = new ArrayList<>();
    private final List<TableView<?>> tableListeners = new ArrayList<>();
    private final ListChangeListener dataChanged = e -> applyTableHeights();
    /**
     * Scroll gestures over a table are refired at the shared bar and consumed, so the bar alone
     * moves all tables through the bindings.
     */
    private final EventHandler<ScrollEvent> scrollHandler = e -> {
        vscroller.fireEvent(e);
        e.consume();
    };
    private final ChangeListener<Number> heightChanged = (observableValue, oldValue, newValue) -> {
        applyTableHeights();
    };


    public SyncTableScrollingView() {

        vscroller.orientationProperty().set(Orientation.VERTICAL);
        vscroller.setMin(0);
        vscroller.setMax(1.0d);

        getChildren().addListener((ListChangeListener<Node>) observable -> {
            dataListeners.forEach(o -> {
                o.removeListener(dataChanged);
            });
            dataListeners.clear();

            tableListeners.forEach(tv -> {
                tv.removeEventFilter(ScrollEvent.ANY, scrollHandler);
                // Requires that the table's skin already provides a node matching this selector; a
                // null lookup would make the next line throw.
                VirtualScrollBar scrollBar = (VirtualScrollBar) tv.lookup(".scroll-bar:vertical");
                scrollBar.valueProperty().unbindBidirectional(vscroller.valueProperty());
                tv.heightProperty().removeListener(heightChanged);
            });
            tableListeners.clear();

            getChildren().stream().filter(o -> (o instanceof TableView)).forEach(o -> {
                TableView<?> tv = (TableView<?>) o;
                // A table that already has some other skin keeps it, and applyTableHeights then
                // skips it.
                if (tv.getSkin() == null) {
                    tv.setSkin(new SyncScrollingTableViewSkin<>(tv));
                }
                dataListeners.add(tv.getItems());
                tv.getItems().addListener(dataChanged);
                tableListeners.add(tv);
                tv.addEventFilter(ScrollEvent.ANY, scrollHandler);
                VirtualScrollBar scrollBar = (VirtualScrollBar) tv.lookup(".scroll-bar:vertical");
                scrollBar.valueProperty().bindBidirectional(vscroller.valueProperty());
                tv.heightProperty().addListener(heightChanged);
            });

            // This runs again after the shared bar is added, but the bar is present by then, so it
            // is added only once.
            if (!observable.getList().contains(vscroller)) {
                getChildren().add(vscroller);
            }

        });
    }


    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (getChildren().contains(vscroller)) {
            // Deferred until after this layout pass, because applyTableHeights reads flow and cell
            // heights that layout produces.
            Platform.runLater(() -> applyTableHeights());
        }
    }

    public void dispose() {
        // Clearing fires the children listener, which detaches every tracked table; that listener
        // then re-adds the shared bar as the only child.
        getChildren().clear();
    }

    private void applyTableHeights() {

        // Largest items size among TableView children, or 0 when there are none.
        int maxCount = getChildren().stream().filter(o -> (o instanceof TableView)).map(o -> ((TableView<?>) o).getItems().size()).reduce(0, Math::max);
        getChildren().stream().filter(o -> (o instanceof TableView)).forEach(o -> {
            TableView<?> tv = (TableView<?>) o;
            if (tv.getSkin() instanceof SyncScrollingTableViewSkin) {
                ((SyncScrollingTableViewSkin<?>) tv.getSkin()).setFakeItemCount(maxCount);

                VirtualFlow vf = (VirtualFlow) tv.lookup(".virtual-flow");
                // The first cell's height stands in for every row. Example: flow height 200, cell
                // height 20, maxCount 50 gives 200 / 1000 = 0.2 of the content visible. With
                // maxCount 0 the quotient is infinite, so the bar is hidden.
                double cellHeight = vf.getCell(0).getHeight();
                double visibleAmount = vf.getHeight() / (cellHeight * maxCount);
                // When all rows fit, the thumb fills the bar and the bar is made fully transparent
                // rather than removed, so its slot in the row stays.
                if (visibleAmount >= 1.0) {
                    vscroller.setVisibleAmount(1.0);
                    vscroller.setOpacity(0.0);
                } else {
                    vscroller.setVisibleAmount(visibleAmount);
                    vscroller.setOpacity(1.0);
                }
                // Half a visible page per unit step, e.g. 0.1 for the example above. Since the bar
                // is shared, the last skinned table processed decides these values.
                vscroller.setUnitIncrement(visibleAmount / 2);
            }

        });

    }
}
