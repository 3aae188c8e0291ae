/*
 * Table cell that shows an option exercise style as a two-letter code: AM for AMERICAN and EU for
 * every other style value.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.types.OptionStyleProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * for OptionStyleProxy cells.
 */
public class ExerciseStyleTableCell<T> extends AbstractTableCell<T, OptionStyleProxy> {
    @Override
    protected void updateItemNotEmpty(@Nonnull OptionStyleProxy optionStyleProxy) {
        setText(optionStyleProxy == OptionStyleProxy.AMERICAN ? "AM" : "EU");
    }
}
