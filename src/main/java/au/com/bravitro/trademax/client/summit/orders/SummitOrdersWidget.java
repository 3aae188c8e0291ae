/*
 * Shows the Summit orders of the account selected in the inherited account widget, filtered by
 * exchange, status, side, security code and a date range. The constructor builds and binds the
 * FXML node, sets up the filter controls, then hands the orders table to the column order manager.
 * Selecting an account or pressing search calls fetchOrders. That method copies the current
 * filters into a request proxy, clears the table and fills it from the asynchronous reply. Index 0
 * of the exchange and status combos is an all entry, and fetchOrders leaves the matching filter
 * unset while it is selected.
 */
package au.com.bravitro.trademax.client.summit.orders;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOrderProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitStatusProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.common.ExchangeItem;
import au.com.bravitro.trademax.client.widget.common.ExchangeItemStringConverter;
import au.com.bravitro.trademax.client.widget.common.util.UpperCaseChangeListener;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.validation.ValidatorFactory;

public class SummitOrdersWidget extends SummitAccountWidget {

  @FXML private TableView<SummitOrderProxy> ordersTable;
  @FXML DateTextField fromDate;
  @FXML DateTextField toDate;
  @FXML TextField adviser;
  @FXML TextField accountNumber;
  @FXML TextField accountName;
  @FXML ComboBox<BuySellTypeProxy> buySellType;
  @FXML ComboBox<SummitStatusProxy> orderStatusType;
  @FXML ComboBox<ExchangeItem> exchangeType;
  @FXML TextField securityCode;

  private final ValidatorFactory validatorFactory;

  @Inject
  public SummitOrdersWidget(
      Provider<SummitContext> summitContextProvider,
      ValidatorFactory validatorFactory,
      RequestTokenFactory requestTokenFactory,
      @Named("SummitEventBus") EventBus eventBus,
      @Named("SummitTableColumnOrderManager")
          TableColumnOrderManager summitTableColumnOrderManager) {
    super(eventBus, requestTokenFactory, summitContextProvider);
    this.validatorFactory = validatorFactory;
    // The FXML fields are only usable after createAndBindUi, so initialize and the column ordering
    // both come after it.
    setNode(FXBinder.createAndBindUi(this));

    initialize();

    // Hands ordersTable to the column order manager under the Summit orders table key; ordersTable
    // must already be bound at this point.
    summitTableColumnOrderManager.orderColumnsAndRegister(
        SummitWidgetTableConfig.SUMMIT_ORDERS_ORDERS_TABLE_ORDERING_KEY.getValue(), ordersTable);
  }

  private void initialize() {
    configureDateRange();
    initChoiceBoxes();
    securityCode.textProperty().addListener(new UpperCaseChangeListener(securityCode.textProperty()));
  }

  private void initChoiceBoxes() {
    exchangeType.setConverter(new ExchangeItemStringConverter());
    orderStatusType.setConverter(
        new ComboBoxStringConverter<SummitStatusProxy>() {
          @Override
          public String toString(SummitStatusProxy value) {
            // The combo is shown empty until the statuses arrive.
            return value != null ? value.getDescription() : "";
          }
        });

    ExchangeMarket[] values = ExchangeMarket.values();
    List<ExchangeItem> items = new ArrayList<>(values.length + 1);
    // An ExchangeItem wrapping null stands for all exchanges and is kept at index 0, because
    // fetchOrders treats any index above 0 as a concrete exchange. Every ExchangeMarket except AU
    // follows in declaration order.
    ExchangeItem exchangeItemAll = new ExchangeItem(null);
    items.add(0, exchangeItemAll);
    for (ExchangeMarket value : values) {
      if (value != ExchangeMarket.AU) {
        ExchangeItem item = new ExchangeItem(value);
        items.add(item);
      }
    }
    exchangeType.getItems().setAll(items);
    // Starting on index 0 means a search is not filtered by exchange until the user picks a
    // market.
    exchangeType.getSelectionModel().selectFirst();

    // Statuses load asynchronously. Until onSuccess runs, the status combo is empty and has no
    // selection. A search before then sends no status filter, because the selected index is -1.
    context()
        .getOrderStatuses()
        .fire(
            new AbstractReceiver<List<SummitStatusProxy>>() {
              @Override
              public void onSuccess(List<SummitStatusProxy> response) {
                ObservableList<SummitStatusProxy> items = orderStatusType.getItems();
                // Clearing first means a repeated load replaces the list instead of appending to
                // it.
                items.clear();
                // The placeholder has a null status and the description ALL. It sits at index 0 so
                // fetchOrders skips the status filter while it is selected.
                items.add(
                    0,
                    new SummitStatusProxy() {
                      @Override
                      public String getStatus() {
                        return null;
                      }

                      @Override
                      public String getDescription() {
                        return "ALL";
                      }
                    });
                items.addAll(response);

                orderStatusType.getSelectionModel().selectFirst();
              }
            });

    // The side combo holds every BuySellTypeProxy constant and starts on the first; only BUY and
    // SELL add a side filter in fetchOrders.
    buySellType.getItems().setAll(BuySellTypeProxy.values());
    buySellType.getSelectionModel().selectFirst();
  }
  
