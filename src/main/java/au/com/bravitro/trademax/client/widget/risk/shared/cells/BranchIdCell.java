/*
 * Table cell for any row type that displays a branch id value as its branch code string, via the
 * non-empty update hook.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * for BranchIdProxy cells.
 */
public class BranchIdCell<S>  extends AbstractTableCell<S, BranchIdProxy> {
    @Override
    protected void updateItemNotEmpty(@Nonnull BranchIdProxy branchId) {
        setText(branchId.getBranchCode());
    }
}
