/*
 * Two holding states used by bulk orders: OPEN and CLOSED.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bulkorders;

public enum OptionHoldingType
{
	OPEN, CLOSED
}
