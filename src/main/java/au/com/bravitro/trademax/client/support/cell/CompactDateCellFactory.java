/*
 * Builds table and tree table cells that show a Date as time only when it falls on the current
 * day, and in the full pattern otherwise. The table factory and its Tree variant both call the
 * shared static formatter. That formatter builds two SimpleDateFormat-backed functions and picks
 * one per value, so each new cell gets its own pair of format objects.
 */
package au.com.bravitro.trademax.client.support.cell;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Function;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * Dates of today through the time-only pattern, every other date through the full pattern.
 */
public class CompactDateCellFactory<S> implements Callback<TableColumn<S, Date>, TableCell<S, Date>> {

    private final String fullPattern;
    private final String timePattern;

    public CompactDateCellFactory(String fullPattern, String timePattern) {
        this.fullPattern = fullPattern;
        this.timePattern = timePattern;
    }

    @Override
    public TableCell<S, Date> call(TableColumn<S, Date> column) {
        return new FormattedTableCell<>(formatter(fullPattern, timePattern), null);
    }

    /**
     * The day is taken in the system default zone and compared with LocalDate.now() in that same
     * zone. For example, a value at 23:30 yesterday shows in the full pattern. The choice is made
     * only when the cell renders, so text already shown is not redrawn when the day changes.
     */
    static Function<Object, String> formatter(String fullPattern, String timePattern) {
        Function<Object, String> full = CellFormats.with(new SimpleDateFormat(fullPattern));
        Function<Object, String> time = CellFormats.with(new SimpleDateFormat(timePattern));
        // Values must be Date, because the cast in this lambda fails for any other type.
        return value -> {
            LocalDate day = ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return day.equals(LocalDate.now()) ? time.apply(value) : full.apply(value);
        };
    }

    /**
     * Tree table variant.
     */
    public static class Tree<S> implements Callback<TreeTableColumn<S, Date>, TreeTableCell<S, Date>> {

        private final String fullPattern;
        private final String timePattern;

        public Tree(String fullPattern, String timePattern) {
            this.fullPattern = fullPattern;
            this.timePattern = timePattern;
        }

        @Override
        public TreeTableCell<S, Date> call(TreeTableColumn<S, Date> column) {
            return new FormattedTreeTableCell<>(formatter(fullPattern, timePattern), null);
        }
    }
}
