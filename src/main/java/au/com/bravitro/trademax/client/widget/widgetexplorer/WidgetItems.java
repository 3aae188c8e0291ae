/*
 * Builds the catalogue of widgets the widget explorer offers for the current user, grouped into
 * categories. The constructor runs init once, and init builds one list per category in a fixed
 * order. Each entry is included only when the current Shiro subject holds the needed permissions
 * and, for some entries, an application flag is on. A category is recorded only if its list is
 * non-empty, and every entry's action opens its widget on the window passed in. When the company
 * menu is enabled, entries fetched from the server are appended once the receiver's onSuccess
 * runs. Items that carry a keyboard shortcut are then collected into a separate list.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.actions.ActionFactory;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.CompanyMenuItemProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;
import au.com.bravitro.trademax.client.widget.compmenu.CompanyMenuWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.apache.shiro.SecurityUtils;

public class WidgetItems {
   private final TradeMaxWindow tradeMaxWindow;
   private final AppContext appContext;
   private final ActionFactory actionFactory;
   private final Provider<ClientContext> clientContextProvider;
   private final WidgetTypeMapper widgetTypeMapper;

   /**
    * Every entry across all categories, in the order they were built; the custom company menu
    * entries may be appended later from the server callback.
    */
   private final List<WidgetItem> allWidgets = new ArrayList<>();
   /**
    * Categories in insertion order: TOP_WIDGETS first, then each category whose menu turned out
    * non-empty.
    */
   private final List<WidgetCategory> categories = new ArrayList<>();
   /**
    * Subset of allWidgets whose key combination is non-null, filled once at the end of init.
    */
   private final List<WidgetItem> widgetItemsWithShortCut = new ArrayList<>();

   @Inject
   public WidgetItems(@Assisted TradeMaxWindow tradeMaxWindow, AppContext appContext, ActionFactory actionFactory,
         Provider<ClientContext> clientContextProvider, WidgetTypeMapper widgetTypeMapper) {
      this.tradeMaxWindow = tradeMaxWindow;
      this.appContext = appContext;
      this.actionFactory = actionFactory;
      this.clientContextProvider = clientContextProvider;
      this.widgetTypeMapper = widgetTypeMapper;

      init();
   }

   private void init() {

      // TOP_WIDGETS is added unconditionally and gets no entries here. The others follow in build
      // order, so NEWS comes before MARKETS.
      categories.add(WidgetCategory.TOP_WIDGETS);

      //Auth mapping of capabilities to menu items goes right here !
      allWidgets.addAll(addMenuForCategory(makeTradingMenu(), WidgetCategory.TRADING));
      allWidgets.addAll(addMenuForCategory(makeMarketDataMenu(), WidgetCategory.MARKET_DATA));
      allWidgets.addAll(addMenuForCategory(makeNewsMenu(), WidgetCategory.NEWS));
      allWidgets.addAll(addMenuForCategory(makeMarketsMenu(), WidgetCategory.MARKETS));
      allWidgets.addAll(addMenuForCategory(makeCrossMarketMenu(), WidgetCategory.CROSS_MARKET));
      allWidgets.addAll(addMenuForCategory(makeCompanyDataMenu(), WidgetCategory.COMPANY_DATA));

      //makeCustomCompanyMenu can provide an empty menu
      if (appContext.isCompanyMenuEnabled())
         makeCustomCompanyMenu();

      // This filter sees allWidgets only as it is now. Custom company menu entries are built with
      // a null key combination, so they would never qualify anyway.
      widgetItemsWithShortCut
            .addAll(allWidgets.stream().filter(o -> o.getKeyCodeCombination() != null).collect(Collectors.toList()));
   }

   /**
    * Returns the list unchanged and only records the category as a side effect. For example, a
    * user without MORNINGSTAR_ACCESS gets an empty markets list, so MARKETS never appears as an
    * empty heading.
    */
   private List<WidgetItem> addMenuForCategory(List<WidgetItem> items, WidgetCategory category) {
      if (!items.isEmpty()) {
         categories.add(category);
      }
      return items;
   }

   /**
    * Returns the backing list itself rather than a copy, so callers see entries appended later by
    * the company menu callback.
    */
   public List<WidgetItem> getWidgetItemList() {
      return allWidgets;
   }

   /**
    * Also the live list; CUSTOM_COMPANY_MENU can be added to it after construction.
    */
   public List<WidgetCategory> widgetCategoryList() {
      return categories;
   }

   public List<WidgetItem> getWidgetItemsWithShortCut() {
      return widgetItemsWithShortCut;
   }

   private List<WidgetItem> makeTradingMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      // Entries without a shortcut use the five-argument overload, which passes a null key
      // combination.
      if (permitted(ClientPermission.TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY)) {
         //TODO: perhaps come up with a better design for widget arguments
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "Submit direct market orders",
               WidgetType.WIDGET_ORDER_PAD_WHOLESALE, "direct_market_order.png", 0));
      }

      if (permitted(ClientPermission.TRADE_ACCESS_QUICK_SUBMIT))
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "Submit quick order", WidgetType.WIDGET_QUICK_SUBMIT,
               keyCombo(KeyCode.Q), "quick_order.png", 0));

      // Seven entries share the order-book permission. Conditional order history below
      // additionally requires TRADE_ACCESS_CONDITIONAL_ORDERS, so it needs both permissions.
      if (permitted(ClientPermission.TRADE_ACCESS_ORDER_BOOKS)) {
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "View & manage orders", WidgetType.WIDGET_ORDERS,
               keyCombo(KeyCode.O), "orders.png", 4));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "View completed orders", WidgetType.WIDGET_FILLS,
               keyCombo(KeyCode.F), "fills.png", 2));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "View history of completed orders",
               WidgetType.WIDGET_FILLS_HISTORY, "fills_history.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "History of orders submitted",
               WidgetType.WIDGET_ORDER_HISTORY, "order_history.png", 3));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "History of order instructions",
               WidgetType.WIDGET_ORDER_INSTRUCTION_HISTORY, "order_history.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "Historical Records of Advice (ROA)",
               WidgetType.WIDGET_ROA_HISTORY, "ROA_history.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "Enter Records of Advice (ROA)",
               WidgetType.WIDGET_RECORD_OF_ADVICE_HISTORY, "ROA_entry.png", 0));

         if (permitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDERS)) {
            menuItems.add(createWidgetItem(WidgetCategory.TRADING, "History of conditional orders",
                  WidgetType.WIDGET_CONDITIONAL_ORDER_HISTORY, "order_history.png", 0));
         }

      }

      if (permitted(ClientPermission.DIRECT_MARKET_ACCESS_ACCESS_ORDER_BOOK)) {
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "View open market orders",
               WidgetType.WIDGET_ORDER_BOOK, "market_order_book.png", 0));
      }

      // A market-data permission gates this entry, yet it is filed under TRADING.
      if (permitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION))
         menuItems.add(createWidgetItem(WidgetCategory.TRADING, "Submit ETO quote request",
               WidgetType.WIDGET_QUOTE_REQUEST, "quote_request.png", 0));

      return menuItems;
   }

   private List<WidgetItem> makeMarketDataMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      // Every market data entry requires MARKET_DATA_ACCESS. Without it the list is empty and
      // MARKET_DATA is not listed, even if the nested announcement permission is held.
      if (permitted(ClientPermission.MARKET_DATA_ACCESS)) {
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View quote data for securities",
               WidgetType.WIDGET_WATCH_LIST, keyCombo(KeyCode.W), "watchlist.png", 8));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View market depth", WidgetType.WIDGET_DEPTH,
               keyCombo(KeyCode.D), "depth.png", 7));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View market depth replay",
               WidgetType.WIDGET_DEPTH_REPLAY, "depth_replay.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View market depth snapshot",
               WidgetType.WIDGET_DEPTH_SNAPSHOT, "depth_snapshot.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View trades", WidgetType.WIDGET_DEALS,
               keyCombo(KeyCode.T), "trades.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View market indices", WidgetType.WIDGET_INDICES,
               keyCombo(KeyCode.I), "indices.png", 0));
         // The global indices entry needs both MARKET_DATA_ACCESS and
         // MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE.
         if (permitted(ClientPermission.MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE)) {
            menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View DJ global indices",
                  WidgetType.WIDGET_INTL_INDICES, "indices.png", 0));
         }
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View ASX markets status", WidgetType.WIDGET_MARKETS,
               keyCombo(KeyCode.M), "markets_status.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View market broadcasts",
               WidgetType.WIDGET_BROADCASTS, "market_broadcast.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View most active stocks",
               WidgetType.WIDGET_MARKET_MOVERS, "market_movers.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View options & warrants",
               WidgetType.WIDGET_DERIVATIVES_CHAIN, "derivatives.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "Calculate options valuation",
               WidgetType.WIDGET_OPTION_VALUATION_TOOL, "option_valuation.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "Heat map by market category",
               WidgetType.WIDGET_HEATMAP, "heat_map.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.MARKET_DATA, "View company dividends",
               WidgetType.WIDGET_DECLARED_DIVIDENDS, "declared_dividends.png", 0));
         menuItems.add(
               createWidgetItem(WidgetCategory.MARKET_DATA, "Upcoming floats", WidgetType.WIDGET_UPCOMING_FLOATS,
                     "upcoming_floats.png", 0));
         menuItems.add(
               createWidgetItem(WidgetCategory.MARKET_DATA, "View course of sales", WidgetType.WIDGET_DEAL_HISTORY,
                     "course_of_sales.png", 0));
      }

      return menuItems;
   }

   private List<WidgetItem> makeMarketsMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      if (permitted(ClientPermission.MORNINGSTAR_ACCESS)) {
         menuItems.add(createWidgetItem(WidgetCategory.MARKETS, "View international indices",
               WidgetType.WIDGET_MS_INTERNATIONAL_INDICES, "international_indices.png", 0));
         menuItems
               .add(createWidgetItem(WidgetCategory.MARKETS, "View commodities", WidgetType.WIDGET_MS_COMMODITIES,
                     "commodities.png", 0));
         menuItems
               .add(createWidgetItem(WidgetCategory.MARKETS, "View FX currencies", WidgetType.WIDGET_MS_CURRENCIES,
                     "currencies.png", 0));
         menuItems.add(
               createWidgetItem(WidgetCategory.MARKETS, "Summary of all market activities",
                     WidgetType.WIDGET_MS_SUMMARY_ITEMS, "market_summary.png", 1));
      }

      return menuItems;
   }

   private List<WidgetItem> makeCrossMarketMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      // Both the application flag and the permission must hold. If either is false the list stays
      // empty and CROSS_MARKET is omitted.
      if (appContext.isTRKDEnabled()) {
         if (permitted(ClientPermission.THOMSON_REUTERS_ACCESS)) {
            menuItems.add(
                  createWidgetItem(WidgetCategory.CROSS_MARKET, "View international indices",
                        WidgetType.WIDGET_TR_INTL_INDICES, "international_indices.png", 0));
            menuItems
                  .add(createWidgetItem(WidgetCategory.CROSS_MARKET, "View commodities", WidgetType.WIDGET_TR_COMMODITIES,
                        "commodities.png", 0));
            menuItems
                  .add(createWidgetItem(WidgetCategory.CROSS_MARKET, "View FX currencies", WidgetType.WIDGET_TR_CURRENCIES,
                        "currencies.png", 0));
            menuItems
                  .add(
                        createWidgetItem(WidgetCategory.CROSS_MARKET, "View interest rates",
                              WidgetType.WIDGET_TR_INTEREST_RATES, "interest_rates.png", 0));
            menuItems.add(
                  createWidgetItem(WidgetCategory.CROSS_MARKET, "View cross market quote data",
                        WidgetType.WIDGET_TR_WATCH_LIST, "cross_market_watch_list.png", 0));
         }
      }

      return menuItems;
   }

   private List<WidgetItem> makeCompanyDataMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      if (permitted(ClientPermission.MARKET_DATA_ACCESS_COMPANY_DATA)) {
         menuItems.add(
               createWidgetItem(WidgetCategory.COMPANY_DATA, "View company details", WidgetType.WIDGET_COMPANY_DETAILS,
                     "company_details.png", 6));
         menuItems.add(
               createWidgetItem(WidgetCategory.COMPANY_DATA, "View charting", WidgetType.WIDGET_CHART_IQ,
                     keyCombo(KeyCode.C), "charts.png", 5));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View shareholder details",
               WidgetType.WIDGET_SHARE_HOLDERS, "shareholders.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View directors holdings and transactions",
               WidgetType.WIDGET_DIRECTORS_TRANSACTIONS, "shareholders.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View total shareholder return",
               WidgetType.WIDGET_ROLLING_RETURNS, "shareholders.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View historical prices",
               WidgetType.WIDGET_HISTORICAL_PRICES, "price_history.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View historical dividends",
               WidgetType.WIDGET_DIVIDENDS, "dividend_history.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View hybrid securities",
               WidgetType.WIDGET_HYBRID_SECURITIES, "hybrid_securities.png", 0));
         menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View company options",
               WidgetType.WIDGET_COMPANY_OPTIONS, "company_options.png", 0));
         // Consensus estimates need three things together: company data permission, the TRKD flag
         // and THOMSON_REUTERS_ACCESS.
         if (appContext.isTRKDEnabled()) {
            if (permitted(ClientPermission.THOMSON_REUTERS_ACCESS)) {
               menuItems.add(createWidgetItem(WidgetCategory.COMPANY_DATA, "View consensus estimates",
                     WidgetType.WIDGET_TR_CONSENSUS_ESTIMATE, "consensus_estimate.png", 0));
            }
         }
      }
      return menuItems;
   }

   private List<WidgetItem> makeNewsMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      // Live news depends only on the announcement permission. Historical news below is granted by
      // either of two permissions.
      if (permitted(ClientPermission.MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE))
         menuItems.add(
               createWidgetItem(WidgetCategory.NEWS, "Access live news", WidgetType.WIDGET_LIVE_ANNOUNCEMENTS,
                     "live_news.png", 0));
      //user only allowed to see historical news if they are allowed to see market data or company data

      if (permitted(ClientPermission.MARKET_DATA_ACCESS) || permitted(
            ClientPermission.MARKET_DATA_ACCESS_COMPANY_DATA))
         menuItems.add(
               createWidgetItem(WidgetCategory.NEWS, "Access historical news", WidgetType.WIDGET_HISTORICAL_ANNOUNCEMENTS,
                     "news_history.png", 0));

      // These two entries have no permission check, so the news list always has at least two items
      // and NEWS is always listed. Their rank of -1, like 0, does not count as recommended.
      menuItems.add(createWidgetItem(WidgetCategory.NEWS, "Access Yahoo News", WidgetType.WIDGET_GOOGLE_NEWS,
            keyCombo(KeyCode.Y), "yahoo_news.png", -1));
      menuItems.add(
            createWidgetItem(WidgetCategory.NEWS, "Open browser", WidgetType.WIDGET_BROWSER, keyCombo(KeyCode.B),
                  "browser.png", -1));

      return menuItems;
   }

   //fetch menu from server and generate list.
   private void makeCustomCompanyMenu() {
      List<WidgetItem> menuItems = new ArrayList<>();

      // The category's display name is set from the configured company menu name before any items
      // are fetched.
      WidgetCategory.CUSTOM_COMPANY_MENU.setDisplayValue(appContext.getCompanyMenuName());
      ClientContext clientContext = clientContextProvider.get();

      // Entries and the category are added only inside onSuccess, so they reach allWidgets and
      // categories whenever the response is delivered. Either way they land after COMPANY_DATA.
      clientContext.getCompanyMenuItems().fire(new AbstractReceiver<List<CompanyMenuItemProxy>>() {
         @Override
         public void onSuccess(List<CompanyMenuItemProxy> response) {
            for (CompanyMenuItemProxy customMenuItem : response) {
               String widgetName = customMenuItem.menuNameProperty().get();
               // The menu URL serves as the entry's description text.
               String widgetDescription = customMenuItem.menuUrlProperty().get();

               // The company menu widget is looked up and given this item when the entry is
               // activated, not when the menu is built.
               EventHandler<InputEvent> action = actionEvent -> {
                  CompanyMenuWidget companyMenuWidget = (CompanyMenuWidget) widgetTypeMapper
                        .getWidget(WidgetType.WIDGET_COMPANY_MENU);
                  companyMenuWidget.setCompanyMenuItem(customMenuItem);
                  tradeMaxWindow.displayWidgetInActive(companyMenuWidget);
               };

               // An entry missing either its name or its URL is skipped. Its handler has already
               // been created but is then discarded.
               if (widgetName != null && widgetDescription != null) {
                  menuItems
                        .add(createWidgetItem(WidgetCategory.CUSTOM_COMPANY_MENU, widgetName, widgetDescription, action,
                              null, "custom_company_menu.png", 0));
               }
            }
            // CUSTOM_COMPANY_MENU is added only if at least one server entry had both a name and a
            // URL.
            allWidgets.addAll(addMenuForCategory(menuItems, WidgetCategory.CUSTOM_COMPANY_MENU));
         }
      });

   }

   /**
    * Pairs the key with the control modifier; for example, keyCombo(KeyCode.Q) gives the Ctrl+Q
    * shortcut for the quick order widget.
    */
   private KeyCombination keyCombo(KeyCode keyCode) {
      return new KeyCodeCombination(keyCode, KeyCombination.CONTROL_DOWN);
   }

   //create widget items using standard widget title or default widget description
   private WidgetItem createWidgetItem(WidgetCategory widgetCategory, String description, WidgetType widgetType,
         String widgetIconPath, int rankScore) {
      // The visible title comes from the widget type and the caller's text becomes the
      // description. The action, built by ActionFactory, displays that widget type on this window.
      return createWidgetItem(widgetCategory, widgetType.getWidgetTitle(), description,
            actionFactory.displayWidgetOnDesktopAction(tradeMaxWindow, widgetType), null, widgetIconPath, rankScore);
   }

   //create widget items with defined key combination
   private WidgetItem createWidgetItem(WidgetCategory widgetCategory, String description, WidgetType widgetType,
         KeyCombination keyCodeCombination, String widgetIconPath, int rankScore) {
      // Same as the overload above, but it keeps the supplied shortcut, which is what places the
      // item in widgetItemsWithShortCut.
      return createWidgetItem(widgetCategory, widgetType.getWidgetTitle(), description,
            actionFactory.displayWidgetOnDesktopAction(tradeMaxWindow, widgetType), keyCodeCombination, widgetIconPath,
            rankScore);
   }

   /**
    * All item creation ends here. The custom company menu calls this overload directly with its
    * own title, description and click handler.
    */
   private WidgetItem createWidgetItem(WidgetCategory widgetCategory, String text, String description, EventHandler<InputEvent> action,
         KeyCombination keyCodeCombination, String widgetIconPath, int rankScore) {

      return new WidgetItem(widgetCategory, text, description, action, keyCodeCombination, widgetIconPath, rankScore);
   }

   /**
    * Queries whichever Shiro subject is current at call time. Because the menus are built in the
    * constructor, they reflect permissions at creation, and later changes need a new instance.
    */
   private boolean permitted(ClientPermission permission) {
      return SecurityUtils.getSubject().isPermitted(permission);
   }
}
