/*
 * Defines the widget kinds the client knows about; each kind has a display title and a list of
 * permissions fixed in its constant. The constructor stores both as given. getWidgetTitle returns
 * the title unchanged. userHasRequiredPermissions checks each stored permission against the Shiro
 * subject for the current caller and allows the widget only when every one is granted.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.security.ClientPermission;

import org.apache.shiro.SecurityUtils;

import static au.com.bravitro.trademax.client.security.ClientPermission.*;

/**
 * List of widget types, each with its title and the permissions needed to use it.
 */
public enum WidgetType {

    /**
     * A null title is stored as given, so getWidgetTitle returns null for these constants and any
     * caller that displays titles must handle null. Titles are not unique either: "Accounts",
     * "Live News", "Charts" and others repeat, so a title cannot be used to look up a constant.
     */
    WIDGET_SIMPLE(null, TRADE_ACCESS_DESKTOP),
    WIDGET_DEMO(null, TRADE_ACCESS_DESKTOP),
    /**
     * The watch list needs only MARKET_DATA_ACCESS. Unlike most entries, it is not gated on
     * TRADE_ACCESS_DESKTOP.
     */
    WIDGET_WATCH_LIST("Watchlist", MARKET_DATA_ACCESS),
    WIDGET_GOOGLE_NEWS("Yahoo News", TRADE_ACCESS_DESKTOP),
    WIDGET_BLOOMBERG_CHARTS("Bloomberg Markets", TRADE_ACCESS_DESKTOP),
    /**
     * When two permissions are listed, both are required. For example, a user who has
     * TRADE_ACCESS_DESKTOP but lacks MARKET_DATA_ACCESS fails the check for WIDGET_DEALS.
     */
    WIDGET_DEALS("Trades", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_FILLS("Fills", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_FILLS_HISTORY("Fills History", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_DEPTH("Depth", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_DEPTH_SNAPSHOT("Depth Snapshot", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_INDICES("Indices", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_BROWSER("Browser", TRADE_ACCESS_DESKTOP),
    WIDGET_CHART_IQ("Charts", TRADE_ACCESS_DESKTOP), // this is a different widget from WIDGET_CHARTS
    WIDGET_ORDER_BOOK("Market Order Book", TRADE_ACCESS_DESKTOP, DIRECT_MARKET_ACCESS_ACCESS_ORDER_BOOK),
    WIDGET_MARKETS("Markets Status", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_HISTORICAL_PRICES("Price History", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_UPCOMING_FLOATS("Upcoming Floats", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_SHARE_HOLDERS("Shareholders", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_DIVIDENDS("Dividend History", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_CHARTS("Charts", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA), // this is a different widget from WIDGET_CHART_IQ
    WIDGET_HISTORICAL_ANNOUNCEMENTS("News History", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_LIVE_ANNOUNCEMENTS("Live News", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE),
    WIDGET_LIVE_ANNOUNCEMENTS_FILTERED("Live News", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE),
    WIDGET_ORDERS("Orders", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_ORDER_BOOKS),
    WIDGET_COMPANY_DETAILS("Company Details", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_ORDER_HISTORY("Order History", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_ORDER_BOOKS),
    WIDGET_DIRECTORS_TRANSACTIONS("Directors", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_DECLARED_DIVIDENDS("Declared Dividends", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_ASX_FUTURES("ASX/S&P200 Futures", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_WELCOME(null, TRADE_ACCESS_DESKTOP),
    WIDGET_COMPANY_MENU(null, TRADE_ACCESS_DESKTOP),
    WIDGET_BROADCASTS("Market Broadcast", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_BROKER("iBroker", TRADE_ACCESS_DESKTOP),
    /**
     * These three constants share the title "Accounts" and differ only in their second permission.
     * A user may therefore pass the check for one, several or none of them.
     */
    WIDGET_PIMS("Accounts", TRADE_ACCESS_DESKTOP, ACCOUNT_ACCESS_PIMS),
    WIDGET_SUMMIT("Accounts", TRADE_ACCESS_DESKTOP, ACCOUNT_ACCESS_SUMMIT),
    WIDGET_GBST("Accounts", TRADE_ACCESS_DESKTOP, ACCOUNT_ACCESS_GBST),
    WIDGET_MARKET_MOVERS("Market Movers", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_DERIVATIVES_CHAIN("Derivatives", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_TICK_PRICE_CHART("Tick Price Chart", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_HEATMAP("Heat Map", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_RECORD_OF_ADVICE_HISTORY("ROA Entry", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_ORDER_BOOKS),
    WIDGET_ROA_HISTORY("ROA History", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_ORDER_BOOKS),
    WIDGET_ORDER_INSTRUCTION_HISTORY("Order Instruction History", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_ORDER_BOOKS),
    WIDGET_DEAL_HISTORY("Course of Sales", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_DEPTH_REPLAY("Depth Replay", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_HYBRID_SECURITIES("Hybrid Securities", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_COMPANY_OPTIONS("Company Options", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_QUICK_SUBMIT("Quick Order", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_QUICK_SUBMIT),
    WIDGET_ORDER_PAD_WHOLESALE("Direct Market Order", TRADE_ACCESS_DESKTOP, TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY),
    WIDGET_OPTION_VALUATION_TOOL("Option Valuation", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    WIDGET_QUOTE_REQUEST("Quote Request", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_PRICE_QUOTATION),
    WIDGET_INTL_INDICES("Dow Jones Global Indices", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS),
    /**
     * Both Recognia constants have the same title and the same single permission, so only the
     * constant itself tells them apart.
     */
    WIDGET_RECOGNIA_VALUE_SCREENER("Recognia", TRADE_ACCESS_DESKTOP),
    WIDGET_RECOGNIA_VALUE_LOOKUP("Recognia", TRADE_ACCESS_DESKTOP),
    WIDGET_ROLLING_RETURNS("Total Shareholder Return", TRADE_ACCESS_DESKTOP, MARKET_DATA_ACCESS_COMPANY_DATA),
    WIDGET_TR_INTL_INDICES("International Indices", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_TR_COMMODITIES("Commodities", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_TR_CURRENCIES("Currencies", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_TR_INTEREST_RATES("Interest Rates", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_TR_WATCH_LIST("Cross Market Watch List", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_TR_CONSENSUS_ESTIMATE("Consensus Estimate", TRADE_ACCESS_DESKTOP, THOMSON_REUTERS_ACCESS),
    WIDGET_RISK("Risk", TRADE_ACCESS_DESKTOP, RISK_ACCESS),
    WIDGET_TRACRS("TraCRs", TRADE_ACCESS_DESKTOP),
    WIDGET_MS_COMMODITIES("Commodities", TRADE_ACCESS_DESKTOP, MORNINGSTAR_ACCESS),
    WIDGET_MS_CURRENCIES("Currencies", TRADE_ACCESS_DESKTOP, MORNINGSTAR_ACCESS),
    WIDGET_MS_INTERNATIONAL_INDICES("International Indices", TRADE_ACCESS_DESKTOP, MORNINGSTAR_ACCESS),
    WIDGET_MS_SUMMARY_ITEMS("Market Summary", TRADE_ACCESS_DESKTOP, MORNINGSTAR_ACCESS),
    /**
     * This type, like the watch list, does not require TRADE_ACCESS_DESKTOP, so a user without
     * desktop access can still pass the check for it.
     */
    WIDGET_CONDITIONAL_ORDER_HISTORY("Conditional Order History", TRADE_ACCESS_CONDITIONAL_ORDERS),
    /**
     * WIDGET_GENERIC also uses the title "Accounts" but needs only TRADE_ACCESS_DESKTOP. A user
     * without any account-specific permission can still pass the check for it.
     */
    WIDGET_GENERIC("Accounts", TRADE_ACCESS_DESKTOP);

    /**
     * Permissions a user needs to be granted to use this widget.
     */
    private final ClientPermission[] requiredPermissions;
    /**
     * May be null, as listed in the constants above.
     */
    private final String widgetTitle;

    /**
     * The varargs permissions arrive as an array and are stored without copying. Every constant
     * here passes at least one permission, so the check always tests at least one. A constant
     * given none would get an empty array and always pass.
     */
    WidgetType(String widgetTitle, ClientPermission... requiredPermissions) {
        this.widgetTitle = widgetTitle;
        this.requiredPermissions = requiredPermissions;
    }

    /**
     * Returns the stored title, which may be null and may be shared with other constants.
     */
    public String getWidgetTitle() {
        return widgetTitle;
    }

    /**
     * Tells whether the authenticated user has been granted all permissions needed to use this widget.
     *
     * @return true if the current user is allowed to use this widget.
     */
    public boolean userHasRequiredPermissions() {
        // The loop checks permissions in their listed order and returns at the first one that is
        // missing. For example, with WIDGET_ORDERS and a user who has TRADE_ACCESS_DESKTOP but not
        // TRADE_ACCESS_ORDER_BOOKS, the first check passes and the second returns false.
        // SecurityUtils.getSubject() is called on every pass, so the result reflects whichever
        // subject Shiro resolves for the calling context at that moment.
        for (ClientPermission requiredPermission : requiredPermissions) {
            if (!SecurityUtils.getSubject().isPermitted(requiredPermission)) {
                return false;
            }
        }
        // Reached only when every listed permission was granted, or when the array is empty.
        return true;
    }
}
