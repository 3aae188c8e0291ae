/*
 * Renders an order's units as two text lines in a MultiLineCellWidget, for both TableView and
 * TreeTableView columns. Both cell variants read the same UnitsMultiLineData fields and pass them
 * to the two static formatters, so the text format lives in one place: current units on the first
 * line, pending units on the second.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class OrderUnitsCellFactory<T>
    implements Callback<TableColumn<T,UnitsMultiLineData>, TableCell<T,UnitsMultiLineData>> {

  /**
   * Tree-table counterpart of the outer factory; its cells produce exactly the same text as the
   * table cells.
   */
  public static class Tree<T> implements Callback<TreeTableColumn<T,UnitsMultiLineData>, TreeTableCell<T,UnitsMultiLineData>> {

    @Override
    public TreeTableCell<T, UnitsMultiLineData> call(TreeTableColumn<T, UnitsMultiLineData> tableColumn) {
      return new AbstractTreeTableCell<T, UnitsMultiLineData>() {

        // Each cell keeps one widget and only rewrites its text, so every row shown through a
        // recycled cell reuses it.
        private final MultiLineCellWidget widget = new MultiLineCellWidget();

        @Override
        protected void updateItemNotEmpty(@Nonnull UnitsMultiLineData data) {
          widget.setFirstLineText(formatUnitsFirstLine(data.getUnits(), data.getDisplayedUnits(), data.getUndisclosed()));
          widget.setSecondLineText(formatUnitsSecondLine(data.getPendingUnits(), data.getPendingDisplayedUnits(), data.getPendingUndisclosed(), data.getUnits()));
          setGraphic(widget);
        }
      };
    }
  }

  /**
   * Built once for the default locale, so decimal and grouping separators follow that locale.
   */
  private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

  @Override
  public TableCell<T, UnitsMultiLineData> call(TableColumn<T,UnitsMultiLineData> tableColumn) {
    return new AbstractTableCell<T,UnitsMultiLineData>() {

      private final MultiLineCellWidget widget = new MultiLineCellWidget();

      @Override
      protected void updateItemNotEmpty(@Nonnull UnitsMultiLineData data) {
        widget.setFirstLineText(formatUnitsFirstLine(data.getUnits(), data.getDisplayedUnits(), data.getUndisclosed()));
        widget.setSecondLineText(formatUnitsSecondLine(data.getPendingUnits(), data.getPendingDisplayedUnits(), data.getPendingUndisclosed(), data.getUnits()));
        setGraphic(widget);
      }
    };
  }

  /**
   * Gives "displayed/total", or "0/total" when undisclosed, or just the total when neither a
   * displayed amount nor the flag is set; a null flag counts as false. For example, units 1000 and
   * displayed 200 give "200/1,000" under comma grouping.
   */
  static String formatUnitsFirstLine(BigDecimal units, BigDecimal displayedUnits, Boolean undisclosed) {
    StringBuilder sb = new StringBuilder();
    if (undisclosed != null && undisclosed) {
      sb.append("0/");
    } else if (displayedUnits != null) {
      sb.append(NUMBER_FORMAT.format(displayedUnits)).append("/");
    }
    if (units != null) {
      sb.append(NUMBER_FORMAT.format(units));
    }
    return sb.toString();
  }

  static String formatUnitsSecondLine(BigDecimal pendingUnits, BigDecimal pendingDisplayedUnits, Boolean pendingUndisclosed, BigDecimal units) {
    StringBuilder sb = new StringBuilder();
    if (pendingUndisclosed != null && pendingUndisclosed) {
      sb.append("0/");
    } else if (pendingDisplayedUnits != null) {
      sb.append(NUMBER_FORMAT.format(pendingDisplayedUnits)).append("/");
    }
    if (pendingUnits != null) {
      sb.append(NUMBER_FORMAT.format(pendingUnits));
    } else if (sb.length() > 0 && units != null) {
      sb.append(NUMBER_FORMAT.format(units));
    }
    return sb.toString();
  }
}
