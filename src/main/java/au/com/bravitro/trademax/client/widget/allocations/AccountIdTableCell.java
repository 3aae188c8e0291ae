/*
 * Table cell that shows an allocation row's account on two lines, the account name above the
 * account number, reusing one widget for each cell.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.scene.control.TableCell;

import javax.annotation.Nonnull;

public class AccountIdTableCell extends TableCell<AllocationAndLegBrokerage, AccountProxy>
{
   private final MultiLineCellWidget multiLineWidget;

   public AccountIdTableCell()
   {
      multiLineWidget = MultiLineCellWidget.builder().secondLineClass("unallocated").build();
   }

   protected void updateItem(@Nonnull AccountProxy item)
   {
      final String accountName = item.getAccountName();
      // An account with no id shows an empty second line instead of failing.
      final String accountNumber = item.getAccountId() != null ? item.getAccountId().getAccountNumber() : "";
      multiLineWidget.setFirstLineText(accountName);
      multiLineWidget.setSecondLineText(accountNumber);
   }

   @Override
   protected void updateItem(AccountProxy item, boolean empty)
   {
      super.updateItem(item, empty);
      // Emptiness is judged by the row's item rather than by the empty flag, so this path expects
      // a non-null account whenever the row holds an allocation.
      if (isRowEmpty())
      {
         setGraphic(null);
      }
      else
      {
         updateItem(item);
         setGraphic(multiLineWidget);
      }
   }

   private boolean isRowEmpty()
   {
      final boolean result = getTableRow() == null || getTableRow().getItem() == null;
      return result;
   }

}
