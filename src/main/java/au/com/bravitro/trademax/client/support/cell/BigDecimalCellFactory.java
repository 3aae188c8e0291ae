/*
 * Supplies right-aligned table and tree table cells for BigDecimal columns. The plain factory and
 * its Tree variant hand each value to a FormattedTableCell or FormattedTreeTableCell through
 * CellFormats.with, which serialises use of the Format; one Format instance is shared by every
 * cell a factory makes. The priceCellFactory methods build cells in the currency format, and the
 * last one also passes each shown value, or null when the cell empties, to a caller's applier.
 */
package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.function.BiConsumer;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Right-aligned cells that show a BigDecimal through a number format; without one the default
 * locale's number format is used (grouping, up to three decimals).
 */
public class BigDecimalCellFactory<S> implements Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> {

    /**
     * Package visible so the abbreviated and coloured cells of this package use the same
     * right-align class.
     */
    static final String RIGHT_ALIGN = "right-align-cell";

    private final Format format;
    private final String styleClass;

    public BigDecimalCellFactory() {
        // NumberFormat.getNumberInstance takes the default locale at the moment the factory is
        // built.
        this(NumberFormat.getNumberInstance());
    }

    public BigDecimalCellFactory(String pattern) {
        this(new DecimalFormat(pattern));
    }

    public BigDecimalCellFactory(Format format) {
        this(format, null);
    }

    public BigDecimalCellFactory(Format format, String styleClass) {
        this.format = format;
        this.styleClass = styleClass;
    }

    /**
     * Price cells, in the currency format: two to four decimals, with grouping.
     */
    public static <S> Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> priceCellFactory() {
        return new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT);
    }

    /**
     * Price cells that also carry the given style class.
     */
    public static <S> Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> priceCellFactory(final String styleClass) {
        // The no-op applier leaves these cells styled by their fixed classes only.
        return priceCellFactory(styleClass, (cell, price) -> {
        });
    }

    /**
     * Price cells that also carry the given style class and hand each shown value to the applier,
     * which may restyle the cell.
     */
    public static <S> Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> priceCellFactory(final String styleClass,
            final BiConsumer<TableCell<S, BigDecimal>, BigDecimal> styleApplier) {
        final Format format = Formats.CURRENCY_FORMAT;
        return column -> {
            TableCell<S, BigDecimal> cell = new AbstractTableCell<S, BigDecimal>() {
                @Override
                protected void updateItemEmpty() {
                    super.updateItemEmpty();
                    // The applier also hears null on empty, so it can undo styling set for a
                    // previous item when the cell is reused for another row.
                    styleApplier.accept(this, null);
                }

                @Override
                protected void updateItemNotEmpty(@Nonnull BigDecimal item) {
                    setText(CellFormats.with(format).apply(item));
                    styleApplier.accept(this, item);
                }
            };
            // These classes are added once when the cell is made, not on each update.
            cell.getStyleClass().addAll(RIGHT_ALIGN, styleClass);
            return cell;
        };
    }

    @Override
    public TableCell<S, BigDecimal> call(TableColumn<S, BigDecimal> column) {
        // Passes null where BuySellCellFactory passes a style function, so these cells get no
        // value-dependent style class.
        FormattedTableCell<S, BigDecimal> cell = new FormattedTableCell<>(CellFormats.with(format), null, RIGHT_ALIGN);
        // A null styleClass adds nothing beyond the right-align class.
        if (styleClass != null) {
            cell.getStyleClass().add(styleClass);
        }
        return cell;
    }

    /**
     * Tree table variant.
     */
    public static class Tree<S> implements Callback<TreeTableColumn<S, BigDecimal>, TreeTableCell<S, BigDecimal>> {

        private final Format format;

        public Tree() {
            this(NumberFormat.getNumberInstance());
        }

        public Tree(Format format) {
            this.format = format;
        }

        @Override
        public TreeTableCell<S, BigDecimal> call(TreeTableColumn<S, BigDecimal> column) {
            // The tree variant takes no extra style class; every cell gets only the right-align
            // class.
            return new FormattedTreeTableCell<>(CellFormats.with(format), null, RIGHT_ALIGN);
        }
    }
}
