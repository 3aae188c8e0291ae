/*
 * Table cell that shows a deal's cross reference text and picks a style class by looking up the
 * deal's buy and sell orders in the shared order data for the deal's exchange market. Finding both
 * orders marks a crossing. Finding one marks it as personal or general by that order's ownership.
 * Finding neither leaves the cell unstyled.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javax.annotation.Nonnull;

/**
 * Displays a deal's cross reference, styled by whether its buy and sell orders
 * are known orders, personal orders or crossing.
 *
 * @param <T> the table data type
 */
public class DealCrossReferenceTableCell<T extends Deal> extends AbstractTableCell<T, String>
{
	private final OrdersData ordersData;
	private final AppContext appContext;

    public DealCrossReferenceTableCell(final OrdersData ordersData, final AppContext appContext)
    {
	    super();
	    this.ordersData = ordersData;
	    this.appContext = appContext;
    }

    @Override
    protected void updateItemEmpty()
    {
        super.updateItemEmpty();
        // Cells are reused for other rows, so styles from a previous deal must be removed when the
        // cell becomes empty.
        StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference", "depthWidgetCrossReferenceCrossing");
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull final String item)
    {
	    // Cleared on every update so exactly one of the three classes, or none, remains for the
	    // current deal.
	    StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference", "depthWidgetCrossReferenceCrossing");
	    final T deal = this.getRowItem();
	    if (deal != null)
	    {
		    final ExchangeMarket exchangeMarket = deal.exchangeMarketProperty().getValue();
		    final String buyOrderNumber = deal.getBuyOrderNumber();
		    final String sellOrderNumber = deal.getSellOrderNumber();
		    final OrderLite buyOrder = this.ordersData.getOrderByMarketId(exchangeMarket, buyOrderNumber);
		    final OrderLite sellOrder = this.ordersData.getOrderByMarketId(exchangeMarket, sellOrderNumber);
		    if ((buyOrder != null) && (sellOrder != null))
		    {
			    // Both sides found takes precedence; ownership is not checked in this case.
			    StyleClassUtils.addStyleClass(this, "depthWidgetCrossReferenceCrossing");
		    }
		    else if (buyOrder != null)
		    {
			    if (buyOrder.isMyOrder(this.appContext))
			    {
				    StyleClassUtils.addStyleClass(this, "depthWidgetPersonalOrderCrossReference");
			    }
			    else
			    {
				    StyleClassUtils.addStyleClass(this, "depthWidgetCrossReference");
			    }
		    }
		    else if (sellOrder != null)
		    {
			    if (sellOrder.isMyOrder(this.appContext))
			    {
				    StyleClassUtils.addStyleClass(this, "depthWidgetPersonalOrderCrossReference");
			    }
			    else
			    {
				    StyleClassUtils.addStyleClass(this, "depthWidgetCrossReference");
			    }
		    }
	    }

	    // The text is set even when there is no row item, in which case the cell is left unstyled.
	    this.setText(item);
    }
}
