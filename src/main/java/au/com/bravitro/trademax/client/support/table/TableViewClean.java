package au.com.bravitro.trademax.client.support.table;

import javafx.scene.control.TableView;

/**
 * Table view that never shows the scroll bar of one side; without a side it hides the horizontal
 * one. The stylesheet hides it by the side's style class, so the table's own layout is left alone.
 */
public class TableViewClean<T> extends TableView<T> {

    public enum CleanSide {
        HORIZONTAL,
        VERTICAL
    }

    public TableViewClean() {
        this(CleanSide.HORIZONTAL);
    }

    public TableViewClean(CleanSide cleanSide) {
        getStyleClass().addAll("table-view-clean",
                cleanSide == CleanSide.HORIZONTAL ? "tableViewCleanHorizontal" : "tableViewCleanVertical");
    }
}
