/*
 * Shows a PIMS account's equity, option and bank transactions for a date range, along with opening
 * and closing balances for the selected tab. The range defaults to three months ending at the end
 * of the current day, read from a server-offset calendar. A search runs three lookups on one
 * PimsContext, and each result is applied only while the search's request token is still current.
 * Bank results create one extra tab per bank account, and these tabs are tracked so the next
 * search or clear can remove them. Balances are recomputed whenever the selected tab changes and
 * after a search's requests complete.
 */
package au.com.bravitro.trademax.client.widget.pims.txns;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountTransactionProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountTransactionsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsEquityTransactionProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionTransactionProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.txns.table.PimsBankAccountTransactionTable;
import au.com.bravitro.trademax.client.widget.pims.txns.table.PimsEquityTransactionTable;
import au.com.bravitro.trademax.client.widget.pims.txns.table.PimsOptionTransactionTable;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Transaction history for pims accounts.
 */
public class PimsTransactionsTabWidget extends PimsTabWidget {
  @FXML
  private TabPane tabPane;
  @FXML
  private DateTextField fromDate;
  @FXML
  private DateTextField toDate;
  @FXML
  private PimsEquityTransactionTable equityTransactionsTable;
  @FXML
  private PimsOptionTransactionTable optionTransactionsTable;
  @FXML
  private TextField openingBalance;
  @FXML
  private TextField closingBalance;

  /**
   * The account of the last search, or null after a clear. onSelected compares against it to skip
   * redundant searches.
   */
  private AccountIdProxy lastAccountId;
  /**
   * Only the dynamic bank tabs are kept here; the fixed equity and option tabs are never added.
   */
  private final List<BankAccountTab> bankAccountTabs = new ArrayList<BankAccountTab>();

  // Join point of the Calendar.getInstance call advised by TimeProviderAspect
  private static JoinPoint.StaticPart calendarJoinPoint;

  static {
    // The static initializer runs before any constructor, so calendarJoinPoint is set before
    // configureDateRange reads it.
    initJoinPoints();
  }

  // Constructor -----------------------------------------------------------------------------------

  /**
   * Constructor.
   */
  @Inject
  public PimsTransactionsTabWidget(RequestTokenFactory requestTokenFactory,
      Provider<PimsContext> pimsContextProvider, Provider<OrderPadPresenter> orderPadPresenterProvider,
      Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider, MarketData marketData) {
    super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);

