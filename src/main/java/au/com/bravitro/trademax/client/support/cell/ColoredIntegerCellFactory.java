package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Like {@link IntegerCellFactory}, coloured by sign as {@link ColoredBigDecimalCellFactory} does,
 * with the given style class on every cell.
 */
public class ColoredIntegerCellFactory<S> implements Callback<TableColumn<S, Integer>, TableCell<S, Integer>> {

    private final String styleClass;

    public ColoredIntegerCellFactory(String styleClass) {
        this.styleClass = styleClass;
    }

    @Override
    public TableCell<S, Integer> call(TableColumn<S, Integer> column) {
        return new FormattedTableCell<>(CellFormats.with(Formats.UNITS_FORMAT), CellFormats::signStyle,
                BigDecimalCellFactory.RIGHT_ALIGN, styleClass);
    }
}
