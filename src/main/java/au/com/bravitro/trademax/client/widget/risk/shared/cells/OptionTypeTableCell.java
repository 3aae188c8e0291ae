/*
 * Table cell that shows an option type value as its enum constant name, exactly as declared, via
 * the non-empty update hook.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * for OptionTypeProxy cells.
 */
public class OptionTypeTableCell<T> extends AbstractTableCell<T, OptionTypeProxy> {
    @Override
    protected void updateItemNotEmpty(@Nonnull OptionTypeProxy optionTypeProxy) {
        setText(optionTypeProxy.name());
    }
}