    // Default dates are set before the first search. Balance fields start empty because the tables
    // have no items yet.
    configureDateRange();
    configureTabSelection();
  }

  private void configureDateRange() {
    // The calendar is not created directly. It comes from TimeProviderAspect, which receives a
    // closure that can fall back to currentCalendar.
    JoinPoint point = Factory.makeJP(calendarJoinPoint, this, null);
    Calendar cal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
        new ServerTimeCalendarClosure(new Object[] { this, point }).linkClosureAndJoinPoint(4096));
    // The end date is today at 23:59:59.999, so the whole current day is included. The same
    // calendar is then reused for the start date.
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 999);
    toDate.setDateValue(cal.getTime());
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // After resetting to midnight, three months are subtracted. For example, the 15th gives the
    // 15th three months earlier at 00:00. Calendar.add clamps the day when needed, so the 31st
    // becomes the 30th in a 30-day month.
    cal.add(Calendar.MONTH, -3);
    fromDate.setDateValue(cal.getTime());
  }

  private void configureTabSelection() {
    tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
      @Override
      public void changed(ObservableValue<? extends Tab> observableValue, Tab oldTab, Tab newTab) {
        updateBalances();
      }
    });
    // Runs once now for the initial selection, because the listener only fires on later changes.
    updateBalances();
  }

  // Search ----------------------------------------------------------------------------------------

  @FXML
  public void onSearch(ActionEvent actionEvent) {
    performSearch();
  }

  // API -------------------------------------------------------------------------------------------

  @Override
  protected void onSelected() {
    // Searches again only when nothing has been searched, or the account has changed since the
    // last search. Switching back to this tab for the same account keeps the existing results.
    if (lastAccountId == null || !lastAccountId.equals(getAccountId())) {
      performSearch();
    }
  }

  @Override
  protected void onAccountChanged() {
    // A hidden widget does not search. clear() resets lastAccountId to null, so the next
    // onSelected triggers a search.
    if (isSelected()) {
      performSearch();
    } else {
      clear();
    }
  }

  // Implementation --------------------------------------------------------------------------------

  private void performSearch() {
    final AccountIdProxy accountId = getAccountId();
    final Date fromDate = this.fromDate.getDateValue();
    final Date toDate = this.toDate.getDateValue();

    // Set before the null check. For a null account, clear() then resets it to null anyway.
    lastAccountId = accountId;
    if (accountId == null) {
      clear();
    } else {
      // Old bank tabs are removed immediately. The equity and option tables keep their old rows
      // until the new responses replace them.
      removeBankAccountTabs();

      // One token is shared by all four callbacks. Each callback checks isCurrent before touching
      // the UI, so only responses whose token is still current are applied.
      final RequestToken token = requestTokenFactory.take();
      PimsContext pimsContext = pimsContextProvider.get();
      pimsContext.findEquityTransactions(accountId, fromDate, toDate)
          .to(new AbstractReceiver<List<PimsEquityTransactionProxy>>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(List<PimsEquityTransactionProxy> response) {
              if (token.isCurrent()) {
                displayInTable(equityTransactionsTable, response);
              }
            }
          });
      pimsContext.findOptionTransactions(accountId, fromDate, toDate)
          .to(new AbstractReceiver<List<PimsOptionTransactionProxy>>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(List<PimsOptionTransactionProxy> response) {
              if (token.isCurrent()) {
                displayInTable(optionTransactionsTable, response);
              }
            }
          });
      pimsContext.findBankAccountTransactions(accountId, fromDate, toDate)
          .to(new AbstractReceiver<PimsBankAccountTransactionsProxy>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(PimsBankAccountTransactionsProxy response) {
              if (token.isCurrent()) {
                createBankAccountTabs(response);
              }
            }
          });
      // The three finds are queued on the same context, and this receiver's success recomputes the
      // balances from whatever the tables hold at that point.
      pimsContext.fire(new AbstractReceiver<Void>() {
        @Override
        public void onSuccess(Void response) {
          if (token.isCurrent()) {
            updateBalances();
          }
        }
      });
    }
  }

  /**
   * Empties every table, removes the bank tabs and blanks both balance fields. It also forgets the
   * last account.
   */
  private void clear() {
    lastAccountId = null;
    removeBankAccountTabs();
    displayInTable(equityTransactionsTable, null);
    displayInTable(optionTransactionsTable, null);
    updateBalances();
  }

  private void createBankAccountTabs(PimsBankAccountTransactionsProxy bankAccountTransactions) {
    // Creates one tab per bank account key in the response, appended after the tabs already in the
    // pane. Each tab is also recorded so removeBankAccountTabs can find it.
    for (Map.Entry<PimsBankAccountIdProxy,List<PimsBankAccountTransactionProxy>> bankAccountEntry
        : bankAccountTransactions.transactionsByAccountProperty().entrySet()) {
      BankAccountTab bankAccountTab = new BankAccountTab(
          bankAccountEntry.getKey(), bankAccountEntry.getValue());
      tabPane.getTabs().add(bankAccountTab);
      bankAccountTabs.add(bankAccountTab);
    }
  }

  private void removeBankAccountTabs() {
    for (BankAccountTab bankAccountTab : bankAccountTabs) {
      // destroy() takes each tab out of the pane and disposes its table. The list is emptied only
      // after every tab has been destroyed.
      bankAccountTab.destroy();
    }
    bankAccountTabs.clear();
  }

  private void updateBalances() {
    BigDecimal openingBalance = null;
    BigDecimal closingBalance = null;

    Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
    if (selectedTab != null) {
      Node selectedNode = selectedTab.getContent();
      // The equity tab is recognized by its content node. The option table and any other tab leave
      // both balances null, so both fields show empty.
      if (selectedNode == equityTransactionsTable) {
        // Opening and closing balances come from the lowest and highest ledger lines
        int minLine = Integer.MAX_VALUE;
        int maxLine = Integer.MIN_VALUE;

        ObservableList<PimsEquityTransactionProxy> items = equityTransactionsTable.getItems();
        for (PimsEquityTransactionProxy item : items) {
          Integer ledgerLine = item.ledgerLineProperty().getValue();
          if (ledgerLine != null) {
            if (ledgerLine < minLine) {
              minLine = ledgerLine;
              openingBalance = item.balanceProperty().getValue();
            }
            if (ledgerLine > maxLine) {
              maxLine = ledgerLine;
              closingBalance = item.balanceProperty().getValue();
            }
          }
        }
      } else if (selectedTab instanceof BankAccountTab) {
        // Opening and closing balances come from the oldest and newest ledger entries
        PimsBankAccountTransactionTable table = ((BankAccountTab)selectedTab).getTable();
        ObservableList<PimsBankAccountTransactionProxy> items = table.getItems();
        // An empty table leaves both balances null. The items are copied before sorting so the
        // table's own order is not changed.
        if (!items.isEmpty()) {
          List<PimsBankAccountTransactionProxy> sortedItems =
              new ArrayList<PimsBankAccountTransactionProxy>(items);

          // Newest entry first
          Collections.sort(sortedItems, new BankTxnComparator());

          // After sorting newest first, index 0 is the latest entry (closing) and the last index
          // is the earliest (opening). With a single entry, both balances come from it.
          PimsBankAccountTransactionProxy closingLine = sortedItems.get(0);
          PimsBankAccountTransactionProxy openingLine = sortedItems.get(sortedItems.size()-1);
          openingBalance = openingLine.balanceProperty().getValue();
          closingBalance = closingLine.balanceProperty().getValue();
        }
      }
    }

    // A null balance shows as an empty field. Otherwise the value is grouped by thousands with at
    // most two decimals, so 1234567.5 shows as 1,234,567.5.
    this.openingBalance.setText(openingBalance != null ? new DecimalFormat("#,###.##").format(openingBalance) : "");
    this.closingBalance.setText(closingBalance != null ? new DecimalFormat("#,###.##").format(closingBalance) : "");
  }

  static final Calendar currentCalendar(PimsTransactionsTabWidget widget, JoinPoint point) {
    // Returns the local calendar. It is only called when the closure passed to the aspect runs.
    return Calendar.getInstance();
  }

  private static void initJoinPoints() {
    Factory factory = new Factory("PimsTransactionsTabWidget.java", PimsTransactionsTabWidget.class);
    // Builds the static join point that configureDateRange passes to the aspect through
    // Factory.makeJP.
    calendarJoinPoint = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 85);
  }

  // Inner Classes ---------------------------------------------------------------------------------

  /**
   * Tab for a particular bank account.
   */
  private static class BankAccountTab extends Tab {
    // Fields --------------------------------------------------------------------------------------

    private final PimsBankAccountTransactionTable table = new PimsBankAccountTransactionTable();

    // Constructor ---------------------------------------------------------------------------------

    private BankAccountTab(PimsBankAccountIdProxy bankAccountId,
        List<PimsBankAccountTransactionProxy> transactions) {
      // The title is computed before the tab exists, which is why getTitle is static.
      super(getTitle(bankAccountId));
      // Bank tabs are not closable, so they only leave the pane through destroy().
      setClosable(false);

      setContent(table);

      displayInTable(table, transactions);
    }

    // API -----------------------------------------------------------------------------------------

    public PimsBankAccountTransactionTable getTable() {
      return table;
    }

    public void destroy() {
      // Called only on tabs created by createBankAccountTabs, which are always added to the pane
      // first.
      getTabPane().getTabs().remove(this);
      TableViewUtil.destroy(table);
    }

    // Implementation ------------------------------------------------------------------------------

    private static String getTitle(PimsBankAccountIdProxy bankAccountId) {
      String bsb = bankAccountId.bsbProperty().getValue();
      String accountNumber = bankAccountId.accountNumberProperty().getValue();

      boolean hasBsb = !Strings.isNullOrEmpty(bsb);
      boolean hasAccountNumber = !Strings.isNullOrEmpty(accountNumber);

      // With neither a BSB nor an account number, the account name is used as the title.
      if (!hasBsb && !hasAccountNumber) {
        return bankAccountId.accountNameProperty().getValue();
      }

      StringBuilder title = new StringBuilder();
      // For example, BSB "123-456" and account "78901234" give "123-456 78901234". With only one
      // of them present, that value is used alone, with no space.
      if (hasBsb) {
        title.append(bsb);
      }
      if (hasAccountNumber) {
        if (title.length() > 0) {
          title.append(' ');
        }
        title.append(accountNumber);
      }
      return title.toString();
    }

    private <T> void displayInTable(TableView<T> tableView, List<T> items) {
      // Clears the table's existing rows before adding the new ones. A null list leaves the table
      // empty.
      tableView.getItems().clear();
      if (items != null) {
        tableView.getItems().addAll(items);
      }
    }
  }

  /**
   * Comparator that sorts {@link PimsBankAccountTransactionProxy} entries by ledger date/line.
   */
  private static class BankTxnComparator implements Comparator<PimsBankAccountTransactionProxy> {
    @Override
    public int compare(PimsBankAccountTransactionProxy o1, PimsBankAccountTransactionProxy o2) {
      // Two references to the same entry are equal right away, without reading their properties.
      if (o1 == o2) {
        return 0;
      }

      Date d1 = o1.ledgerDateProperty().getValue();
      Date d2 = o2.ledgerDateProperty().getValue();
      // The arguments are reversed so later dates sort first. The ledger line is read only when
      // the dates are equal, and also descends, so the higher line comes first. Both values are
      // dereferenced, so each entry needs a ledger date, and a ledger line whenever dates tie.
      int comp = d2.compareTo(d1);
      if (comp != 0) {
        return comp;
      }

      Integer l1 = o1.ledgerLineProperty().getValue();
      Integer l2 = o2.ledgerLineProperty().getValue();
      return l2.compareTo(l1);
    }
  }
}
