/*
 * Supplies JavaFX cell factories that show an order's time validity on two lines. The first line
 * holds the current validity and expiry. The second line holds the pending values, when any are
 * set. The outer class serves TableColumn and the nested Tree class serves TreeTableColumn. Each
 * factory returns a new private Cell per call. Both Cell classes carry the same rendering logic,
 * so a change to one must be copied to the other. Both lines are built by
 * TimeValidityType.asValidityString, and each cell refills one MultiLineCellWidget on every
 * update.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

public class TimeValidityAndExpiryDateCellFactory<T> implements
                                                     Callback<TableColumn<T, TimeValidityAndExpiryDate>, TableCell<T, TimeValidityAndExpiryDate>> {

  /**
   * JavaFX reuses a cell across many rows, so this cell keeps one widget for its whole life and
   * rewrites both of its lines on every update instead of building new nodes.
   */
  private static class Cell<T> extends TableCell<T, TimeValidityAndExpiryDate> {

    private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

    @Override
    protected void updateItem(TimeValidityAndExpiryDate value, boolean empty) {

      // Must run first, so that the cell's item and empty state are set before the graphic is
      // chosen.
      super.updateItem(value, empty);

      // Clearing the graphic is needed because a reused cell could otherwise keep showing the
      // widget from the row it held before.
      if (empty || value == null) {
        setGraphic(null);

      } else {
        String firstLine = TimeValidityType.asValidityString(value.timeValidityTypeProperty()
                                                                  .getValue(),
                                                             value.expiryDateProperty().getValue());

        // Stays empty when neither pending value is set. This blanks the second line on a reused
        // cell that last showed a pending change.
        String secondLine = "";
        if (value.pendingTimeValidityTypeProperty().getValue() != null ||
            value.pendingExpiryDateProperty().getValue() != null) {

          TimeValidityType timeValidityType;

          // The current type is used only when the expiry alone is pending. For example, no
          // pending type with a pending expiry shows the current type with the new expiry. In
          // every other case the pending type is used, even when the pending expiry is null.
          if (value.pendingTimeValidityTypeProperty().getValue() == null &&
              value.pendingExpiryDateProperty().getValue() != null) {
            timeValidityType = value.timeValidityTypeProperty().getValue();
          }
          else {
            timeValidityType = value.pendingTimeValidityTypeProperty().getValue();
          }

          secondLine = TimeValidityType.asValidityString(timeValidityType,
                                                         value.pendingExpiryDateProperty()
                                                              .getValue());
        }

        widget.setFirstLineText(firstLine);
        widget.setSecondLineText(secondLine);

        setGraphic(widget);
      }
    }
  }

  /**
   * Tree-table version of the outer factory. Its Cell repeats the same two-line logic for
   * TreeTableCell.
   */
  public static class Tree<T> implements
                              Callback<TreeTableColumn<T, TimeValidityAndExpiryDate>, TreeTableCell<T, TimeValidityAndExpiryDate>> {

    private static class Cell<T> extends TreeTableCell<T, TimeValidityAndExpiryDate> {

      private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

      @Override
      protected void updateItem(TimeValidityAndExpiryDate value, boolean empty) {

        super.updateItem(value, empty);

        if (empty || value == null) {
          setGraphic(null);

        }
        else {
          String firstLine = TimeValidityType.asValidityString(value.timeValidityTypeProperty()
                                                                    .getValue(),
                                                               value.expiryDateProperty()
                                                                    .getValue());

          String secondLine = "";
          if (value.pendingTimeValidityTypeProperty().getValue() != null ||
              value.pendingExpiryDateProperty().getValue() != null) {

            TimeValidityType timeValidityType;

            // Same rule as the table cell: the current type is used only when just the expiry is
            // pending.
            if (value.pendingTimeValidityTypeProperty().getValue() == null &&
                value.pendingExpiryDateProperty().getValue() != null) {
              timeValidityType = value.timeValidityTypeProperty().getValue();
            }
            else {
              timeValidityType = value.pendingTimeValidityTypeProperty().getValue();
            }

            secondLine = TimeValidityType.asValidityString(timeValidityType,
                                                           value.pendingExpiryDateProperty()
                                                                .getValue());
          }

          widget.setFirstLineText(firstLine);
          widget.setSecondLineText(secondLine);

          setGraphic(widget);
        }
      }
    }

    @Override
    public TreeTableCell<T, TimeValidityAndExpiryDate> call(TreeTableColumn<T, TimeValidityAndExpiryDate> column) {
      // Returns a new cell on each call, so every cell owns its own widget.
      return new Cell<T>();
    }
  }

  @Override
  public TableCell<T, TimeValidityAndExpiryDate> call(TableColumn<T, TimeValidityAndExpiryDate> column) {
    // Returns a new cell on each call; cells never share a widget.
    return new Cell<T>();
  }
}
