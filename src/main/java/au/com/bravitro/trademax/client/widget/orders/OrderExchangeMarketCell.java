/*
 * Shows an order's exchange market and destination as two lines in one cell, for table cells and,
 * through the nested Tree class, tree-table cells, with the same rules in both. Each cell keeps
 * one MultiLineCellWidget and resets both lines and the graphic on every non-empty update.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;

import javax.annotation.Nonnull;

public class OrderExchangeMarketCell<S, T extends Order> extends AbstractTableCell<S, T> {

    /**
     * Tree-table counterpart of the outer cell; its text rules must be kept in step with the outer
     * updateItemNotEmpty.
     */
    public static class Tree<S, T extends Order> extends AbstractTreeTableCell<S, T> {

        private final MultiLineCellWidget multiLineCellWidget = new MultiLineCellWidget(Pos.TOP_LEFT);

        @Override
        protected void updateItemNotEmpty(@Nonnull final T item) {
            final ExchangeMarket exchangeMarket = item.exchangeMarketProperty().getValue();
            final OrderDestinationTypeProxy destination = item.destinationProperty().getValue();
            // The AU market is shown as BEST; any other market shows its display name.
            multiLineCellWidget.setFirstLineText(
                    exchangeMarket == ExchangeMarket.AU
                            ? "BEST"
                            : exchangeMarket.getDisplayName());

            // A SOR destination leaves the second line blank; any other destination shows its
            // short text.
            multiLineCellWidget.setSecondLineText(
                    destination != OrderDestinationTypeProxy.SOR
                            ? destination.getShortText()
                            : "");
            setGraphic(multiLineCellWidget);
        }
    }

    /**
     * Reused for every item; only its text changes between updates.
     */
    private final MultiLineCellWidget multiLineCellWidget = new MultiLineCellWidget(Pos.TOP_LEFT);

    @Override
    protected void updateItemNotEmpty(@Nonnull T item) {
        final ExchangeMarket exchangeMarket = item.exchangeMarketProperty().getValue();
        final OrderDestinationTypeProxy destination = item.destinationProperty().getValue();
        multiLineCellWidget.setFirstLineText(
                exchangeMarket == ExchangeMarket.AU
                        ? "BEST"
                        : exchangeMarket.getDisplayName());

        multiLineCellWidget.setSecondLineText(
                destination != OrderDestinationTypeProxy.SOR
                        ? destination.getShortText()
                        : "");
        setGraphic(multiLineCellWidget);
    }
}
