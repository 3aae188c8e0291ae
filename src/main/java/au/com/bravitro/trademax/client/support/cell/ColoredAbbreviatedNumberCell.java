/*
 * Table cell for BigDecimal values that shows them shortened through NumberAbbreviator and resets
 * the sign style class on every update.
 */
package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

import java.math.BigDecimal;

import javafx.geometry.Pos;

import javax.annotation.Nonnull;

/**
 * Numbers shortened like {@link AbbreviatedNumberCell} and styled "positiveNumber" or
 * "negativeNumber" by sign; right-aligned when asked.
 */
public class ColoredAbbreviatedNumberCell<S> extends AbstractTableCell<S, BigDecimal> {

    public ColoredAbbreviatedNumberCell(boolean rightAligned) {
        if (rightAligned) {
            setAlignment(Pos.CENTER_RIGHT);
        }
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        // Clearing the sign classes on empty stops a reused cell keeping the colour of its
        // previous item.
        getStyleClass().removeAll(CellFormats.POSITIVE, CellFormats.NEGATIVE);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull BigDecimal item) {
        setText(NumberAbbreviator.abbreviate(item).getText());
        // Old sign classes go first, so a value turning from positive to negative never carries
        // both.
        getStyleClass().removeAll(CellFormats.POSITIVE, CellFormats.NEGATIVE);
        String style = CellFormats.signStyle(item);
        // Zero gives no style, leaving the cell uncoloured.
        if (style != null) {
            getStyleClass().add(style);
        }
    }
}
