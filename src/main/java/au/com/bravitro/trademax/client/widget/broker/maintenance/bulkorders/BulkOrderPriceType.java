/*
 * Two price choices for a bulk order: at market or limit.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

public enum BulkOrderPriceType
{
	AT_MARKET, LIMIT
}
