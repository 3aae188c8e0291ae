/*
 * Shows a table of live price rows for the instruments of one watch list at a time, and lets the
 * user edit, save, clone, rename, delete, export and switch lists from the widget's context menu.
 * The shown list is held in currentWatchList and is one of three kinds: the unsaved scratch list
 * internalWatchList, the read-only securityCodeGroupWatchList filled from a security code group,
 * or a saved list owned by WatchListManager. When the current list or its instrument codes change,
 * listeners call addItems and removeItems. These open or close one price subscription per code and
 * keep priceDataItems, the table's backing list, in step. Instruments picked in the header search
 * arrive through the widget context's instrument code and are added to the current list. The view
 * lifecycle sets the order: viewWillShow builds the table, viewDidShow attaches listeners before
 * choosing the list, and viewWillHide clears the current list before detaching, so every
 * subscription is closed.
 */
package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.SecurityCodeGroupProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.security.ClientOrderTypePermission;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.alerts.price.compact.CompactPriceVolumeAlertPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Extends the instrument-search widget; the inherited widget context supplies the name, instrument
 * code and user data that this widget reads and writes.
 */
public class WatchListWidget extends AbstractWidgetWithInstrumentCodeSearch {
  private static final Logger logger = Logger.getLogger(WatchListWidget.class.getName());
  public static final String WATCH_LIST_POSITIVE_NUMBER = "watchListPositiveNumber";
  public static final String WATCH_LIST_NEUTRAL_NUMBER = "watchListNeutralNumber";
  public static final String WATCH_LIST_NEGATIVE_NUMBER = "watchListNegativeNumber";
  /**
   * Keys under which the table's sort, column-order and visible-column specs are kept in the
   * widget context's user data; onInit reads them and widgetContextWillSave writes them.
   */
  private static final String SORTING_KEY = "ColumnSort";
  private static final String ORDERING_KEY = "OrderSort";
  private static final String VISIBLE_KEY = "VisibleColumns";

  private static final String WATCHLIST_UNSAVED_TITLE = "Watchlist Not Saved";
  private static final String WATCHLIST_UNSAVED_MESSAGE = "You have not saved the current Watchlist. Press \"Cancel\" to go back and Save or \"Ok\" to proceed without saving your Watchlist";
  private static final String WATCHLIST_DELETE_TITLE = "Delete Watchlist";
  private static final String WATCHLIST_DELETE_MESSAGE = "Are you sure you want to delete the current Watchlist? Press \"Cancel\" to go back or \"Ok\" to proceed";

  private final WatchListManager watchlistManager;
  private final Provider<OrderPadPresenter> orderPadPresenterProvider;
  private final EventBus eventBus;
  private final WidgetContextFactory widgetContextFactory;
  private final InstrumentPriceDataSubscriptionManager subscriptionManager;
  private final Provider<AlertManagementContext> alertManagementContextProvider;
  private final Provider<CompactPriceVolumeAlertPresenter> alertPresenterProvider;
  private final CsvExporter csvExporter;
  private final MessageBox messageBox;

  /**
   * Menu handed in by configureContextMenu; updateContextMenu refills its items and expects it to
   * have been set already.
   */
  private ContextMenu contextMenu;
  /**
   * Exists only between viewWillShow and viewDidHide and is null otherwise, which
   * widgetContextWillSave and updateContextMenu check.
   */
  private WatchListTableView tableView;
  /**
   * Last known table layout specs, refreshed from the table when it hides or the context saves,
   * and reapplied in viewDidShow when not null.
   */
  private String sortSpec;
  private String orderSpec;
  private String visibleColumnSpec;
  /**
   * Bound to the shown list's name while a list is current. Its listener copies each value into
   * the context name, which displayFirstWatchList later uses to restore the same list, and the
   * widget subtitle is bound to it in onInit.
   */
  private final SimpleStringProperty watchlistNameProperty = new SimpleStringProperty("");

  /**
   * Set when the search adds a new code to the scratch list and reset by clearInternalWatchList;
   * isInternalWatchListModified also requires the scratch list to be non-empty.
   */
  private boolean internalWatchListModified = false;

  /**
   * Rows shown by the table; viewWillShow builds each new table over this same list.
   */
  private final ObservableList<InstrumentPriceData> priceDataItems =
      FXCollections.observableArrayList();
  /**
   * Index of the rows by code, so removeItems can find the row to drop for each removed code.
   */
  private final Map<InstrumentCode, InstrumentPriceData> priceDataItemsByInstrumentCode =
      new HashMap<InstrumentCode, InstrumentPriceData>();
  /**
   * One open subscription per code; contextListener also checks it to skip codes already shown in
   * the scratch list.
   */
  private final Map<InstrumentCode, SubscriptionHandle> handles =
      new HashMap<InstrumentCode, SubscriptionHandle>();

  /**
   * The list being shown. currentWatchListListener reacts to every change of it while the view is
   * shown, and null means nothing is shown.
   */
  private final SimpleObjectProperty<WatchListProxy> currentWatchList =
      new SimpleObjectProperty<WatchListProxy>();

