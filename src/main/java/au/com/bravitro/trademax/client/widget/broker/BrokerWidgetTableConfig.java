/*
 * Lists the user data keys under which each broker table's column ordering is stored, each a
 * dotted path ending in ".ordering". BrokerModule streams every constant into the shared column
 * order manager, and the transaction view providers select the two financial keys directly.
 * BrokerWidget saves orderings under these exact strings, so a renamed key no longer matches data
 * saved before.
 */
package au.com.bravitro.trademax.client.widget.broker;

public enum BrokerWidgetTableConfig {
    /**
     * A new constant is registered with the manager automatically through the module's values()
     * stream.
     */
    BROKER_BULK_ORDER_BULK_ORDER_TABLE_ORDERING_KEY("broker.bulkOrder.bulkOrderTable.ordering"),
    BROKER_CNOTES_CNOTES_TABLE_ORDERING_KEY("broker.cNotes.cNotesTable.ordering"),
    BROKER_CRM_ACCOUNT_CONTACTS_EMAIL_ADDRESSES_TABLE_ORDERING_KEY("broker.crm.accountContacts.emailAddressesTable.ordering"),
    BROKER_CRM_ACCOUNT_CONTACTS_CONTACTS_TABLE_ORDERING_KEY("broker.crm.accountContacts.contactsTable.ordering"),
    BROKER_CRM_ACCOUNT_OVERVIEW_RECENT_ACTIVITY_TABLE_ORDERING_KEY("broker.crm.accountOverview.recentActivityTable.ordering"),
    BROKER_FINANCIAL_TRANSACTIONS_COMPLETED_TRANSACTIONS_TABLE_ORDERING_KEY("broker.financialTransactions.completedTransactions.transactionsTable.ordering"),
    BROKER_FINANCIAL_TRANSACTIONS_OPEN_TRANSACTIONS_TABLE_ORDERING_KEY("broker.financialTransactions.openTransactions.transactionsTable.ordering"),
    BROKER_HOLDINGS_HOLDINGS_TABLE_ORDERING_KEY("broker.holdings.holdingsTable.ordering"),
    BROKER_HOLDINGS_PORTFOLIO_HOLDINGS_TABLE_ORDERING_KEY("broker.holdings.portfolioHoldingsTable.ordering"),
    BROKER_ORDERS_ORDERS_TABLE_ORDERING_KEY("broker.orders.ordersTable.ordering"),
    BROKER_PERFORMANCE_PERFORMANCE_TABLE_ORDERING_KEY("broker.performance.performanceTable.ordering"),
    BROKER_SETTLEMENT_SETTLEMENT_TABLE_ORDERING_KEY("broker.settlement.settlementTable.ordering"),
    BROKER_STATEMENTS_STATEMENT_TABLE_ORDERING_KEY("broker.statements.statementTable.ordering");

    private final String key;

    BrokerWidgetTableConfig(String key)
    {
        this.key = key;
    }

    /**
     * Returns the raw key string used for loading and saving that table's ordering.
     */
    public String getValue()
    {
        return key;
    }

}
