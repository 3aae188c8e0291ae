/*
 * Table cell for any row type that displays an adviser code id value as its adviser code string,
 * via the non-empty update hook.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * for AdviserCodeIdProxy cells.
 */
public class AdviserCodeIdCell<S> extends AbstractTableCell<S, AdviserCodeIdProxy> {
    @Override
    protected void updateItemNotEmpty(@Nonnull AdviserCodeIdProxy adviserCodeId) {
        setText(adviserCodeId.getAdviserCode());
    }
}
