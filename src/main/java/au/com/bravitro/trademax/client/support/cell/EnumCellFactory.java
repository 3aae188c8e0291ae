/*
 * Creates table cells that turn enum constant names into space-separated capitalised words through
 * toWords.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Enum constants as words: PRICE_VOLUME shows as "Price Volume".
 */
public class EnumCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new FormattedTableCell<>(EnumCellFactory::toWords, null);
    }

    /**
     * Splits the name on underscores and skips empty pieces, so leading, trailing or doubled
     * underscores add no extra spaces. Each word keeps its first character as it is and lowercases
     * the rest: "PRICE__VOLUME_" gives "Price Volume". Values that are not enums use
     * String.valueOf, so "buy" stays "buy".
     */
    static String toWords(Object value) {
        String name = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
        StringBuilder words = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (words.length() > 0) {
                words.append(' ');
            }
            words.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return words.toString();
    }
}
