/*
 * Adds a "Selection Mode" submenu with Single and Multiple radio items to an orders tab's widget
 * context menu, and keeps it in two-way sync with the view's multipleSelectionDisabled property.
 * The submenu is built once, in the constructor, and only when the subclass's
 * includeSelectionModeInMenu returns true. Otherwise it stays null, and install and uninstall do
 * nothing. setWidgetContextMenu must be called before the tab is activated, because
 * setActive(true) adds the submenu to that context menu and setActive(false) removes it again.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AuthoriserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.HasWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.allocations.OrderAllocationsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public abstract class AbstractSelectionModeOrdersTabPresenter<P extends AbstractSelectionModeOrdersTabPresenter<P, V>, V extends AbstractSelectionModeOrdersTabView<P, V>>
    extends AbstractOrdersTabPresenter<P, V> {

  /**
   * Null when the subclass opts out of the submenu; installModeContextMenu and
   * uninstallModeContextMenu test it before touching the context menu.
   */
  private final Menu selectionModeMenu;

  /**
   * Both radio items are created for every instance, but they join a toggle group and appear in a
   * menu only when the submenu is built.
   */
  private final RadioMenuItem single = new RadioMenuItem("Single");
  private final RadioMenuItem multiple = new RadioMenuItem("Multiple");

  private HasWidgetContextMenu hasWidgetContextMenu;

  public AbstractSelectionModeOrdersTabPresenter(V view, Provider<AdviserTradingContext> adviserTradingContextProvider, Provider<AuthoriserTradingContext> authoriserTradingContextProvider, Provider<OperatorTradingContext> operatorTradingContextProvider, TradingResultHelper tradingResultHelper, PresenterFactory presenterFactory, OrderPadPresenterFactory orderPadPresenterFactory, OrdersData ordersData, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, MarketData marketData, AppContext appContext, EventBus eventBus, OperatorWorkingTickHelper operatorWorkingTickHelper, Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider, Provider<ClientContext> clientContextProvider, Provider<MessageBox> messageBoxProvider, Provider<OrderAllocationsContext> orderAllocationsContextProvider, MessageBox messageBox) {
    super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider, tradingResultHelper, presenterFactory, orderPadPresenterFactory, ordersData, backOfficeAccountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper, orderAllocationsPresenterProvider, clientContextProvider, messageBoxProvider, orderAllocationsContextProvider, messageBox);
    // Runs inside this constructor, so a subclass's includeSelectionModeInMenu override is invoked
    // before the subclass's own fields are assigned and must not depend on them.
    selectionModeMenu = createSelectionModeMenu();
  }

  @Override
  public void setWidgetContextMenu(HasWidgetContextMenu hasWidgetContextMenu) {
    super.setWidgetContextMenu(hasWidgetContextMenu);
    this.hasWidgetContextMenu = hasWidgetContextMenu;
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    // Adding on activation and removing on deactivation keeps the submenu in the shared context
    // menu only while this tab is active.
    if (active) {
      installModeContextMenu();
    } else {
      uninstallModeContextMenu();
    }
  }

  /**
   * Queried once, during construction; a later change in its answer neither adds nor removes the
   * submenu.
   */
  public abstract boolean includeSelectionModeInMenu();

  private Menu createSelectionModeMenu() {
    if(!includeSelectionModeInMenu()){
      return null;
    }
    ToggleGroup group = new ToggleGroup();
    single.setToggleGroup(group);
    multiple.setToggleGroup(group);
    // The initial toggle mirrors the view's current state. The view starts with multiple selection
    // disabled, so Single is selected unless that state was changed beforehand.
    group.selectToggle(getView().isMultipleSelectionDisabled() ? single : multiple);
    group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
      @Override
      public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle,
          Toggle newToggle) {
        // Single selected means multiple selection is disabled, so choosing Multiple sets the view
        // property to false.
        getView().setMultipleSelectionDisabled(single.isSelected());
      }
    });
    getView().multipleSelectionDisabledProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
          Boolean newValue) {
        // Reverse direction, for example when a saved selection mode is restored. The two
        // listeners do not loop, because re-selecting the toggle that is already selected, or
        // setting an equal value, fires no further change.
        group.selectToggle(newValue ? single : multiple);
      }
    });
    return new Menu("Selection Mode", null, new MenuItem[]{single, multiple});
  }


  protected void installModeContextMenu() {
    if (selectionModeMenu == null) {
      return;
    }
    // Relies on setWidgetContextMenu having been called first; a null hasWidgetContextMenu would
    // throw here.
    ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();
    contextMenu.getItems().add(selectionModeMenu);
  }

  protected void uninstallModeContextMenu() {
    if (selectionModeMenu == null) {
      return;
    }
    ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();
    contextMenu.getItems().remove(selectionModeMenu);
  }

}
