package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

import java.math.BigDecimal;

import javafx.geometry.Pos;

import javax.annotation.Nonnull;

/**
 * Strings that hold numbers, shortened like {@link AbbreviatedNumberCell} and styled
 * "positiveNumber" or "negativeNumber" by sign; other text shows as it is. Right-aligned when
 * asked.
 */
public class ColoredAbbreviatedStringCell<S> extends AbstractTableCell<S, String> {

    public ColoredAbbreviatedStringCell(boolean rightAligned) {
        if (rightAligned) {
            setAlignment(Pos.CENTER_RIGHT);
        }
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        getStyleClass().removeAll(CellFormats.POSITIVE, CellFormats.NEGATIVE);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull String item) {
        BigDecimal number = CellFormats.parse(item);
        setText(number == null ? item : NumberAbbreviator.abbreviate(number).getText());
        getStyleClass().removeAll(CellFormats.POSITIVE, CellFormats.NEGATIVE);
        String style = number == null ? null : CellFormats.signStyle(number);
        if (style != null) {
            getStyleClass().add(style);
        }
    }
}
