package au.com.bravitro.trademax.client.support.table;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Table view whose rows can be dragged out with a value, and whose columns can be fixed in place.
 */
public class MyTableView<T> extends javafx.scene.control.TableView<T> {

    /**
     * Gives the value a drag of the current selection carries, or null for no drag.
     */
    public interface RowDragHandler {
        DragValue getDragValue();
    }

    private EventHandler<MouseEvent> dragDetectedHandler;

    public void addRowDragHandler(final RowDragHandler rowDragHandler) {
        removeRowDragHandler();
        dragDetectedHandler = event -> {
            DragValue value = rowDragHandler.getDragValue();
            if (value != null) {
                Dragboard dragboard = startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.put(DragValue.DATA_FORMAT, value);
                dragboard.setContent(content);
                event.consume();
            }
        };
        addEventHandler(MouseEvent.DRAG_DETECTED, dragDetectedHandler);
    }

    public void removeRowDragHandler() {
        if (dragDetectedHandler != null) {
            removeEventHandler(MouseEvent.DRAG_DETECTED, dragDetectedHandler);
            dragDetectedHandler = null;
        }
    }

    /** Makes every column unsortable, so rows keep the order of the items. */
    public void disableSorting() {
        TableViewUtil.disableSorting(this);
    }

    /**
     * Stops the user from dragging the columns, present and later ones, into another order.
     */
    public void disableColumnReordering() {
        for (TableColumn<T, ?> column : getColumns()) {
            column.setReorderable(false);
        }
        getColumns().addListener((javafx.collections.ListChangeListener<TableColumn<T, ?>>) change -> {
            while (change.next()) {
                for (TableColumn<T, ?> column : change.getAddedSubList()) {
                    column.setReorderable(false);
                }
            }
        });
    }
}