  /**
   * Unsaved scratch list backed by its own properties and named "Not Saved"; its id is never set.
   * New Watchlist reuses this same object after emptying it.
   */
  private final WatchListProxy internalWatchList = new WatchListProxy() {
    private final SimpleObjectProperty<Integer> idProperty = new SimpleObjectProperty<Integer>();
    private final StringProperty nameProperty = new SimpleStringProperty("Not Saved");
    private final ListProperty<InstrumentCodeProxy> instrumentCodesProperty =
        new SimpleListProperty<InstrumentCodeProxy>(FXCollections
            .<InstrumentCodeProxy>observableArrayList());

    @Override
    public ReadOnlyProperty<Integer> idProperty() {
      return idProperty;
    }

    @Override
    public StringProperty nameProperty() {
      return nameProperty;
    }

    @Override
    public ListProperty<InstrumentCodeProxy> instrumentCodesProperty() {
      return instrumentCodesProperty;
    }
  };

  /**
   * Single reusable, read-only holder for whichever security code group is shown;
   * buildAndSwitchToSecurityCodeGroup refills its name and codes on every switch.
   */
  private final WatchListProxy securityCodeGroupWatchList = new WatchListProxy() {
    private final SimpleObjectProperty<Integer> idProperty = new SimpleObjectProperty<Integer>();
    private final StringProperty nameProperty = new SimpleStringProperty();
    private final ListProperty<InstrumentCodeProxy> instrumentCodesProperty =
        new SimpleListProperty<InstrumentCodeProxy>(FXCollections
            .<InstrumentCodeProxy>observableArrayList());

    @Override
    public ReadOnlyProperty<Integer> idProperty() {
      return idProperty;
    }

    @Override
    public StringProperty nameProperty() {
      return nameProperty;
    }

    @Override
    public ListProperty<InstrumentCodeProxy> instrumentCodesProperty() {
      return instrumentCodesProperty;
    }
  };

  /**
   * Copies the instrument id, exchange market and currency of a code into a new proxy.
   * createInstrumentCode does the reverse, and the pair lets the lists hold proxies while the maps
   * are keyed by InstrumentCode.
   */
  private InstrumentCodeProxy createInstrumentCodeProxy(InstrumentCode instrumentCode) {
    InstrumentCodeProxy proxy = EntityProxy.createProxy(InstrumentCodeProxy.class);
    proxy.setInstrumentId(instrumentCode.getInstrumentId().getId());
    proxy.setExchangeMarket(instrumentCode.getExchangeMarket());
    proxy.setCurrencyCode(instrumentCode.getCurrencyCode());
    return proxy;
  }

  private InstrumentCode createInstrumentCode(InstrumentCodeProxy proxy) {
    return new InstrumentCode(InstrumentId.forId(proxy.getInstrumentId()), proxy.getExchangeMarket(),
        proxy.getCurrencyCode());
  }

  /**
   * Guice supplies the collaborators; the providers are only resolved when an order pad, alert
   * presenter or alert context is needed by a menu action.
   */
  @Inject
  protected WatchListWidget(
    WatchListManager watchlistManager,
    Provider<OrderPadPresenter> orderPadPresenterProvider,
    Provider<ClientContext> clientContextProvider,
    EventBus eventBus,
    WidgetContextFactory widgetContextFactory,
    InstrumentPriceDataSubscriptionManager subscriptionManager,
    Provider<AlertManagementContext> alertManagementContextProvider,
    Provider<CompactPriceVolumeAlertPresenter> alertPresenterProvider,
    CsvExporter csvExporter,
    MessageBox messageBox) {
    super(WidgetType.WIDGET_WATCH_LIST, clientContextProvider);
    this.watchlistManager = watchlistManager;
    this.orderPadPresenterProvider = orderPadPresenterProvider;
    this.widgetContextFactory = widgetContextFactory;
    this.eventBus = eventBus;
    this.subscriptionManager = subscriptionManager;
    this.alertManagementContextProvider = alertManagementContextProvider;
    this.alertPresenterProvider = alertPresenterProvider;
    this.csvExporter = csvExporter;
    this.messageBox = messageBox;

    initWidget(null);

    // Copies every change of the displayed list name into the widget context name.
    watchlistNameProperty.addListener(watchListNameListener);
  }

  @Override
  public boolean isF4Supported() {
    return false;
  }

  @Override
  public Node getNode() {
    return tableView;
  }

  /**
   * Builds a new table over priceDataItems on each showing. A click on a row's news indicator
   * opens the filtered live announcements widget as a popup, using a fresh widget context that
   * carries that row's instrument code, id and instrument.
   */
  @Override
  public void viewWillShow() {
    tableView = new WatchListTableView(priceDataItems, new AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<InstrumentPriceData>() {
      @Override
      public void onNewsClicked(InstrumentPriceData instrumentPriceData, MouseEvent e) {
        WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
        widgetContext.setInstrumentCode(instrumentPriceData.getInstrumentCode());
        widgetContext.setInstrumentId(instrumentPriceData.getInstrumentId());
        widgetContext.setInstrument(instrumentPriceData.getInstrument());
        eventBus.post(new ShowWidgetAsPopupEvent(WatchListWidget.this, WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, widgetContext, e));
      }
    });
    // Refills the menu now that the table exists, so the visible-columns entry is included.
    updateContextMenu();
  }

