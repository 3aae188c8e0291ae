package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

import javax.annotation.Nonnull;

/**
 * Right-aligned numbers shortened with a thousands suffix, e.g. a volume of 1234567 shows as
 * "1.23M".
 */
public class AbbreviatedNumberCell<S, T> extends AbstractTableCell<S, T> {

    public AbbreviatedNumberCell() {
        getStyleClass().add(BigDecimalCellFactory.RIGHT_ALIGN);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull T item) {
        setText(format((Number) item));
    }

    protected String format(Number number) {
        return NumberAbbreviator.abbreviate(number).getText();
    }
}
