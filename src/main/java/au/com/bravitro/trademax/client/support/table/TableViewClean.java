package au.com.bravitro.trademax.client.support.table;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;

/**
 * Table view that never shows the scroll bar of one side; without a side it hides the horizontal
 * one.
 */
public class TableViewClean<T> extends TableView<T> {

    public enum CleanSide {
        HORIZONTAL,
        VERTICAL
    }

    private final CleanSide cleanSide;

    public TableViewClean() {
        this(CleanSide.HORIZONTAL);
    }

    public TableViewClean(CleanSide cleanSide) {
        this.cleanSide = cleanSide;
        getStyleClass().add("table-view-clean");
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        Orientation hidden = cleanSide == CleanSide.HORIZONTAL ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        for (Node node : lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar && ((ScrollBar) node).getOrientation() == hidden) {
                node.setVisible(false);
                node.setManaged(false);
            }
        }
    }
}
