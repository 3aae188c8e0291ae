package au.com.bravitro.trademax.client.support.cell;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Like {@link BigDecimalCellFactory}, with positive values styled "positiveNumber" and negative
 * ones "negativeNumber"; a non-null style class is added to every cell.
 */
public class ColoredBigDecimalCellFactory<S> implements Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> {

    private final Format format;
    private final String styleClass;
    private final String zeroText;
    private boolean reversed;

    public ColoredBigDecimalCellFactory(String pattern) {
        this(new DecimalFormat(pattern), null);
    }

    public ColoredBigDecimalCellFactory(Format format, String styleClass) {
        this(format, styleClass, null);
    }

    /**
     * @param zeroText shown, uncoloured, for a zero value instead of the formatted zero
     */
    public ColoredBigDecimalCellFactory(Format format, String styleClass, String zeroText) {
        this.format = format;
        this.styleClass = styleClass;
        this.zeroText = zeroText;
    }

    /**
     * Swaps the colours, for values where a rise is bad news: positive values get
     * "negativeNumber" and negative ones "positiveNumber".
     */
    public void reverseStyle() {
        reversed = !reversed;
    }

    @Override
    public TableCell<S, BigDecimal> call(TableColumn<S, BigDecimal> column) {
        FormattedTableCell<S, BigDecimal> cell = new FormattedTableCell<>(value -> zeroText != null && CellFormats.signum(value) == 0
                ? zeroText : CellFormats.with(format).apply(value), this::style,
                BigDecimalCellFactory.RIGHT_ALIGN);
        if (styleClass != null) {
            cell.getStyleClass().add(styleClass);
        }
        return cell;
    }

    private String style(Object value) {
        int signum = reversed ? -CellFormats.signum(value) : CellFormats.signum(value);
        return signum > 0 ? CellFormats.POSITIVE : signum < 0 ? CellFormats.NEGATIVE : null;
    }
}
