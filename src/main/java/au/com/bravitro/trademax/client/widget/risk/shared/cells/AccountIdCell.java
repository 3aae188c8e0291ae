/*
 * Table cell for any row type that displays an account id value as its account number string, via
 * the non-empty update hook.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * for AccountIdProxy cells.
 */
public class AccountIdCell<S>  extends AbstractTableCell<S, AccountIdProxy> {
    @Override
    protected void updateItemNotEmpty(@Nonnull AccountIdProxy accountId) {
        setText(accountId.getAccountNumber());
    }
}
