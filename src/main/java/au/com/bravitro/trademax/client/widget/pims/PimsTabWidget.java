/*
 * Base class for tabs that follow an account and a selected flag bound from a parent widget. A
 * change of account starts a linked-account lookup and calls a subclass hook; subclasses plug in
 * through onInit, onSelected, onAccountChanged and onDestroy. The expected call order is
 * construct, init and later destroy: init binds the properties and destroy unbinds and resets
 * them. ContextMenuBinding builds a per-row order menu from these properties and the permissions
 * read at construction. Through an adapter it offers placing an order, closing an option position
 * or rolling the selected options through the TMC order pad.
 */
package au.com.bravitro.trademax.client.widget.pims;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.holdings.PimsValuedOptionHolding;

import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

import org.apache.shiro.SecurityUtils;

public abstract class PimsTabWidget {

  /**
   * Bound to the parent's account in init; each change runs accountChanged.
   */
  private final ObjectProperty<AccountProxy> accountProperty = new SimpleObjectProperty<AccountProxy>();
  /**
   * Filled from the linked-account lookup in accountChanged, and null when no account is set.
   */
  private final ObjectProperty<AccountProxy> linkedAccountProperty = new SimpleObjectProperty<AccountProxy>();
  private final BooleanProperty selectedProperty = new SimpleBooleanProperty(false);

  private final Node node;

  protected final RequestTokenFactory requestTokenFactory;
  protected final Provider<PimsContext> pimsContextProvider;
  protected final Provider<OrderPadPresenter> orderPadPresenterProvider;
  protected final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
  protected final boolean isOrderEntryPermitted;
  protected final boolean isTMCOrderEntryPermitted;
  protected final boolean isExecuteOptionsPermitted;

  /**
   * Set in init and cleared in destroy, so it is null before init and after destroy.
   */
  private WidgetProgress widgetProgress;
  private PimsWidget parentWidget;

  protected PimsTabWidget(
      RequestTokenFactory requestTokenFactory,
      Provider<PimsContext> pimsContextProvider,
      Provider<OrderPadPresenter> orderPadPresenterProvider,
      Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider) {
    // A null node makes the main constructor build the node with createNode.
    this(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider, null);
  }

