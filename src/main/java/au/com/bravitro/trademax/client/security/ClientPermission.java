/*
 * Lists every fine-grained client permission as a Shiro Permission and tags each with one
 * ClientPermissionDomain. Permissions can then be grouped by domain through getDomain. implies
 * grants only the constant itself, so no constant covers another. For example, ADMIN_ACCESS_ALL
 * does not imply ADMIN_ACCESS_USERS through this method.
 */
package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authz.Permission;

public enum ClientPermission implements Permission {
    /**
     * The domain comes from the constructor argument, not from the name prefix. A few constants
     * below differ from their prefix.
     */
    ADMIN_ACCESS_ALL(ClientPermissionDomain.ADMIN),
    ADMIN_ACCESS_USERS(ClientPermissionDomain.ADMIN),
    ADMIN_ACCESS_ROLES(ClientPermissionDomain.ADMIN),
    ADMIN_ACCESS_AUDIT(ClientPermissionDomain.ADMIN),
    ADMIN_ACCESS_TRADING(ClientPermissionDomain.ADMIN),
    /**
     * Despite its prefix this belongs to ADMIN, not RISK; filtering by the RISK domain will not
     * return it.
     */
    ADMIN_ACCESS_RISK(ClientPermissionDomain.ADMIN),
    TRADE_ACCESS_DESKTOP(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_ORDER_ENTRY(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_CONDITIONAL_ORDER_ENTRY(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_TMC_ORDER_ENTRY(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_QUICK_SUBMIT(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_ORDER_BOOKS(ClientPermissionDomain.TRADE),
    TRADE_ACCESS_CONDITIONAL_ORDERS(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_OPTIONS(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_WARRANTS(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_BULK_ORDER(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_SHORT_SELLS(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_CANCEL_ALL_OPEN_ORDERS(ClientPermissionDomain.TRADE),
    /**
     * Listed after the EXECUTE constants but still in TRADE. Constant order does not follow the
     * domain grouping strictly.
     */
    TRADE_ACCESS_MARKET_DIRECT_ORDER_ENTRY(ClientPermissionDomain.TRADE),
    TRADE_EXECUTE_BULK_CANCEL_ORDER(ClientPermissionDomain.TRADE),
    DIRECT_MARKET_ACCESS_ACCESS_TRADE_REPORTING(ClientPermissionDomain.DIRECT_MARKET_ACCESS),
    DIRECT_MARKET_ACCESS_ACCESS_CROSSINGS(ClientPermissionDomain.DIRECT_MARKET_ACCESS),
    DIRECT_MARKET_ACCESS_ACCESS_CANCEL_TRADE(ClientPermissionDomain.DIRECT_MARKET_ACCESS),
    DIRECT_MARKET_ACCESS_ACCESS_ORDER_BOOK(ClientPermissionDomain.DIRECT_MARKET_ACCESS),
    MARKET_DATA_ACCESS(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_LIVE_MARKET_DATA(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_ETO(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_LIVE_COMP_ANNOUNCE(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_PRICE_QUOTATION(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_COMPANY_DATA(ClientPermissionDomain.MARKET_DATA),
    MARKET_DATA_ACCESS_BEST_EXECUTION_REPORT(ClientPermissionDomain.MARKET_DATA),
    ACCOUNT_ACCESS_IBROKER(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_ACCESS_IBROKER_ACCOUNT_DATA(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_ACCESS_IBROKER_CREATE_NEW_ACCOUNT(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_ACCESS_IBROKER_BULK_ORDER(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_ACCESS_IBROKER_CNOTE_REPRINT(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_ACCESS_IBROKER_REQUEST_STATEMENT(ClientPermissionDomain.ACCOUNT),
    ACCOUNT_EDIT_AMEND_ORDER(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_CLIENT_INTERESTS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_PHONE_NUMBERS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_UPDATE_ACCOUNT(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_ADDRESS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_BANK_DETAILS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_CHARGES(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_CLIENTS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_CONFIRMATION_NOTE_SETTINGS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_COMMUNICATION_DETAILS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_CONTACT_DETAILS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_DISTRIBUTION(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_DOCUMENTS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_MISC(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_ISSUER_RESIDENCY(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_NOTES(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_EDIT_SCRIP_DETAILS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    /**
     * These three ACCOUNT_ACCESS_ constants are in ACCOUNT_MAINTENANCE, while the next one returns
     * to ACCOUNT.
     */
    ACCOUNT_ACCESS_PIMS(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_ACCESS_SUMMIT(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_ACCESS_GBST(ClientPermissionDomain.ACCOUNT_MAINTENANCE),
    ACCOUNT_ACCESS_EXTERNAL_HOLDINGS(ClientPermissionDomain.ACCOUNT),
    /**
     * The two constants without a domain-style prefix are filed under MARKET_DATA.
     */
    THOMSON_REUTERS_ACCESS(ClientPermissionDomain.MARKET_DATA),
    MORNINGSTAR_ACCESS(ClientPermissionDomain.MARKET_DATA),
    RISK_SCHEDULE_STEL_TESTS(ClientPermissionDomain.RISK),
    RISK_EDIT_LIBRARY_TESTS(ClientPermissionDomain.RISK),
    RISK_EDIT_LIBRARY_2_TESTS(ClientPermissionDomain.RISK),
    RISK_EDIT_PSR_VSR(ClientPermissionDomain.RISK),
    RISK_ACCESS_DASHBOARD(ClientPermissionDomain.RISK),
    RISK_TPC_ALL_ORGS_LIBRARY_TESTS(ClientPermissionDomain.RISK),
    RISK_RUN_FILTERED_WCS(ClientPermissionDomain.RISK),
    RISK_FILTER_STRESS_TEST_BY_IMPACTED_ACCOUNTS(ClientPermissionDomain.RISK),
    RISK_ACCESS_NON_LODGED_HOLDINGS(ClientPermissionDomain.RISK),
    RISK_ACCESS(ClientPermissionDomain.RISK),
    /**
     * The trailing comma before the semicolon is allowed and ends the constant list.
     */
    TELEMETRY_TRACES(ClientPermissionDomain.TELEMETRY),;

    /**
     * Fixed per constant at declaration and never changed.
     */
    private final ClientPermissionDomain domain;

    private ClientPermission(ClientPermissionDomain domain) {
        this.domain = domain;
    }

    public ClientPermissionDomain getDomain() {
        return domain;
    }

    /**
     * Identity is the only rule. The same constant implies itself, and everything else, including
     * another ClientPermission or a ClientOrderTypePermission, is refused.
     */
    @Override
    public boolean implies(Permission p) {
        if (this == p) {
            return true;
        }

        return false;
    }
}
