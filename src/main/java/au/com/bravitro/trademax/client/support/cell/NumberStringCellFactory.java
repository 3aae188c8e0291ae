package au.com.bravitro.trademax.client.support.cell;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Comparator;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Right-aligned strings that hold numbers, shown through a number format; text that is no number
 * shows as it is.
 */
public class NumberStringCellFactory<S> implements Callback<TableColumn<S, String>, TableCell<S, String>> {

    private final Format format;

    public NumberStringCellFactory(Format format) {
        this.format = format;
    }

    @Override
    public TableCell<S, String> call(TableColumn<S, String> column) {
        return new FormattedTableCell<>(value -> {
            BigDecimal number = CellFormats.parse(String.valueOf(value));
            return number == null ? String.valueOf(value) : CellFormats.with(format).apply(number);
        }, null, BigDecimalCellFactory.RIGHT_ALIGN);
    }

    /**
     * Orders number strings by value; strings that are no number come after all numbers, in text
     * order, and null comes last.
     */
    public static class NumberStringComparator implements Comparator<String> {

        @Override
        public int compare(String first, String second) {
            if (first == null || second == null) {
                return first == null ? (second == null ? 0 : 1) : -1;
            }
            BigDecimal firstNumber = CellFormats.parse(first);
            BigDecimal secondNumber = CellFormats.parse(second);
            if (firstNumber != null && secondNumber != null) {
                return firstNumber.compareTo(secondNumber);
            }
            if (firstNumber != null || secondNumber != null) {
                return firstNumber != null ? -1 : 1;
            }
            return first.compareTo(second);
        }
    }
}
