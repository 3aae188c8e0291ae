/*
 * Fixed, named keys under which the column order of each summit table is stored and looked up.
 * Each constant pairs a Java identifier with a dotted string of the form summit, then screen, then
 * table, then ordering, for example summit.orders.ordersTable.ordering. Widgets pass getValue, not
 * the constant itself, to the table column order manager together with the table, as the account
 * details widget does for its three tables. Two constants must not share a string, or two tables
 * would read and write the same ordering entry.
 */
package au.com.bravitro.trademax.client.summit;

/**
 * Keys used to store the column ordering of the summit tables.
 */
public enum SummitWidgetTableConfig {

    /**
     * The first three keys belong to the three tables on the account details widget, which
     * registers them in this order.
     */
    SUMMIT_ACCOUNT_DETAILS_SETTLEMENT_DETAILS_TABLE_ORDERING_KEY(
            "summit.accountDetails.settlementDetailsTable.ordering"),

    SUMMIT_ACCOUNT_DETAILS_KEYS_TABLE_ORDERING_KEY(
            "summit.accountDetails.keysTable.ordering"),

    SUMMIT_ACCOUNT_DETAILS_CLASSES_TABLE_ORDERING_KEY(
            "summit.accountDetails.classesTable.ordering"),

    SUMMIT_CNOTES_TABLE_ORDERING_KEY("summit.cnotes.cNotesTable.ordering"),

    SUMMIT_CRM_CONTACTS_TABLE_ORDERING_KEY("summit.crm.contacts.contactsTable.ordering"),

    SUMMIT_CRM_RECENT_ACTIVITY_TABLE_ORDERING_KEY(
            "summit.crm.recentActivity.recentActivityTable.ordering"),

    SUMMIT_CRM_RELATED_ACCOUNT_TABLE_ORDERING_KEY(
            "summit.crm.relatedAccounts.relatedAccountsTable.ordering"),

    SUMMIT_HOLDINGS_EQUITY_HOLDINGS_TABLE_ORDERING_KEY(
            "summit.holdings.equityHoldings.holdingTable.ordering"),

    SUMMIT_HOLDINGS_OPEN_POSITIONS_TABLE_ORDERING_KEY(
            "summit.holdings.openPositions.optionOpenPositionsTable.ordering"),

    SUMMIT_ORDERS_ORDERS_TABLE_ORDERING_KEY("summit.orders.ordersTable.ordering"),

    SUMMIT_PERFORMANCE_PERFORMANCE_TABLE_ORDERING_KEY(
            "summit.performance.performanceTable.ordering"),

    SUMMIT_SCAN_HOLDINGS_TABLE_ORDERING_KEY("summit.scan.holdingsTable.ordering"),

    SUMMIT_SCAN_CONTRACT_NOTES_TABLE_ORDERING_KEY("summit.scan.contractNotesTable.ordering"),

    SUMMIT_SCAN_ORDERS_TABLE_ORDERING_KEY("summit.scan.ordersTable.ordering"),

    SUMMIT_TRANSACTIONS_TRANSACTIONS_TABLE_ORDERING_KEY(
            "summit.transactions.transactionsTable.ordering"),

    SUMMIT_FINANCIAL_OPEN_TRANSACTIONS_TABLE_ORDERING_KEY(
            "summit.financial.openTransactionsTable.ordering"),

    SUMMIT_FINANCIAL_COMPLETED_TRANSACTIONS_TABLE_ORDERING_KEY(
            "summit.financial.completedTransactionsTable.ordering");

    /**
     * This dotted string is the stored key. Editing it moves a table's ordering to a different
     * key, so a value saved under the old string is no longer matched.
     */
    private final String key;

    private SummitWidgetTableConfig(String key) {
        this.key = key;
    }

    /**
     * Returns the dotted key, not name(). name() would give the constant identifier, such as
     * SUMMIT_CNOTES_TABLE_ORDERING_KEY, instead of summit.cnotes.cNotesTable.ordering.
     */
    public String getValue() {
        return key;
    }
}