  @Override
  public void viewDidShow() {
    listenToWatchLists();
    tableView.getSelectionModel().selectedItemProperty().addListener(selectedItemsListener);
    // Sets the row menu for any row already selected; with no selection this removes it.
    updateTableContextMenu(tableView.getSelectionModel().selectedItemProperty().getValue());
    setupDeleteByKeyHandler();

    // The current-list listener is attached before displayFirstWatchList sets the list, so that
    // set goes through currentWatchListListener and subscribes the list's instruments.
    listenToCurrentWatchList();
    displayFirstWatchList();

    // Stored specs are applied after the list is chosen: column order first, then sort, then
    // visible columns.
    if (this.orderSpec != null) {
      TableViewSortUtil.setOrderSpec(tableView, orderSpec);
    }

    if (this.sortSpec != null) {
      TableViewSortUtil.setSortSpec(tableView, sortSpec);
    }

    if (this.visibleColumnSpec != null) {
      TableViewSortUtil.setVisibleSpec(tableView, visibleColumnSpec);
    }
  }

  /**
   * Restores the list named in the widget context. It picks the first saved list with exactly that
   * name, else the first security code group with it, else the scratch list; the scratch list is
   * also used when the context has no name. For example, a context name of "Banks" with no saved
   * list of that name but a group called "Banks" switches to that group.
   */
  private void displayFirstWatchList() {
    String watchListName = getContext().nameProperty().get();

    if (watchListName != null) {
      ObservableList<WatchListProxy> watchLists = watchlistManager.getWatchLists();
      for (WatchListProxy watchList : watchLists) {
        if (watchList.nameProperty().get().equals(watchListName)) {
          currentWatchList.set(watchList);
          return;
        }
      }

      List<SecurityCodeGroupProxy> securityCodeGroups = watchlistManager.getSecurityCodeGroups();
      for (SecurityCodeGroupProxy securityCodeGroup : securityCodeGroups) {
        if (securityCodeGroup.getName().equals(watchListName)) {
          switchToSecurityCodeGroup(securityCodeGroup);
          return;
        }
      }
    }

    currentWatchList.set(internalWatchList);
  }