  protected PimsTabWidget(
      RequestTokenFactory requestTokenFactory,
      Provider<PimsContext> pimsContextProvider,
      Provider<OrderPadPresenter> orderPadPresenterProvider,
      Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
      Node node) {
    this.requestTokenFactory = requestTokenFactory;
    this.pimsContextProvider = pimsContextProvider;
    this.orderPadPresenterProvider = orderPadPresenterProvider;
    this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
    // createNode runs inside this constructor, so an override runs before any subclass constructor
    // body or field initialisers have completed.
    this.node = (node != null) ? node : createNode();

    // Fires on every change, whether true or false; onSelected implementations can read isSelected
    // to tell which.
    this.selectedProperty.addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        selected();
      }
    });

    this.accountProperty.addListener(new ChangeListener<AccountProxy>() {
      @Override
      public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
        accountChanged();
      }
    });

    // Permissions are read once from the current Shiro subject; changes made after construction
    // are not seen by this widget.
    this.isOrderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY);
    this.isTMCOrderEntryPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY);
    this.isExecuteOptionsPermitted = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_OPTIONS);
  }

  /**
   * With an account set, fires a linked-account request and stores the response only in onSuccess.
   * onAccountChanged is called right after the request is fired, without waiting for the response.
   * A null account clears the linked account at once.
   */
  private void accountChanged() {
    AccountProxy account = accountProperty.getValue();
    if (account != null) {
      PimsContext pimsContext = pimsContextProvider.get();
      pimsContext.getLinkedAccount(account.getAccountId()).fire(new AbstractReceiver<AccountProxy>() {
        @Override
        public void onSuccess(AccountProxy response) {
          linkedAccountProperty.setValue(response);
        }
      });
    } else {
      linkedAccountProperty.setValue(null);
    }
    onAccountChanged();
  }

  protected void onAccountChanged() {
  }

  private void selected() {
    onSelected();
  }

  protected void onSelected() {
  }

  protected Node createNode() {
    return FXBinder.createAndBindUi(this);
  }
  
  /**
   * onInit runs before binding, so subclass setup is in place when the bindings change the values
   * and trigger accountChanged and selected.
   */
  public final void init(ObservableValue<AccountProxy> account, ObservableValue<Boolean> selected, PimsWidget parentWidget, WidgetProgress widgetProgress) {
    this.parentWidget = parentWidget;
    this.widgetProgress = widgetProgress;
    onInit();
    accountProperty.bind(account);
    selectedProperty.bind(selected);
  }

  protected void onInit() {
  }

  /**
   * onDestroy runs while the properties are still bound. Resetting the account to null then runs
   * accountChanged, which clears the linked account and calls onAccountChanged. Resetting selected
   * to false calls onSelected if the tab was selected.
   */
  public final void destroy() {
    onDestroy();

    accountProperty.unbind();
    accountProperty.setValue(null);

    selectedProperty.unbind();
    selectedProperty.setValue(false);

    widgetProgress = null;
  }

  protected void onDestroy() {
  }

  public final ReadOnlyProperty<AccountProxy> accountProperty() {
    return accountProperty;
  }

  public final ReadOnlyProperty<AccountProxy> linkedAccountProperty() {
    return linkedAccountProperty;
  }

  public final ReadOnlyBooleanProperty selectedProperty() {
    return selectedProperty;
  }

  public final WidgetProgress getWidgetProgress() {
    return widgetProgress;
  }

  public final Node getNode() {
    return node;
  }

  protected AccountIdProxy getAccountId() {
    AccountProxy account = accountProperty.getValue();
    return (account != null) ? account.getAccountId() : null;
  }

  protected boolean isSelected() {
    return selectedProperty().get();
  }

  /**
   * A null list leaves the table empty rather than keeping the old rows.
   */
  protected <T> void displayInTable(TableView<T> tableView, List<T> items) {
    tableView.getItems().clear();
    if (items != null) {
      tableView.getItems().addAll(items);
    }
  }

  /**
   * Maps the filter value "All" to null and returns every other value, including null, unchanged.
   */
  protected String maskNull(String s) {
    return ((s != null) && "All".equals(s)) ? null : s;
  }

  protected PimsWidget getParentWidget() {
    return parentWidget;
  }

  /**
   * Context menu for the selected row of a table, recomputed whenever the selected item, the
   * account or the linked account changes. It is null whenever no menu applies.
   */
  public class ContextMenuBinding<T> extends ObjectBinding<ContextMenu> {

    private final ObservableValue<T> property;
    private final ContextMenuBindingAdapter<T> adapter;

    public ContextMenuBinding(ObservableValue<T> property, ContextMenuBindingAdapter<T> adapter) {
      this.property = property;
      this.adapter = adapter;
      // Listens to the account properties as well as the item, because the chosen order account
      // depends on both.
      this.bind(property, accountProperty, linkedAccountProperty);
    }

    @Override
    public void dispose() {
      // Removes the same three dependencies added in the constructor so the binding can be
      // discarded.
      unbind(property, accountProperty, linkedAccountProperty);
    }

    @Override
    protected ContextMenu computeValue() {
      T selectedItem = property.getValue();
      if (selectedItem == null) {
        return null;
      }

      final InstrumentId instrumentId = adapter.getInstrumentId(selectedItem);
      if (instrumentId==null) {
        return null;
      }

      adapter.getSecurityCode(selectedItem);
      if (!adapter.isInstrumentActive(selectedItem)) {
        return null;
      }

      boolean isOption = adapter.isOption(selectedItem);
      // Options require the execute-options permission, and every other instrument requires the
      // order-entry permission.
      boolean permitted = (isOrderEntryPermitted && !isOption) || (isExecuteOptionsPermitted && isOption);
      if (!permitted) {
        return null;
      }

      String exchangeCode = adapter.getExchangeCode(selectedItem);
      if (!"ASX".equals(exchangeCode)) {
        return null;
      }

      Boolean isEquity = adapter.isEquity(selectedItem);
      final AccountProxy selectedAccount = accountProperty.getValue();
      // Dereferences the account without a null check, so an account must be set whenever a row
      // can be selected.
      final AccountSourceProxy selectedAccountSource = selectedAccount.getAccountId().getAccountSource();
      final AccountProxy linkedAccount = linkedAccountProperty.getValue();
      AccountProxy accountForOrder = selectedAccount;
      // Orders go to the linked account when the selected account cannot hold this kind of instrument
      if ((linkedAccount != null) && 
          ((isEquity && selectedAccountSource==AccountSourceProxy.PIMS_DCA) ||
              (!isEquity && selectedAccountSource==AccountSourceProxy.PIMS_SHARES))) {
        // For example, an equity row on a PIMS_DCA account with a linked account orders against
        // the linked account; without a linked account the selected account is used.
        accountForOrder = linkedAccount;
      }
      // Final copy so the anonymous handlers below can capture the chosen account.
      final AccountProxy account = accountForOrder;
      
      ContextMenu contextMenu = new ContextMenu();
      // "Place order" is added to every menu that gets this far; it opens the order pad for the
      // instrument and account only.
      contextMenu.getItems().add(createMenuItem("Place order", new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent actionEvent) {
          orderPadPresenterProvider.get().start(
              OrderPadParameters
                  .newBuilder()
                  .instrumentId(instrumentId)
                  .account(account)
                  .build(),
                  getNode());
        }
      }));
      // Options also get "Close position", but only when the adapter reports a side.
      if (isOption) {
        final SideTypeProxy side = adapter.getSide(selectedItem);
        final BigDecimal units = adapter.getUnits(selectedItem);
        if (side != null) {
          // Closing reverses the held side, so a BUY holding opens a SELL order for the same
          // units.
          final SideTypeProxy oppositeSide = (side == SideTypeProxy.BUY) ? SideTypeProxy.SELL : SideTypeProxy.BUY;
          contextMenu.getItems().add(createMenuItem("Close position", new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
              orderPadPresenterProvider.get().start(
                  OrderPadParameters
                      .newBuilder()
                      .instrumentId(instrumentId)
                      .side(oppositeSide)
                      .units(units)
                      .account(account)
                      .build(),
                  getNode());
            }
          }));
          // "Roll position" is shown only with TMC order entry permission.
          if (isTMCOrderEntryPermitted) {
            contextMenu.getItems().add(createMenuItem("Roll position", new EventHandler<ActionEvent>() {
              @Override
              public void handle(ActionEvent actionEvent) {
                // Builds legs from every checked PimsValuedOptionHolding in the whole table, not
                // just the right-clicked row. Each leg is a CLOSE on ASX with the side opposite to
                // the holding.
                List<OrderLeg> orderLegs = new ArrayList<>();
                for (T t : adapter.getTable().getItems()) {
                  if (t instanceof PimsValuedOptionHolding) {
                    PimsValuedOptionHolding option = (PimsValuedOptionHolding) t;
                    if (option.isSelected()) {
                      orderLegs.add(new OrderLeg(
                          option.getInstrumentId(),
                          Exchange.ASX,
                          adapter.getSecurityCode(t),
                          null, 
                          1,
                          (adapter.getSide(t) == SideTypeProxy.BUY) ? Order.SideType.SELL : Order.SideType.BUY,
                              Order.PositionType.CLOSE, 
                              BigDecimal.ZERO));
                    }
                  }
                }

                // More than four checked rows shows an error; zero rows does nothing, and one to
                // four open the TMC order pad.
                if (orderLegs.size() > 4) {
                  new MessageBox().showMessage(getNode(), "Error",
                      "A maximum of 4 rows can be selected.",
                      new MessageBox.ButtonDescriptor[0]);
                } else if (!orderLegs.isEmpty()) {
                  OrderPadParameters parameters = OrderPadParameters.newBuilder()
                      .legs(orderLegs).account(account).build();
                  tmcOrderPadPresenterProvider.get().start(parameters, getNode());
                }
              }
            }));
          }
        }
      }
      return contextMenu;
    }
  }

  /**
   * Supplies the row-specific facts ContextMenuBinding needs, so the same menu logic serves any
   * table row type.
   */
  public interface ContextMenuBindingAdapter<T> {
    TableView<T> getTable();
    InstrumentId getInstrumentId(T value);
    boolean isInstrumentActive(T value);
    boolean isOption(T value);
    boolean isEquity(T value);
    String getExchangeCode(T value);
    String getSecurityCode(T value);
    SideTypeProxy getSide(T value);
    BigDecimal getUnits(T value);
  }

  private MenuItem createMenuItem(String text, EventHandler action) {
    MenuItem menuItem = new MenuItem(text);
    menuItem.setOnAction(action);
    return menuItem;
  }

  /**
   * Opens the order pad for an instrument and account, the same action as the "Place order" menu
   * item.
   */
  protected void placeOrder(final InstrumentId instrumentId, final AccountProxy account) {
    orderPadPresenterProvider.get().start(
      OrderPadParameters
          .newBuilder()
          .instrumentId(instrumentId)
          .account(account)
          .build(),
          getNode());
  }
}
