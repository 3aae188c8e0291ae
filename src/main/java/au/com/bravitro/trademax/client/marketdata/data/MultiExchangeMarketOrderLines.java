package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import javafx.collections.ObservableList;

/**
 * Combined view over several exchange markets. A line is located by its market plus its index in
 * that market's own list, so both lists must be changed in step.
 */
public interface MultiExchangeMarketOrderLines {

    /**
     * Live list that the add, remove and clear methods change in place.
     */
    ObservableList<OrderLine> getOrderLines();

    /**
     * Adds orderLine to combined view of order lines. Method should
     * be called after add to exchange market specific lines.
     * 
     * @param exchangeMarket
     * @param orderLine
     * @param positionInExchangeMarketOrderLines
     */
    void addOrderLine(ExchangeMarket exchangeMarket, OrderLine orderLine,
            int positionInExchangeMarketOrderLines);

    /**
     * Removes orderLine from combined view of order lines. Method should
     * be called after removal from exchange market specific lines.
     * 
     * @param exchangeMarket - exchange market
     * @param orderNumber - order number
     * @param positionInExchange - position of removed element in market specific orderLines
     */
    void removeOrderLine(ExchangeMarket exchangeMarket, String orderNumber, long positionInExchange);

    /**
     * Removes orderLines for this exchange market.
     * 
     * @param exchangeMarket
     */
    void clearExchangeMarket(ExchangeMarket exchangeMarket);

    /**
     * Returns position of instrument order in multi exchange market view.
     * 
     * @param exchangeMarket
     * @param posInExchangeMarketSpecificOrderLines
     * @return position (zero based)
     */
    int getPositionInCombinedOrderLines(ExchangeMarket exchangeMarket, int posInExchangeMarketSpecificOrderLines);

}
