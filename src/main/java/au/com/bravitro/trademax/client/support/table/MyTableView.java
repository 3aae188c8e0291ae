package au.com.bravitro.trademax.client.support.table;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Table view whose rows can be dragged out with a value, whose columns can be fixed in place, and
 * whose column headers can be followed on the scene.
 */
public class MyTableView<T> extends TableView<T> {

    /**
     * Gives the value a drag of the current selection carries, or null for no drag.
     */
    public interface RowDragHandler {
        DragValue getDragValue();
    }

    private EventHandler<MouseEvent> dragDetectedHandler;
    /** The scene bounds of the headers of the columns someone follows. */
    private final Map<TableColumn<T, ?>, ObjectProperty<Bounds>> headerBounds = new HashMap<>();
    /** The header node whose bounds each followed column's property tracks. */
    private final Map<TableColumn<T, ?>, Node> trackedHeaders = new HashMap<>();

    /**
     * Whether the mouse event happened on a table row that shows an item (not on a header, an
     * empty row or a scroll bar).
     */
    public static boolean isInARow(MouseEvent event) {
        Object target = event.getPickResult() == null ? event.getTarget() : event.getPickResult().getIntersectedNode();
        for (Node node = target instanceof Node ? (Node) target : null; node != null; node = node.getParent()) {
            if (node instanceof TableRow) {
                return !((TableRow<?>) node).isEmpty();
            }
        }
        return false;
    }

    public void addRowDragHandler(final RowDragHandler rowDragHandler) {
        removeRowDragHandler();
        dragDetectedHandler = event -> {
            DragValue value = isInARow(event) ? rowDragHandler.getDragValue() : null;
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
     * Tells the listener the bounds, in scene coordinates, of the column's header whenever they
     * change (once the table is shown and laid out).
     */
    public void addColumnHeaderBoundsListener(TableColumn<T, ?> column, ChangeListener<Bounds> listener) {
        headerBounds.computeIfAbsent(column, key -> new SimpleObjectProperty<>()).addListener(listener);
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (headerBounds.isEmpty()) {
            return;
        }
        for (Node node : lookupAll(".column-header")) {
            if (!(node instanceof TableColumnHeader)) {
                continue;
            }
            final TableColumnHeader header = (TableColumnHeader) node;
            @SuppressWarnings("unchecked")
            final TableColumn<T, ?> column = (TableColumn<T, ?>) header.getTableColumn();
            final ObjectProperty<Bounds> bounds = headerBounds.get(column);
            if (bounds != null && trackedHeaders.get(column) != header) {
                trackedHeaders.put(column, header);
                InvalidationListener update = observable -> {
                    if (trackedHeaders.get(column) == header) {
                        bounds.set(header.localToScene(header.getBoundsInLocal()));
                    }
                };
                header.localToSceneTransformProperty().addListener(update);
                header.boundsInLocalProperty().addListener(update);
                update.invalidated(null);
            }
        }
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