  @Override
  public void viewWillHide() {
    // Captures the table's layout before teardown so it can be saved or reapplied on the next
    // show.
    this.sortSpec = TableViewSortUtil.getSortSpec(tableView);
    this.orderSpec = TableViewSortUtil.getOrderSpec(tableView);
    this.visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);
    stopListeningToWatchLists();
    stopListeningToSelectionChanges();
    // Setting null while currentWatchListListener is still attached removes every row and closes
    // every subscription; detaching the listener first would leave them open.
    currentWatchList.set(null);
    stopListeningToCurrentWatchList();
    cleanUpContextMenu();
    cleanupTableContextMenu();
  }

  @Override
  public void viewDidHide() {
    // clean up the table view
    TableViewUtil.destroy(tableView);
    // A null table marks the widget as hidden for widgetContextWillSave and updateContextMenu.
    tableView = null;
  }

  @Override
  protected void onInit(WidgetContext context) {
    // Specs stay null when nothing was stored, so viewDidShow leaves the table's default layout
    // alone.
    sortSpec = context.getUserData(SORTING_KEY);
    orderSpec = context.getUserData(ORDERING_KEY);
    visibleColumnSpec = context.getUserData(VISIBLE_KEY);

    getSubTitleProperty().bind(watchlistNameProperty);
    // Instruments chosen in the header search reach the widget through the context's instrument
    // code.
    context.instrumentCodeProperty().addListener(contextListener);
    watchlistNameProperty.addListener(watchListNameListener);

    getContext().isShowHeaderSearch(true);
  }

  @Override
  public void widgetContextWillSave() {
    // While the table exists its live layout is taken; otherwise the specs captured at the last
    // hide, or loaded in onInit, are stored unchanged.
    if (tableView != null) {
      sortSpec = TableViewSortUtil.getSortSpec(tableView);
      orderSpec = TableViewSortUtil.getOrderSpec(tableView);
      visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);
    }

    getContext().setUserData(SORTING_KEY, sortSpec);
    getContext().setUserData(ORDERING_KEY, orderSpec);
    getContext().setUserData(VISIBLE_KEY, visibleColumnSpec);
  }

  @Override
  public Widget.SearchCompleteCallback headerSearchCallback(final TextField searchField) {
    // Empties the search field once a search completes.
    return () -> searchField.setText("");
  }

  /**
   * Adds the searched instrument to the current list. It goes straight into the scratch list,
   * through the manager for a saved list, and not at all for a code group; the list listener then
   * subscribes it.
   */
  private final ChangeListener<InstrumentCode> contextListener = new ChangeListener<InstrumentCode>() {
    @Override
    public void changed(ObservableValue<? extends InstrumentCode> observableValue,
        InstrumentCode oldValue, InstrumentCode newValue) {
      if (newValue != null) {
        final InstrumentCodeProxy instrumentCodeProxy = createInstrumentCodeProxy(newValue);
        final List<InstrumentCodeProxy> instrumentCodes =
            Collections.singletonList(instrumentCodeProxy);
        if (currentWatchList.get() == internalWatchList) {
          // The duplicate check uses the subscription map, so a code already shown in the scratch
          // list is not added twice and the modified flag is left as it was.
          if (!handles.containsKey(newValue)) {
            internalWatchList.instrumentCodesProperty().addAll(instrumentCodes);
            internalWatchListModified = true;
          }
        } else if (currentWatchList.get() == securityCodeGroupWatchList) {
          // you can't add to a watch-list which was loaded from a code group!
        } else {
          watchlistManager.addInstrumentCodesToWatchList(currentWatchList.get(), instrumentCodes);
        }

        // Resetting the context code to null lets the same instrument be picked again; the change
        // to null re-enters this listener and is ignored by the null check.
        getContext().setInstrumentCode(null);
      }
    }
  };

  /**
   * When the manager's lists change, a removed list that is currently shown is replaced by the
   * scratch list. The menu is always rebuilt so its list entries match the manager's lists.
   */
  private final ListChangeListener<WatchListProxy> watchListsListener =
      new ListChangeListener<WatchListProxy>() {
        @Override
        public void onChanged(Change<? extends WatchListProxy> change) {
          // reset rewinds the change so it can be walked from the start even if another listener
          // has already iterated it.
          change.reset();
          while (change.next()) {
            if (change.wasRemoved()) {
              List<? extends WatchListProxy> removed = change.getRemoved();
              for (WatchListProxy watchList : removed) {
                if (watchList.equals(currentWatchList.get())) {
                  currentWatchList.set(internalWatchList);
                  break;
                }
              }

            }
          }

          updateContextMenu();
        }
      };

  /**
   * Mirrors edits of the shown list's codes into subscriptions and rows. Each change block counts
   * as an addition if it added anything, otherwise as a removal. Copies are passed because the
   * added sub-list is a view tied to the change.
   */
  private final ListChangeListener<InstrumentCodeProxy> currentWatchListItemsListener =
      new ListChangeListener<InstrumentCodeProxy>() {
        @Override
        public void onChanged(Change<? extends InstrumentCodeProxy> change) {
          change.reset();
          while (change.next()) {
            if (change.wasAdded()) {
              List<? extends InstrumentCodeProxy> addedSubList = change.getAddedSubList();
              addItems(new ArrayList<InstrumentCodeProxy>(addedSubList));
            } else if (change.wasRemoved()) {
              List<? extends InstrumentCodeProxy> removedInstrumentIds = change.getRemoved();
              removeItems(new ArrayList<InstrumentCodeProxy>(removedInstrumentIds));
            }
          }
        }
      };

  /**
   * Moves the widget from the old list to the new one. It stops listening to the old codes and
   * drops their rows and subscriptions, then listens to the new codes, subscribes them and binds
   * the displayed name. Either side may be null, as in the first set from viewDidShow and the
   * clearing in viewWillHide.
   */
  private final ChangeListener<WatchListProxy> currentWatchListListener =
      new ChangeListener<WatchListProxy>() {
        @Override
        public void changed(ObservableValue<? extends WatchListProxy> observableValue,
            WatchListProxy oldValue, WatchListProxy newValue) {
          if (oldValue != null) {
            oldValue.instrumentCodesProperty().removeListener(currentWatchListItemsListener);
            removeItems(oldValue.instrumentCodesProperty().get());
            watchlistNameProperty.unbind();
          }

          if (newValue != null) {
            newValue.instrumentCodesProperty().addListener(currentWatchListItemsListener);
            addItems(new ArrayList<InstrumentCodeProxy>(newValue.instrumentCodesProperty().get()));
            watchlistNameProperty.bind(newValue.nameProperty());
          }

          // Menu actions depend on which kind of list is now current.
          updateContextMenu();
        }
      };

  private void stopListeningToSelectionChanges() {
    tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemsListener);
  }

  private void listenToCurrentWatchList() {
    currentWatchList.addListener(currentWatchListListener);
  }

  private void stopListeningToCurrentWatchList() {
    currentWatchList.removeListener(currentWatchListListener);
  }

  /**
   * The manager's lists are only watched while the view is shown.
   */
  private void listenToWatchLists() {
    watchlistManager.getWatchLists().addListener(watchListsListener);
  }

  private void stopListeningToWatchLists() {
    watchlistManager.getWatchLists().removeListener(watchListsListener);
  }

  private final ChangeListener<String> watchListNameListener = new ChangeListener<String>() {
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue,
        String newValue) {
      getContext().setName(newValue);
    }
  };

  /**
   * Detaches from the context and the manager and clears the current list, which removes rows and
   * subscriptions if its listener is still attached. It then releases the menu items, the subtitle
   * binding and the table.
   */
  @Override
  public void destroy() {
    super.destroy();
    getContext().instrumentCodeProperty().removeListener(contextListener);
    stopListeningToWatchLists();
    currentWatchList.set(null);
    watchlistNameProperty.removeListener(watchListNameListener);
    cleanUpContextMenu();
    getSubTitleProperty().unbind();
    TableViewUtil.destroy(tableView);
  }

  /**
   * Releases every item of the widget menu, including those nested in submenus, before the menu is
   * refilled; saved-list entries hold a binding to their list's name that must be dropped.
   */
  private void cleanUpContextMenu() {
    if (contextMenu != null) {
      ObservableList<MenuItem> items = contextMenu.getItems();
      for (MenuItem item : items) {
        cleanupMenuItem(item);
      }
    }
  }

  /**
   * Recurses into submenus first, then releases the item's own text binding and calls dispose on
   * items that implement Disposable.
   */
  private void cleanupMenuItem(MenuItem item) {
    if (item instanceof Menu) {
      Menu menu = (Menu) item;
      for (MenuItem menuItem : menu.getItems()) {
        cleanupMenuItem(menuItem);
      }
    }

    item.textProperty().unbind();
    if (item instanceof Disposable) {
      Disposable disposable = (Disposable) item;
      disposable.dispose();
    }
  }

  /**
   * Rebuilds the row menu whenever the selected row changes.
   */
  private final ChangeListener<InstrumentPriceData> selectedItemsListener = new ChangeListener<InstrumentPriceData>() {
    @Override
    public void changed(ObservableValue<? extends InstrumentPriceData> observableValue,
        InstrumentPriceData instrumentPriceData, InstrumentPriceData newValue) {
      updateTableContextMenu(newValue);
    }
  };

  private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action) {
    MenuItem menuItem = new MenuItem(text);
    menuItem.setOnAction(action);
    return menuItem;
  }

  /**
   * Builds the row menu for the current selection; each action reads the selected row again when
   * clicked. Place Order is added only when canPlaceOrder allows it for the row selected while the
   * menu is built.
   */
  private ContextMenu createTableContextMenu() {
    ContextMenu tableContextMenu = new ContextMenu();
    tableContextMenu.getItems().add(createMenuItem("Delete Instrument", new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent actionEvent) {
        removeByInstrumentPriceData(tableView.getSelectionModel().getSelectedItem());
      }
    }));
    if (canPlaceOrder(tableView.getSelectionModel().getSelectedItem())) {
      tableContextMenu.getItems().add(createMenuItem("Place Order", new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent actionEvent) {
          InstrumentPriceData instrumentPriceData = tableView.getSelectionModel().getSelectedItem();
          // Opens an order pad prefilled with the row's instrument, exchange market and currency,
          // anchored on the table.
          orderPadPresenterProvider.get().start(OrderPadParameters
              .newBuilder()
              .instrumentId(instrumentPriceData.getInstrumentId())
              .exchangeMarket(instrumentPriceData.getExchangeMarket())
              .currencyCode(instrumentPriceData.getCurrencyCode())
              .build(), getNode());
        }
      }));
    }
    tableContextMenu.getItems().add(createMenuItem("Create News Alert", new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent actionEvent) {
        InstrumentPriceData selectedItem = tableView.getSelectionModel().getSelectedItem();
        final Instrument instrument = selectedItem.getInstrument();
        // No alert is created for a row without an instrument. Once the server call succeeds, a
        // notification names the instrument by its security and exchange code.
        if (instrument != null) {
          final String description = instrument.getSecurityAndExchangeCode();
          alertManagementContextProvider
            .get()
            .addAlert(createNewsAlert(instrument))
            .fire(new AbstractReceiver<Void>() {
              @Override
              public void onSuccess(Void response) {
                WatchListWidget.this.eventBus.post(new ShowNotificationEvent(description, "News alert successfully created."));
              }
            });
        }
      }
    }));
    tableContextMenu.getItems().add(createMenuItem("Create Price Alert", new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent actionEvent) {
        InstrumentPriceData selectedItem = tableView.getSelectionModel().getSelectedItem();
        InstrumentId instrumentId = selectedItem.getInstrumentId();
        if (instrumentId != null) {
          // The price alert form is prefilled with the row's instrument id and last price and
          // opened over the table; its done callback posts the notification.
          BigDecimal lastPrice = selectedItem.lastProperty().get();
          final String description = selectedItem.getInstrument().getSecurityAndExchangeCode();
          alertPresenterProvider
            .get()
            .setInstrument(instrumentId.getId(), description, lastPrice)
            .callback(new CompactPriceVolumeAlertPresenter.Callback() {
              @Override
              public void done() {
                WatchListWidget.this.eventBus.post(new ShowNotificationEvent(description, "Price alert successfully created."));
              }
            })
            .start(getNode());
        }
      }
    }));
    return tableContextMenu;
  }

  /**
   * Each non-null selection announces the instrument to other widgets through an
   * InstrumentSelectedEvent and gets a freshly built row menu; no selection removes the menu.
   */
  private void updateTableContextMenu(InstrumentPriceData newValue) {
    if (newValue != null) {
      eventBus.post(new InstrumentSelectedEvent(getTradeMaxWindow(), newValue.getInstrumentCode()));
      tableView.setContextMenu(createTableContextMenu());
    } else {
      tableView.setContextMenu(null);
    }
  }

  /**
   * Builds an active company-news alert for the instrument, described by its security and exchange
   * code plus " Company News"; for example, a code ABC gives "ABC Company News".
   */
  private AlertProxy createNewsAlert(Instrument instrument) {
    AlertProxy alert = EntityProxy.createProxy(AlertProxy.class);
    alert.activeProperty().setValue(Boolean.valueOf(true));
    alert.alertTypeProperty().setValue(AlertTypeProxy.COMPANY_NEWS);
    String description = instrument.getSecurityAndExchangeCode();
    alert.descriptionProperty().setValue(String.format("%s Company News", description));
    alert.instrumentIdProperty().setValue(instrument.getInstrumentId().getId());
    return alert;
  }

  /**
   * Removes the row's instrument from the current list, and the list listener then passes it to
   * removeItems. The scratch list drops the entry equal to a freshly built proxy, saved lists go
   * through the manager, and code groups are left unchanged. A null selection does nothing.
   */
  private void removeByInstrumentPriceData(InstrumentPriceData selectedItem) {
    if (selectedItem == null) {
      return;
    }
    final InstrumentCode instrumentCode = new InstrumentCode(selectedItem.getInstrumentId(), selectedItem.getExchangeMarket(), selectedItem.getCurrencyCode());
    final WatchListProxy currentWatchList = this.currentWatchList.get();
    final InstrumentCodeProxy instrumentCodeProxy = createInstrumentCodeProxy(instrumentCode);
    if (currentWatchList == internalWatchList) {
      currentWatchList.instrumentCodesProperty().remove(instrumentCodeProxy);
    }
    else if (currentWatchList == securityCodeGroupWatchList) {
      // security code groups can't be edited
    }
    else {
      watchlistManager.removeInstrumentCodeFromWatchList(currentWatchList, instrumentCodeProxy);
    }
  }

  /**
   * The Delete key on the table removes the selected row the same way as the Delete Instrument
   * item; the handler is added to each new table in viewDidShow.
   */
  private void setupDeleteByKeyHandler() {
    tableView.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent keyEvent) {
        if (KeyCode.DELETE == keyEvent.getCode()) {
          removeByInstrumentPriceData(tableView.getSelectionModel().getSelectedItem());
        }
      }
    });
  }

  private void cleanupTableContextMenu() {
    tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemsListener);
  }

  /**
   * Subscribes each code and stores its handle at once, but adds rows only in one batch, when the
   * count of subscribed callbacks reaches the count of codes. For three codes, the first two
   * callbacks only collect data and the third adds all three rows. An empty list adds nothing.
   */
  private void addItems(final List<? extends InstrumentCodeProxy> instrumentCodes) {
    final List<InstrumentPriceData> newPriceData = new ArrayList<InstrumentPriceData>();
    for (final InstrumentCodeProxy instrumentCodeProxy : instrumentCodes) {
      final InstrumentCode instrumentCode = createInstrumentCode(instrumentCodeProxy);
      handles.put(
        instrumentCode,
        subscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
          private TableColumn<InstrumentPriceData, ?> sortOrder = null;
          @Override
          public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData priceData) {
            newPriceData.add(priceData);
            if (newPriceData.size() == instrumentCodes.size()) {
              if (tableView.getSortOrder().size() > 0) {
                // stash this and add it back after we've added all the items to the table.
                // this way the items added will be properly sorted as they are added to the table.
                sortOrder = tableView.getSortOrder().get(0);
              }
              tableView.getSortOrder().clear();
              priceDataItems.addAll(newPriceData);

              for (InstrumentPriceData instrumentPriceData : newPriceData) {
                InstrumentCode priceDataInstrumentCode = instrumentPriceData.getInstrumentCode();
                // put returns any row already indexed for this code; that row is logged and its
                // index entry replaced.
                InstrumentPriceData existing = priceDataItemsByInstrumentCode.put(priceDataInstrumentCode, instrumentPriceData);
                if (existing != null) {
                  logger.warning("Price data exists for instrumentCode=" + priceDataInstrumentCode);
                }
              }

              // Only the first sort column is put back, and it is made sortable again so the table
              // re-sorts with the new rows in place.
              if (sortOrder != null) {
                tableView.getSortOrder().add(sortOrder);
                sortOrder.setSortable(true);
              }
            }
          }
        }));
    }
  }

  /**
   * Closes the subscription and finds the row for each code, then removes all those rows from the
   * table in one call. The sort order is stashed and restored only when more than one code is
   * removed. A code with no row is logged along with the rows collected so far.
   */
  private void removeItems(List<? extends InstrumentCodeProxy> instrumentCodes) {
    TableColumn<InstrumentPriceData, ?> sortOrder = null;
    if (instrumentCodes.size() > 1) {
      if (tableView.getSortOrder().size() > 0) {
        // stash this and add it back after we've removed all the items from the table.
        sortOrder = tableView.getSortOrder().get(0);
      }
      tableView.getSortOrder().clear();
    }
    List<InstrumentPriceData> toRemove = new ArrayList<InstrumentPriceData>();
    for (InstrumentCodeProxy instrumentCodeProxy : instrumentCodes) {
      final InstrumentCode instrumentCode = createInstrumentCode(instrumentCodeProxy);
      SubscriptionHandle handle = handles.remove(instrumentCode);
      if (handle != null) {
        handle.unsubscribe();
      }

      InstrumentPriceData priceDataItem = priceDataItemsByInstrumentCode.remove(instrumentCode);
      if (priceDataItem != null) {
        toRemove.add(priceDataItem);
      }
      else {
        logger.warning("InstrumentPriceData not found for instrumentCode=" + instrumentCode);
        for (InstrumentPriceData instrumentPriceData : toRemove) {
          logger.warning(instrumentPriceData.getInstrumentCode() + " --> " + instrumentPriceData);
        }
      }
    }
    priceDataItems.removeAll(toRemove);
    if (sortOrder != null) {
      tableView.getSortOrder().add(sortOrder);
      sortOrder.setSortable(true);
    }
  }

  /**
   * Refills the widget menu from scratch. The order is New Watchlist, the actions for the current
   * list's kind, Export, the column menu when the table exists, one entry per security code group,
   * and one entry per saved list. Old items are released first because saved-list entries keep a
   * binding to their list's name.
   */
  private void updateContextMenu() {
    cleanUpContextMenu();
    MenuItem newWatchList = new MenuItem("New Watchlist");
    newWatchList.setOnAction(event -> {
      switchToWatchList(internalWatchList);
    });
    MenuItem exportWatchListAction = new MenuItem("Export Watchlist");
    exportWatchListAction.setOnAction(event -> {
      exportWatchList();
    });
    MenuItem clearWatchList = new MenuItem("Clear Watchlist");
    clearWatchList.setOnAction(event -> {
      onClearWatchList();
    });
    MenuItem saveWatchList = new MenuItem("Save Watchlist");
    saveWatchList.setOnAction(event -> {
      onSaveWatchList("Save Watch List", "");
    });
    // Clone proposes the current name plus " Copy"; for a list named "Banks" the dialog opens with
    // "Banks Copy".
    MenuItem cloneWatchList = new MenuItem("Clone Watchlist");
    cloneWatchList.setOnAction(event -> {
      onSaveWatchList("Clone Watch List", currentWatchList.get().nameProperty().get() + " Copy");
    });
    MenuItem deleteWatchList = new MenuItem("Delete Watchlist");
    deleteWatchList.setOnAction(event -> {
      onDeleteWatchList();
    });
    MenuItem renameWatchList = new MenuItem("Rename Watchlist");
    renameWatchList.setOnAction(event -> {
      onRenameWatchList();
    });
    contextMenu.getItems().clear();
    contextMenu.getItems().add(newWatchList);
    // The scratch list can be cleared or saved, a code group can only be cloned, and a saved list
    // can be cloned, deleted or renamed.
    if (currentWatchList.get() == internalWatchList) {
      contextMenu.getItems().add(clearWatchList);
      contextMenu.getItems().add(saveWatchList);
    }
    else if (currentWatchList.get() == securityCodeGroupWatchList) {
      contextMenu.getItems().add(cloneWatchList);
    }
    else {
      contextMenu.getItems().add(cloneWatchList);
      contextMenu.getItems().add(deleteWatchList);
      contextMenu.getItems().add(renameWatchList);
    }
    contextMenu.getItems().add(exportWatchListAction);
    contextMenu.getItems().add(new SeparatorMenuItem());
    if (tableView != null){
      contextMenu.getItems().add(tableView.getVisibleColumnsMenu(contextMenu, true));
    }
    contextMenu.getItems().add(new SeparatorMenuItem());
    List<SecurityCodeGroupProxy> securityCodeGroups = watchlistManager.getSecurityCodeGroups();
    for (final SecurityCodeGroupProxy securityCodeGroup : securityCodeGroups) {
      MenuItem menuItem = new MenuItem(securityCodeGroup.getName());
      menuItem.setOnAction(event -> {
        switchToSecurityCodeGroup(securityCodeGroup);
      });
      contextMenu.getItems().add(menuItem);
    }
    if (watchlistManager.getWatchLists().size() > 0) {
      contextMenu.getItems().add(new SeparatorMenuItem());
      for (final WatchListProxy watchList : watchlistManager.getWatchLists()) {
        final MenuItem watchListSwitch = new MenuItem();
        watchListSwitch.textProperty().bind(watchList.nameProperty());
        watchListSwitch.setOnAction(event -> {
          switchToWatchList(watchList);
        });
        contextMenu.getItems().add(watchListSwitch);
      }
    }
  }

  /**
   * Empties the current list: the scratch list directly, a saved list through the manager, and a
   * code group not at all. Unlike clearInternalWatchList, this leaves the modified flag set, but
   * an empty scratch list still counts as unmodified.
   */
  private void onClearWatchList(){
    WatchListProxy currentWatchList = this.currentWatchList.get();
    if (currentWatchList == internalWatchList) {
      internalWatchList.instrumentCodesProperty().get().clear();
    }
    else if (currentWatchList == securityCodeGroupWatchList) {
      // don't clear Security-Code-Groups
    }
    else {
      watchlistManager.clearWatchList(currentWatchList);
    }
  }

  /**
   * Deletes the current saved list only after the user confirms. If the manager then drops it from
   * its lists, watchListsListener switches to the scratch list.
   */
  private void onDeleteWatchList(){
    warnWatchListUser((event) -> {
      watchlistManager.deleteWatchList(currentWatchList.get());
    }, WATCHLIST_DELETE_TITLE, WATCHLIST_DELETE_MESSAGE);
  }

  /**
   * Asks for a new name, prefilled with the current one. A blank name, or an
   * IllegalArgumentException from the manager, sets the red error label and is thrown out of the
   * Ok handler to the MessageBox.
   */
  private void onRenameWatchList(){
    VBox vbox = new VBox();
    vbox.setPadding(new Insets(0,20,0,20));
    TextField textField = new TextField(currentWatchList.get().nameProperty().get());
    Label errorMessage = new Label();
    errorMessage.setTextFill(Color.RED);
    vbox.getChildren().addAll(textField, errorMessage);
    messageBox.showMessage(getNode(), "Rename Watch List", "Watch List Name", vbox,
        MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler((event) -> {
          if (textField.getText().trim().isEmpty()) {
            errorMessage.setText("Please enter a name");
            throw new IllegalArgumentException();
          }
          else {
            try {
              watchlistManager.renameWatchList(currentWatchList.get(), textField.getText());
            } catch (IllegalArgumentException e) {
              errorMessage.setText("Watchlist names must be unique");
              throw e;
            }
          }
        }).build(),
        MessageBox.ButtonDescriptor.newBuilder("Cancel").build()
        );
  }
  
  /**
   * Saves the current list's codes under a name the user enters; Save and Clone both use it, with
   * different titles and default names. Blank names and manager errors are handled as in rename.
   * When the manager reports the saved list, it becomes current, which moves the rows and
   * subscriptions over to it.
   */
  private void onSaveWatchList(String title, String watchListName){
    VBox vbox = new VBox();
    vbox.setPadding(new Insets(0,20,0,20));
    TextField textField = new TextField(watchListName);
    Label errorMessage = new Label();
    errorMessage.setTextFill(Color.RED);
    vbox.getChildren().addAll(textField, errorMessage);
    messageBox.showMessage(getNode(), title, "Watch List Name", vbox,
        MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler((event) -> {
          if (textField.getText().trim().isEmpty()) {
            errorMessage.setText("Please enter a name");
            throw new IllegalArgumentException();
          }
          else {
            try {
              watchlistManager.createWatchList(textField.getText(), currentWatchList.get().instrumentCodesProperty(), 
                new WatchListManagerImpl.SaveWatchListCallback() {
                    @Override
                    public void watchListSaved(WatchListProxy watchList) {
                      currentWatchList.set(watchList);
                    }
                });
            } catch (IllegalArgumentException e) {
              errorMessage.setText("Watchlist names must be unique");
              throw e;
            }
          }
        }).build(),
        MessageBox.ButtonDescriptor.newBuilder("Cancel").build()
        );
  }
  
  @Override
  public boolean configureContextMenu(ContextMenu contextMenu) {
    // Keeps the widget menu so later list changes can refill it.
    this.contextMenu = contextMenu;
    updateContextMenu();
    return true;
  }

  /**
   * Resets the modified flag before emptying the scratch list; if that list is current, the list
   * listener then removes its rows.
   */
  private void clearInternalWatchList(){
    internalWatchListModified = false;
    internalWatchList.instrumentCodesProperty().get().clear();
  }

  /**
   * Modified means codes were added through the search and the scratch list still holds some; for
   * example, adding two codes and deleting both reports false.
   */
  private boolean isInternalWatchListModified(){
    if (internalWatchListModified && internalWatchList.instrumentCodesProperty().size() > 0) {
      return true;
    }else{
      return false;
    }
  }
    
  /**
   * Switches lists, asking first when leaving a modified scratch list, and then switching only on
   * Ok. Choosing New Watchlist empties the scratch list; when it is already current the set that
   * follows changes nothing. Header search is turned on because saved and scratch lists accept
   * searched codes.
   */
  private void switchToWatchList(final WatchListProxy newWatchList) {
    if (currentWatchList.get() == internalWatchList && isInternalWatchListModified()) {
      warnWatchListUser((event) -> {
        if (newWatchList == internalWatchList) {
          clearInternalWatchList();
        } else {
          currentWatchList.set(newWatchList);
        }
      },
      WATCHLIST_UNSAVED_TITLE, WATCHLIST_UNSAVED_MESSAGE);
    }
    else {
      // Emptying before the set means the scratch list is always shown empty when chosen.
      if (newWatchList == internalWatchList) {
        clearInternalWatchList();
      } 
      currentWatchList.set(newWatchList);
    }
    getContext().isShowHeaderSearch(true);
  }
  
  private void exportWatchList() {
    // Writes what the table's string generator produces as CSV, so it needs the table to exist.
    csvExporter.exportCsv(tableView.getStringGenerator());
  }

  /**
   * Uses the same unsaved-list check as switchToWatchList; header search is turned off because
   * code groups can't take new codes.
   */
  private void switchToSecurityCodeGroup(final SecurityCodeGroupProxy securityCodeGroup) {
    if (currentWatchList.get() == internalWatchList && isInternalWatchListModified()) {
      warnWatchListUser((event) -> {
        buildAndSwitchToSecurityCodeGroup(securityCodeGroup);
      },
      WATCHLIST_UNSAVED_TITLE, WATCHLIST_UNSAVED_MESSAGE);
    }
    else {
      buildAndSwitchToSecurityCodeGroup(securityCodeGroup);
    }
    getContext().isShowHeaderSearch(false);
  }

  /**
   * Refills the shared code-group holder. If it is already current, the clear and addAll pass
   * through the item listener; otherwise the final set subscribes all the group's codes.
   */
  private void buildAndSwitchToSecurityCodeGroup(final SecurityCodeGroupProxy securityCodeGroup){
    securityCodeGroupWatchList.nameProperty().set(securityCodeGroup.getName());
    securityCodeGroupWatchList.instrumentCodesProperty().get().clear();
    securityCodeGroupWatchList.instrumentCodesProperty().get().addAll(securityCodeGroup.getInstrumentCodes());
    currentWatchList.set(securityCodeGroupWatchList);
  }

  /**
   * Shows an Ok and Cancel message; only Ok runs the given handler.
   */
  private void warnWatchListUser(EventHandler<ActionEvent> eventHandler,
      String title, String message) {
    messageBox.showMessage(getNode(), title, message, MessageBox.ButtonDescriptor.newBuilder("Ok")
        .defaultButton().eventHandler(eventHandler).build(),
        MessageBox.ButtonDescriptor.newBuilder("Cancel").cancelButton().build());
  }

  @Override
  protected Set<ExchangeMarket> getSearchedExchangeMarkets() {
    // Header search covers every exchange market.
    return EnumSet.allOf(ExchangeMarket.class);
  }

  /**
   * Place Order needs both order-entry access and permission for the row's exchange market on the
   * current Shiro subject; a null row gives false.
   */
  private boolean canPlaceOrder(InstrumentPriceData instrumentPriceData) {
    if (instrumentPriceData == null){
      return false;
    }
    ClientOrderTypePermission orderDestinationPermission = new ClientOrderTypePermission(instrumentPriceData.getExchangeMarket(), null, null);
    Subject subject = SecurityUtils.getSubject();
    if (subject.isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY) && subject.isPermitted(orderDestinationPermission)) {
      return true;
    } else {
      return false;
    }
  }
}
