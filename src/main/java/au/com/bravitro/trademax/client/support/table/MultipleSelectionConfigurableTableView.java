/*
 * Adds a check-box column in the constructor whose cells both show and edit a separately supplied
 * MultipleSelectionModel. Ticking a box selects that row's item in the model, and unticking clears
 * the row's index. The column is shown only while multiSelectionEnabled is true. Until a model is
 * set, cells draw no box.
 */
package au.com.bravitro.trademax.client.support.table;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * Configurable table with a first column of check boxes, shown while multiple selection is
 * enabled, that picks rows into a checked selection model apart from the table's own selection.
 * The column's id is "selectionColumn".
 */
public class MultipleSelectionConfigurableTableView<T> extends ConfigurableTableView<T> {

    /**
     * Kept apart from getSelectionModel(), so ticking rows never changes the table's own highlight
     * selection; null means no boxes are drawn.
     */
    private final ObjectProperty<MultipleSelectionModel<T>> checkedSelectionModel = new SimpleObjectProperty<>();
    private final BooleanProperty multiSelectionEnabled = new SimpleBooleanProperty();

    public MultipleSelectionConfigurableTableView() {
        TableColumn<T, T> selectionColumn = new TableColumn<>();
        selectionColumn.setId("selectionColumn");
        selectionColumn.setSortable(false);
        selectionColumn.setReorderable(false);
        selectionColumn.setPrefWidth(28);
        // Visibility follows multiSelectionEnabled through this binding rather than through the
        // column menu.
        selectionColumn.visibleProperty().bind(multiSelectionEnabled);
        // Each cell's value is the row item itself, so updateItem has the item to look up in the
        // checked model.
        selectionColumn.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
        selectionColumn.setCellFactory(column -> new TableCell<T, T>() {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setOnAction(event -> {
                    MultipleSelectionModel<T> model = getCheckedSelectionModel();
                    // With no model, or on an empty cell, the click is ignored, though the box has
                    // already toggled on screen.
                    if (model == null || getItem() == null) {
                        return;
                    }
                    if (checkBox.isSelected()) {
                        model.select(getItem());
                    } else {
                        // Unticking clears by this cell's row index, while ticking selects by
                        // item.
                        model.clearSelection(getIndex());
                    }
                });
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                MultipleSelectionModel<T> model = getCheckedSelectionModel();
                if (empty || item == null || model == null) {
                    setGraphic(null);
                } else {
                    // Cells are reused for other rows while scrolling, so the tick is worked out
                    // again from the model on every update.
                    checkBox.setSelected(model.getSelectedItems().contains(item));
                    setGraphic(checkBox);
                }
            }
        });
        getColumns().add(selectionColumn);
    }

    public MultipleSelectionModel<T> getCheckedSelectionModel() {
        return checkedSelectionModel.get();
    }

    /**
     * Cells already shown read the new model only when they next update.
     */
    public void setCheckedSelectionModel(MultipleSelectionModel<T> model) {
        checkedSelectionModel.set(model);
    }

    public BooleanProperty multiSelectionEnabledProperty() {
        return multiSelectionEnabled;
    }
}