  private void configureDateRange() {
    fromDate.setDateFormat(Formats.DD_MM_YYYY);
    toDate.setDateFormat(Formats.DD_MM_YYYY);

    Calendar cal = Calendar.getInstance(); // TimeProviderAspect shifts this to server time
    // toDate is set to the last millisecond of the current day.
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 999);
    toDate.setDateValue(cal.getTime());

    // The same calendar is reset to midnight and moved back three months, so fromDate is the start
    // of the day three months earlier. Calendar clamps the day of month, so day 31 moved back into
    // a 30-day month becomes day 30.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.MONTH, -3);
    fromDate.setDateValue(cal.getTime());
  }

  @Override
  protected void onAccountSelected() {
    // Adviser and name are filled for any selected account, but the account number and the order
    // search need a non-null account id.
    AccountProxy account = getAccount();
    if (account != null) {
      AccountIdProxy accountId = account.getAccountId();
      adviser.setText(getAdviserText(account.getAdviserCodeId()));
      accountName.setText(account.getAccountName());
      if (accountId != null) {
        accountNumber.setText(accountId.getAccountNumber());
        fetchOrders(accountId);
      }
    }
  }

  private void fetchOrders(AccountIdProxy accountId) {
    // The token is taken before the request is built and checked in the reply; the table is filled
    // only if token.isCurrent() still holds when the orders arrive.
    RequestToken token = token();

    // The table is emptied at once, so it stays empty until a reply that is still current arrives.
    ordersTable.getItems().clear();

    SummitOrderRequestProxy createProxy =
        EntityProxy.createProxy(SummitOrderRequestProxy.class);

    SingleSelectionModel<ExchangeItem> exchangeSelectionModel =
        exchangeType.getSelectionModel();
    // Index 0 is the all-exchanges entry and -1 means no selection, so only a real market sets
    // exchangeCode, using its display name.
    if (exchangeSelectionModel.getSelectedIndex() > 0) {
      createProxy
          .exchangeCodeProperty()
          .setValue(exchangeSelectionModel.getSelectedItem().getItem().getDisplayName());
    }

    SingleSelectionModel<SummitStatusProxy> statusSelectionModel =
        orderStatusType.getSelectionModel();
    // The filter sent is the status description, not getStatus(). Index 0 is the ALL placeholder,
    // and -1 means statuses have not loaded yet.
    if (statusSelectionModel.getSelectedIndex() > 0) {
      createProxy
          .orderStatusProperty()
          .setValue(statusSelectionModel.getSelectedItem().getDescription());
    }

    BuySellTypeProxy selectedSide = buySellType.getSelectionModel().getSelectedItem();
    // BUY and SELL map to the codes B and S; any other selection, or none, leaves side unset.
    if (selectedSide == BuySellTypeProxy.BUY) {
      createProxy.sideProperty().setValue("B");
    } else if (selectedSide == BuySellTypeProxy.SELL) {
      createProxy.sideProperty().setValue("S");
    }

    // Security code and account id are set on every request, even when the text field is empty.
    createProxy.securityCodeProperty().setValue(securityCode.getText());
    createProxy.accountIdProperty().setValue(accountId);
    // The field dates go through DateUtil.startOfDay and endOfDay before they are placed in the
    // request, rather than being sent as held.
    createProxy.fromDateProperty().setValue(DateUtil.startOfDay(fromDate.getDateValue()));
    createProxy.toDateProperty().setValue(DateUtil.endOfDay(toDate.getDateValue()));

    context()
        .getOrders(createProxy)
        .fire(
            new AbstractReceiver<List<SummitOrderProxy>>(getWidgetProgress(), getNode()) {
              @Override
              public void onSuccess(List<SummitOrderProxy> response) {
                if (token.isCurrent()) {
                  ordersTable.getItems().setAll(response);
                }
              }
            });
  }

  @FXML
  public void onSearch(ActionEvent event) {
    AccountProxy accountProxy = getAccount();
    if (accountProxy != null) {
      fetchOrders(accountProxy.getAccountId());
    }
  }
}
